/*
 * Toggles playback of one track: if its id is the shared playing id, that id is cleared to null;
 * otherwise this track becomes the playing one.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.MusicTrack

internal class TogglePlayingAction(
    private val track: MusicTrack,
    private val playingId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        playingId.value =
            if (playingId.value == track.id) {
                null
            } else {
                track.id
            }
    }
}
