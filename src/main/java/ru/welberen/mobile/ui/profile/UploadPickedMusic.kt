/*
 * Copies a picked audio file into the app cache and uploads it with its MIME type and a title
 * derived from the file name.
 */
package ru.welberen.mobile.ui.profile

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.MusicTrack

internal fun uploadPickedMusic(context: Context, uri: Uri): MusicTrack {
    // A missing type falls back to audio/mpeg, which then passes the audio check.
    val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
    check(mime.startsWith("audio")) { "Выберите аудиофайл" }
    // Substrings are tested in order, so audio/x-m4a gives m4a and unmatched audio types give mp3.
    val ext = when {
        mime.contains("mpeg") || mime.contains("mp3") -> "mp3"
        mime.contains("wav") -> "wav"
        mime.contains("ogg") -> "ogg"
        mime.contains("aac") || mime.contains("m4a") -> "m4a"
        mime.contains("flac") -> "flac"
        else -> "mp3"
    }
    val display = uri.lastPathSegment?.substringAfterLast('/')
        ?: "track.$ext"
    // For example, my_song.mp3 gives the title my song, while .mp3 leaves an empty base and a null
    // title.
    val title = display.substringBeforeLast('.').replace('_', ' ').ifBlank { null }
    val tmp = File(context.cacheDir, "music_${System.currentTimeMillis()}.$ext")
    // A null stream from the resolver raises an IllegalStateException.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(tmp).use { out -> input.copyTo(out) }
    } ?: error("Не удалось прочитать файл")
    // The copy is deleted whether the upload succeeds or throws.
    return try { Api.uploadMusic(mime, tmp, title) } finally { tmp.delete() }
}
