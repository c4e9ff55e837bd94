/*
 * Stops and releases the MediaRecorder and Camera held in Compose state when a disposable effect
 * ends, then sets both states to null.
 */
package ru.welberen.mobile.ui.messages

import android.hardware.Camera
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class RecorderCameraDisposable(
    private val scope: DisposableEffectScope,
    private val recorderState: MutableState<MediaRecorder?>,
    private val lockedCameraState: MutableState<Camera?>,
) : DisposableEffectResult {
    @Suppress("DEPRECATION")
    override fun dispose() {
        // Each step is wrapped on its own, so a throwing stop or lock does not skip the releases
        // that follow.
        runCatching { recorderState.value?.stop() }
        runCatching { recorderState.value?.release() }
        recorderState.value = null
        runCatching { lockedCameraState.value?.lock() }
        runCatching { lockedCameraState.value?.release() }
        lockedCameraState.value = null
    }
}
