/*
 * Releases a MediaPlayer when a Compose effect is disposed: stop if playing, reset, release.
 */
package ru.welberen.mobile.ui.feed

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class CompactAudioPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception is caught here, skipping the remaining steps.
        runCatching {
            if (player.isPlaying) player.stop()
            player.reset()
            player.release()
        }
    }
}
