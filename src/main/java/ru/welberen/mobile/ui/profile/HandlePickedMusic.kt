/*
 * Runs the picked-file upload on the IO dispatcher, then reports the outcome through onMessage and
 * updates the Compose track list and the uploading flag.
 */
package ru.welberen.mobile.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.welberen.mobile.data.MusicTrack

internal suspend fun handlePickedMusic(
    context: Context,
    uri: Uri,
    onMessage: ((String) -> Unit)?,
    tracks: MutableState<List<MusicTrack>>,
    uploading: MutableState<Boolean>,
) {
    // runCatching turns any exception from the upload into a failed result, so the flag reset at
    // the end runs on both outcomes.
    val result = runCatching { withContext(Dispatchers.IO) { uploadPickedMusic(context, uri) } }
    result.getOrNull()?.let { track ->
        // The new track goes to the top of the list
        tracks.value = listOf(track) + tracks.value
        onMessage?.invoke("Трек загружен")
    }
    result.exceptionOrNull()?.let { error ->
        onMessage?.invoke(error.message ?: "Не удалось загрузить")
    }
    uploading.value = false
}
