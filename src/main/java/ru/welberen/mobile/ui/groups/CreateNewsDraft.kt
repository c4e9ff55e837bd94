/*
 * Bundles the inputs for creating a news item: text fields, visibility and publishing settings,
 * posting identity, and an optional image with its MIME type.
 */
package ru.welberen.mobile.ui.groups

import java.io.File

data class CreateNewsDraft(
    val title: String,
    val category: String,
    val lead: String?,
    val body: String?,
    val visibility: String,
    val publishDateIso: String?,
    val publishStatus: String,
    val postedByGroup: Boolean,
    /** null — без картинки. */
    val imageFile: File?,
    val imageMime: String?,
)
