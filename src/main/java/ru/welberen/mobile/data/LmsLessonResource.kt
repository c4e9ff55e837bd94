/*
 * Describes one file or link attached to a lesson and derives from its fields a link to open and a
 * PDF check, which uses the MIME type, then the name or location, then the resource type.
 */
package ru.welberen.mobile.data

data class LmsLessonResource(
    val id: String,
    val title: String?,
    val resourceType: String?,
    val url: String?,
    val filePath: String?,
    val fileName: String?,
    val mimeType: String?
) {
    /**
     * Uses url when present and falls back to filePath, so resolveUrl gets null only when both are
     * missing.
     */
    val openUrl: String?
        get() = resolveUrl(url ?: filePath)

    // Presentations are served as PDF documents as well
    val isPdf: Boolean
        get() = (mimeType?.contains("pdf", ignoreCase = true) == true) ||
            ((fileName ?: url ?: filePath)?.contains(".pdf", ignoreCase = true) == true) ||
            resourceType.equals("PRESENTATION", ignoreCase = true)
}
