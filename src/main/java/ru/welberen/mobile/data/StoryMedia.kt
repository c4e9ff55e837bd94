/*
 * Pairs a story's file and thumbnail paths and resolves them into URLs.
 */
package ru.welberen.mobile.data

data class StoryMedia(
    val id: String,
    val filePath: String?,
    val thumbnailPath: String?,
) {
    /**
     * Prefers the thumbnail and falls back to the file; mediaUrl below reverses this order.
     */
    val previewUrl: String?
        get() = resolveUrl(thumbnailPath ?: filePath)

    val mediaUrl: String?
        get() = resolveUrl(filePath ?: thumbnailPath)
}
