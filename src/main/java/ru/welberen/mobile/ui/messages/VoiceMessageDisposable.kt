/*
 * Stops and releases the voice-message player when its Compose effect leaves, then clears the
 * player and playing flags.
 */
package ru.welberen.mobile.ui.messages

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VoiceMessageDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
    private val playingState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        disposableEffectScope.run {
            // Each call is wrapped on its own, so a failing stop still lets release and both state
            // resets run.
            runCatching { playerState.value?.stop() }
            runCatching { playerState.value?.release() }
            playerState.value = null
            playingState.value = false
        }
    }
}
