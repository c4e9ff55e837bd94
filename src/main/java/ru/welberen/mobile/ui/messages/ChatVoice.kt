/*
 * Records and plays chat voice messages and video circles. startRecorder sets up a MediaRecorder,
 * either for microphone audio into an .m4a or for front-camera video plus audio into an .mp4. It
 * starts the recorder and returns it with its cache file, and the caller then owns both.
 * CirclePreview shows a round camera preview and clears the shared camera state when the view
 * leaves composition. VoiceMessageBubble creates one MediaPlayer per bubble on the first tap and
 * toggles it between playing and paused. CircleMessageBubble swaps a still placeholder for
 * VideoPlayer on tap, and formatVoiceClock formats the durations both bubbles show.
 */
package ru.welberen.mobile.ui.messages

import android.content.Context
import android.hardware.Camera
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.view.SurfaceView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import ru.welberen.mobile.data.ChatMessage
import ru.welberen.mobile.ui.feed.VideoPlayer
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Starts recording a voice message ([mode] "voice", the microphone into .m4a) or a video circle
 * ("circle", the unlocked front [camera] into .mp4) into a new file in the app's cache.
 */
@Suppress("DEPRECATION")
internal fun startRecorder(context: Context, mode: String, camera: Camera?): Pair<MediaRecorder, File> {
    // Any mode other than exactly "circle" records audio only, including unknown strings.
    val circle = mode == "circle"
    // createTempFile picks a unique name in the cache dir, of the form voice_<digits>.m4a. The
    // file already exists on disk before recording starts, which is why the failure path below
    // deletes it.
    val file = File.createTempFile(if (circle) "circle_" else "voice_", if (circle) ".mp4" else ".m4a", context.cacheDir)
    val recorder = MediaRecorder()
    if (circle) {
        // Circle mode requires a camera. A null camera throws IllegalStateException to the caller
        // before the recorder is prepared.
        val cam = camera ?: throw IllegalStateException("Камера недоступна")
        // The camera must be unlocked before setCamera so that MediaRecorder can take it over.
        cam.unlock()
        recorder.setCamera(cam)
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
    } else {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    }
    // MediaRecorder needs this order: sources, then output format, then encoders and output file,
    // then prepare and start. Moving these calls makes it throw IllegalStateException.
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    // AAC audio is used in both modes, so both kinds of file are MPEG-4 with AAC audio.
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    if (circle) {
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        // The front camera's picture is turned like its preview.
        recorder.setOrientationHint(270)
    }
    // The recorder writes straight to the temp file's path, so the file fills while recording
    // runs.
    recorder.setOutputFile(file.absolutePath)
    // If prepare or start throws, the recorder is released and the file deleted before the
    // exception is rethrown. On failure the caller gets only the exception and owns nothing.
    try {
        recorder.prepare()
        recorder.start()
    } catch (e: Exception) {
        recorder.release()
        file.delete()
        throw e
    }
    // From here the caller is responsible for stopping and releasing the recorder and for the
    // file.
    return recorder to file
}

/**
 * Splits whole seconds into minutes and zero-padded seconds: 75 gives 1:15, 5 gives 0:05 and 600
 * gives 10:00. Minutes are not capped at 59.
 */
internal fun formatVoiceClock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** Круглый предпросмотр фронтальной камеры; камера закрывается, когда предпросмотр уходит с экрана. */
@Composable
internal fun CirclePreview(camera: MutableState<Camera?>, error: MutableState<String?>) {
    // factory creates the SurfaceView once. Its holder callback reports a ready camera through
    // camera.value or a failure message through error.value.
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).also { sv ->
                sv.holder.addCallback(
                    CircleSurfaceCallback(sv, onSurfaceReady = { camera.value = it }, onSurfaceFailed = { error.value = it }),
                )
            }
        },
        onRelease = { sv ->
            (sv.tag as? Camera)?.let { cam ->
                runCatching { cam.stopPreview() }
                // Each call is wrapped on its own, so a stopPreview that throws still lets release
                // run.
                runCatching { cam.release() }
            }
            camera.value = null
        },
        modifier = Modifier
            .size(200.dp)
            .clip(CircleShape),
    )
}

/** Голосовое сообщение: кнопка воспроизведения через MediaPlayer и длительность. */
@Composable
internal fun VoiceMessageBubble(message: ChatMessage) {
    // Prefers an attachment whose URL contains /voice/, then falls back to the first attachment.
    // With no attachments the bubble renders nothing.
    val url = message.attachmentUrls.firstOrNull { it.contains("/voice/") } ?: message.attachmentUrls.firstOrNull() ?: return
    // Holds one player per bubble across recompositions; it stays null until the first tap.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    // Keyed on url, so the value from VoiceMessageDisposable is disposed when the URL changes or
    // the bubble leaves composition. That helper is handed both the player and playing states.
    DisposableEffect(url) { VoiceMessageDisposable(this, player, playing) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            val current = player.value
            when {
                // Tap cases are checked in order: pause while playing; start an existing player;
                // otherwise create and prepare a new one.
                playing.value -> {
                    // pause is wrapped so an exception from the player does not escape the click
                    // handler. playing is cleared either way.
                    runCatching { current?.pause() }
                    playing.value = false
                }
                current != null -> {
                    current.start()
                    playing.value = true
                }
                // Prepared once; a second tap after the end plays it again from the start.
                else -> player.value = MediaPlayer().apply {
                    // Preparation is asynchronous, so playback and the icon change happen when
                    // this listener fires, not on the tap itself.
                    setOnPreparedListener {
                        it.start()
                        playing.value = true
                    }
                    // Completion resets the icon but keeps the player, so the next tap takes the
                    // current != null branch.
                    setOnCompletionListener { playing.value = false }
                    // Exceptions from setDataSource or prepareAsync are caught here and not
                    // reported, and playing stays false.
                    runCatching {
                        setDataSource(url)
                        prepareAsync()
                    }
                }
            }
        }) {
            // The icon and its description follow playing; the tint depends on whether the message
            // is mine.
            Icon(
                if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing.value) "Пауза" else "Слушать",
                tint = if (message.isFromMe) AppTheme.colors.chatVoiceTrackMine else AppTheme.colors.chatVoiceTrackOther,
            )
        }
        // voiceDuration is read as whole seconds, so 65 shows as 1:05.
        Text("🎤 ${formatVoiceClock(message.voiceDuration)}", style = MaterialTheme.typography.bodyMedium)
    }
}

/** Видеокружок: круглая рамка, касание запускает видео в ней же. */
@Composable
internal fun CircleMessageBubble(message: ChatMessage) {
    // Prefers a URL containing /circles/, then the first attachment. With no attachments the
    // bubble renders nothing.
    val url = message.attachmentUrls.firstOrNull { it.contains("/circles/") } ?: message.attachmentUrls.firstOrNull() ?: return
    // Nothing here sets this back to false, so once started the video stays in the frame while the
    // bubble is in composition.
    var playing by remember { mutableStateOf(false) }
    // The box's own click is disabled once playing, which leaves the frame to VideoPlayer.
    Box(
        Modifier
            .size(200.dp)
            .clip(CircleShape)
            .clickable(enabled = !playing) { playing = true },
        contentAlignment = Alignment.Center,
    ) {
        if (playing) {
            VideoPlayer(url)
        } else {
            // Before playback the frame shows a centred video icon, with the duration at the
            // bottom.
            Icon(Icons.Filled.Videocam, contentDescription = "Видеокружок", tint = Color.Gray, modifier = Modifier.size(48.dp))
            Text(
                formatVoiceClock(message.voiceDuration),
                modifier = Modifier.align(Alignment.BottomCenter),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
