/*
 * Deletes a track when invoked as a no-argument callback: a coroutine in the given scope runs the
 * API call on the IO dispatcher, then updates the shared playing id, track list and status text.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.MusicTrack

internal class DeleteTrackAction(
    private val scope: CoroutineScope,
    private val track: MusicTrack,
    private val playingId: MutableState<String?>,
    private val tracks: MutableState<List<MusicTrack>>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching turns any exception from the call into a failed result, so the coroutine
            // does not crash and the list stays unchanged.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    Api.deleteMusic(track.id)
                }
            }
            if (result.isSuccess) {
                if (playingId.value == track.id) {
                    playingId.value = null
                }
                // Filtering by id removes every entry with this id, duplicates included.
                tracks.value = tracks.value.filterNot { it.id == track.id }
                status.value = "Трек удалён"
            }
            result.exceptionOrNull()?.also { error ->
                status.value = error.message ?: "Не удалось удалить"
            }
        }
    }
}
