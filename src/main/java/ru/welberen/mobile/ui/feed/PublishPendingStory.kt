/*
 * Uploads picked media as a story: it copies the content URI into a timestamped cache file, sends
 * that file with its MIME type, caption and visibility, then deletes the copy.
 */
package ru.welberen.mobile.ui.feed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem

internal suspend fun publishPendingStory(
    context: Context,
    uri: Uri,
    storyCaption: MutableState<String>,
    storyVisibility: MutableState<String>,
): StoryItem {
    // An unknown type falls back to JPEG, which also picks the jpg extension.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // For example, video/quicktime maps to mp4, and any unmatched image type maps to jpg.
    val ext = when {
        mime.contains("png") -> "png"
        mime.contains("webp") -> "webp"
        mime.startsWith("video") -> "mp4"
        else -> "jpg"
    }
    val tmp = File(context.cacheDir, "story_${System.currentTimeMillis()}.$ext")
    val stream = context.contentResolver.openInputStream(uri)
        ?: error("Не удалось прочитать файл")
    stream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
    // The copy is deleted whether the upload succeeds or throws.
    try {
        // A blank or whitespace-only caption is sent as null.
        return Api.createStory(
            tmp,
            mime,
            storyCaption.value.trim().ifBlank { null },
            storyVisibility.value,
        )
    } finally {
        tmp.delete()
    }
}
