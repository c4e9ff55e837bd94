/*
 * Profile music UI with two screens: a compact card for the profile page and a full-screen list.
 * Each one loads a user's tracks with loadUserMusic on the IO dispatcher. The owner can pick an
 * audio file through the system content picker and upload it with uploadPickedMusic, or delete a
 * track with Api.deleteMusic, and the local list changes only after the call succeeds. Both
 * screens keep one playingTrackId, and each MusicTrackRow plays or pauses its own MediaPlayer by
 * comparing that id with its track. The card reports outcomes through the onMessage callback; the
 * full screen shows a short-lived statusMessage line instead.
 */
package ru.welberen.mobile.ui.profile

import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.MusicTrack
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue50
import ru.welberen.mobile.ui.theme.blue800

/**
 * Profile card for a user's tracks. It disappears for other users once loading ends with no
 * tracks, and a previewLimit of zero or less shows every track.
 */
@Composable
fun ProfileMusicSection(
    userId: String,
    isSelf: Boolean,
    modifier: Modifier = Modifier,
    previewLimit: Int = 5,
    onOpenAll: (() -> Unit)? = null,
    onMessage: ((String) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // tracks and loading are keyed by userId, so they start fresh for a new user; uploading and
    // playingTrackId are not keyed and keep their values across a user change.
    var tracks by remember(userId) { mutableStateOf<List<MusicTrack>>(emptyList()) }
    var loading by remember(userId) { mutableStateOf(true) }
    var uploading by remember { mutableStateOf(false) }
    var playingTrackId by remember { mutableStateOf<String?>(null) }

    // Sets loading inside the coroutine, so the first frame depends on loading starting as true.
    // On failure the tracks already shown stay in place and only a message is reported.
    fun reload() {
        scope.launch {
            loading = true
            runCatching { withContext(Dispatchers.IO) { loadUserMusic(userId) } }
                .onSuccess { tracks = it }
                .onFailure {
                    if (tracks.isEmpty()) tracks = emptyList()
                    // Falls back to a fixed text when the exception carries no message.
                    onMessage?.invoke(it.message ?: "Не удалось загрузить музыку")
                }
            loading = false
        }
    }

    // Runs again whenever userId changes, replacing the list with that user's tracks.
    LaunchedEffect(userId) { reload() }

    // A null uri means the user closed the picker without choosing a file, so nothing is uploaded.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the upload button disables on the next frame and a
        // second picker cannot be opened meanwhile.
        uploading = true
        scope.launch {
            runCatching {
                // On success the returned track goes first and any entry with the same id is
                // dropped, so uploading b into [a, b] gives [b, a] rather than a duplicate.
                withContext(Dispatchers.IO) { uploadPickedMusic(context, uri) }
            }.onSuccess { track ->
                tracks = listOf(track) + tracks.filterNot { it.id == track.id }
                onMessage?.invoke("Аудиофайл загружен")
            }.onFailure {
                onMessage?.invoke(it.message ?: "Не удалось загрузить аудио")
            }
            // Cleared after both success and failure, which turns the button back on.
            uploading = false
        }
    }

    // A non-owner still sees the card while loading, with a spinner. The owner always sees it,
    // because it holds the upload button.
    if (!isSelf && !loading && tracks.isEmpty()) return

    val c = AppTheme.colors
    // With previewLimit 5 and 8 tracks, five rows show and showSeeAll is true, so the button reads
    // 8. With previewLimit 0, all rows show and there is no see-all button.
    val visibleTracks = if (previewLimit > 0) tracks.take(previewLimit) else tracks
    val showSeeAll = previewLimit > 0 && tracks.size > previewLimit

    GlassCard(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp), contentPadding = 0.dp) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Музыка",
                    color = c.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Only the owner gets the upload button. The uploading check in onClick repeats
                // the enabled flag as a second guard.
                if (isSelf) {
                    TextButton(
                        onClick = { if (!uploading) pickAudio.launch("audio/*") },
                        enabled = !uploading
                    ) {
                        Text(if (uploading) "Загрузка…" else "+ Загрузить")
                    }
                }
            }

            when {
                // The spinner replaces the rows only when nothing is loaded yet; a reload over
                // existing tracks keeps them visible.
                loading && tracks.isEmpty() -> Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = blue800, strokeWidth = 2.dp) }

                // Non-owners return early when the list is empty and loading is over, so in
                // practice only the owner sees this prompt.
                tracks.isEmpty() -> {
                    Text(
                        "Загрузите треки — они появятся в профиле",
                        color = c.secondaryText,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                }

                else -> {
                    // A row may be deleted only by the owner, and only when the track has no
                    // ownerId or its ownerId matches this profile. Tapping play on the playing
                    // track clears the id; tapping another track moves the id to it.
                    visibleTracks.forEach { track ->
                        MusicTrackRow(
                            track = track,
                            playing = playingTrackId == track.id,
                            canDelete = isSelf && (track.ownerId == null || track.ownerId == userId),
                            onTogglePlay = {
                                playingTrackId = if (playingTrackId == track.id) null else track.id
                            },
                            onDelete = {
                                scope.launch {
                                    // The track leaves the list only after the server call
                                    // succeeds. Clearing playingTrackId keeps the id from pointing
                                    // at a track that no longer has a row.
                                    runCatching { withContext(Dispatchers.IO) { Api.deleteMusic(track.id) } }
                                        .onSuccess {
                                            tracks = tracks.filterNot { it.id == track.id }
                                            if (playingTrackId == track.id) playingTrackId = null
                                            onMessage?.invoke("Трек удалён")
                                        }
                                        .onFailure { onMessage?.invoke(it.message ?: "Не удалось удалить") }
                                }
                            }
                        )
                    }
                    // The see-all button needs both more tracks than the limit and a callback;
                    // otherwise a small spacer closes the card.
                    if (showSeeAll && onOpenAll != null) {
                        TextButton(
                            onClick = onOpenAll,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
                        ) {
                            Text("Показать все треки (${tracks.size})")
                        }
                    } else {
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}

/** Полноэкранный список музыки (из профиля). */
@Composable
fun MusicScreen(
    userId: String,
    isSelf: Boolean,
    onBack: () -> Unit
) {
    // Same load, upload, delete and play flow as the card, but failures are kept in error and
    // outcomes appear in statusMessage instead of a callback.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var tracks by remember(userId) { mutableStateOf<List<MusicTrack>>(emptyList()) }
    var loading by remember(userId) { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var playingTrackId by remember { mutableStateOf<String?>(null) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // Here loading is set before the coroutine starts. error is cleared only by a successful load,
    // but it is shown only while the list is empty.
    fun reload() {
        loading = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadUserMusic(userId) } }
                .onSuccess {
                    tracks = it
                    error = null
                }
                .onFailure { error = it.message }
            loading = false
        }
    }

    LaunchedEffect(userId) { reload() }
    // Keyed on the message, so each new text restarts the 2.2 second timer before it clears.
    // Assigning a string equal to the current one does not restart it.
    LaunchedEffect(statusMessage) {
        if (!statusMessage.isNullOrBlank()) {
            delay(2200)
            statusMessage = null
        }
    }

    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        uploading = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { uploadPickedMusic(context, uri) }
            }.onSuccess { track ->
                tracks = listOf(track) + tracks.filterNot { it.id == track.id }
                statusMessage = "Аудиофайл загружен"
            }.onFailure { statusMessage = it.message ?: "Не удалось загрузить аудио" }
            uploading = false
        }
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            // The header's refresh action calls reload; the back action goes straight to onBack.
            GlassScreenHeader(
                if (isSelf) "Моя музыка" else "Музыка",
                { reload() },
                onBack
            )
            if (!statusMessage.isNullOrBlank()) {
                Text(statusMessage ?: "", color = blue800, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }

            when {
                // Branch order matters: spinner first, then the error with a retry, then the empty
                // state, and the list last. A load error therefore never hides tracks that are
                // already loaded.
                loading && tracks.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = blue800) }
                error != null && tracks.isEmpty() -> AppErrorState(message = error, onRetry = { reload() }, fillMaxSize = true)
                // The empty state offers the upload action only to the owner; other users get no
                // action.
                tracks.isEmpty() -> AppEmptyState(
                    title = "Нет треков",
                    subtitle = if (isSelf) "Загрузите аудиофайл в свой профиль" else "У пользователя пока нет музыки",
                    icon = Icons.Outlined.LibraryMusic,
                    actionLabel = if (isSelf) "Загрузить" else null,
                    onAction = if (isSelf) ({ pickAudio.launch("audio/*") }) else null
                )

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 12.dp, end = 12.dp, top = 8.dp, bottom = 24.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The owner's upload button is the first lazy item, so it scrolls along
                        // with the tracks.
                        if (isSelf) {
                            item {
                                TextButton(
                                    onClick = { if (!uploading) pickAudio.launch("audio/*") },
                                    enabled = !uploading,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(if (uploading) "Загрузка…" else "+ Загрузить аудио", color = blue800)
                                }
                            }
                        }
                        // Rows are keyed by track id, so each row's remembered player and error
                        // flag follow their track when an upload moves it to the top.
                        items(tracks, key = { it.id }) { track ->
                            MusicTrackRow(
                                track = track,
                                playing = playingTrackId == track.id,
                                canDelete = isSelf && (track.ownerId == null || track.ownerId == userId),
                                onTogglePlay = {
                                    playingTrackId = if (playingTrackId == track.id) null else track.id
                                },
                                onDelete = {
                                    scope.launch {
                                        // Same delete flow as the card: the row is removed only on
                                        // success, and a playing track is cleared.
                                        runCatching { withContext(Dispatchers.IO) { Api.deleteMusic(track.id) } }
                                            .onSuccess {
                                                tracks = tracks.filterNot { it.id == track.id }
                                                if (playingTrackId == track.id) playingTrackId = null
                                                statusMessage = "Трек удалён"
                                            }
                                            .onFailure { statusMessage = it.message ?: "Не удалось удалить" }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One track row that owns its own MediaPlayer. It starts or pauses playback when the playing flag
 * from the parent changes, and reports completion back through onTogglePlay.
 */
@Composable
private fun MusicTrackRow(
    track: MusicTrack,
    playing: Boolean,
    canDelete: Boolean,
    onTogglePlay: () -> Unit,
    onDelete: () -> Unit
) {
    val c = AppTheme.colors
    val playUrl = track.playUrl
    // Both the error flag and the player are keyed by track.id, so a row that gets a different
    // track gets a fresh player.
    var playError by remember(track.id) { mutableStateOf(false) }
    val mediaPlayer = remember(track.id) { MediaPlayer() }

    // Releases the player when the row leaves composition or its track id changes, paired with the
    // player remembered on the same key.
    DisposableEffect(track.id) {
        onDispose {
            mediaPlayer.release()
        }
    }

    // The prepared listener reads the latest value, so a pause tapped while preparing holds.
    val playingNow by rememberUpdatedState(playing)
    // Runs again whenever playing or playUrl changes. Cancelling the previous run does not stop
    // the player; only the pause branch or disposal does.
    LaunchedEffect(playing, playUrl) {
        // With no URL nothing is prepared; the row and the play button are disabled in that case
        // as well.
        if (playUrl.isNullOrBlank()) return@LaunchedEffect
        if (playing) {
            playError = false
            try {
                // reset puts the player back in the idle state so setDataSource is allowed again.
                // As a result, each resume after a pause prepares the track anew and starts it
                // from the beginning.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(playUrl)
                // When playback ends, this toggles the id, which clears playingTrackId because it
                // still equals this track. The icon then turns back to play.
                mediaPlayer.setOnCompletionListener {
                    onTogglePlay()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The row then shows the error marker.
                mediaPlayer.setOnErrorListener { _, _, _ ->
                    playError = true
                    true
                }
                mediaPlayer.setOnPreparedListener { mp ->
                    if (playingNow) mp.start()
                }
                // Returns at once; playback starts only in the prepared listener set above.
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                // Catches exceptions thrown synchronously, for example by setDataSource, and shows
                // them as the same error marker.
                playError = true
            }
        } else {
            // Wrapped in runCatching because isPlaying throws IllegalStateException when the
            // player is not initialized or already released.
            runCatching {
                if (mediaPlayer.isPlaying) mediaPlayer.pause()
            }
        }
    }

    // The whole row toggles playback like the play button, and is disabled the same way when there
    // is no URL.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = !playUrl.isNullOrBlank()) { onTogglePlay() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (c.isDark) blue800.copy(alpha = 0.2f) else blue50),
            contentAlignment = Alignment.Center
        ) {
            // The poster fills the rounded 44 dp box cropped; without one, a note icon is shown on
            // the tinted background.
            if (track.posterUrl != null) {
                AsyncImage(
                    model = track.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(Icons.Filled.MusicNote, null, Modifier.size(22.dp), tint = blue800)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(
                track.displayTitle,
                color = c.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Built from the artist, then the duration label if it is not blank, then an error
            // marker. For example, artist A with label 3:12 and a playback error gives "A · 3:12 ·
            // ошибка".
            val subtitle = buildString {
                append(track.displayArtist)
                if (track.durationLabel.isNotBlank()) {
                    append(" · ")
                    append(track.durationLabel)
                }
                if (playError) append(" · ошибка")
            }
            Text(
                subtitle,
                color = if (playError) MaterialTheme.colorScheme.error else c.secondaryText,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The icon follows the parent's playing flag, not the player state, so it already shows
        // pause while the track is still preparing.
        IconButton(onClick = onTogglePlay, enabled = !playUrl.isNullOrBlank()) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Пауза" else "Играть",
                tint = blue800
            )
        }
        // The delete button appears only when the parent passes canDelete.
        if (canDelete) {
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Удалить", tint = c.secondaryText)
            }
        }
    }
}
