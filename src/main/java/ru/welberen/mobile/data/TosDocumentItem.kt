/*
 * One Tos document entry: fileSize and downloadCount are always present, while the file path, name
 * and type may be null.
 */
package ru.welberen.mobile.data

data class TosDocumentItem(
    val id: String,
    val title: String,
    val description: String?,
    val category: String?,
    val filePath: String?,
    val fileName: String?,
    val fileSize: Long,
    val mimeType: String?,
    val downloadCount: Int,
)
