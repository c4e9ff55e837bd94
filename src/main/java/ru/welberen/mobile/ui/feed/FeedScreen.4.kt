package ru.welberen.mobile.ui.feed

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Нижняя панель создания поста (медиа до 5 шт., видимость, публикация).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreatePostSheet(
    onDismiss: () -> Unit,
    onPublished: (Post) -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sheet opens fully expanded, without stopping at the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val content = remember { mutableStateOf("") }
    val mediaUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isPrivate = remember { mutableStateOf(false) }
    val publishing = remember { mutableStateOf(false) }
    val c = AppTheme.colors

    // This single limit governs the multi-picker merge, both single pickers and the visibility of
    // the attach buttons.
    val maxMedia = 5

    // Выбор нескольких фото.
    val multiPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are appended after the ones already chosen, duplicates are dropped, and
            // the list is cut to maxMedia. Example: 3 chosen plus 4 picked gives 7, so only the
            // first 2 new ones are kept and 5 remain.
            val merged = (mediaUris.value + uris).distinct().take(maxMedia)
            mediaUris.value = merged
        }
    }

    // Одиночный выбор файла.
    val singlePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null && mediaUris.value.size < maxMedia) {
            // Only one Uri is added per result, and only while fewer than maxMedia are chosen, so
            // this path cannot push the list past the limit.
            mediaUris.value = mediaUris.value + uri
        }
    }

    val visualPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null && mediaUris.value.size < maxMedia) {
            // Uses the same limit check as the single picker. The result from the video-only
            // request is appended as-is.
            mediaUris.value = mediaUris.value + uri
        }
    }

    // getType may return null for an unknown Uri. The null check makes that count as "not audio"
    // instead of throwing.
    fun isAudioUri(uri: Uri): Boolean =
        context.contentResolver.getType(uri)?.startsWith("audio/") == true

    fun isVideoUri(uri: Uri): Boolean =
        context.contentResolver.getType(uri)?.startsWith("video/") == true

    // Если системного пикера нет — одиночный выбор через GetContent.
    fun pickImages() {
        // GetMultipleContents throws ActivityNotFoundException when no app handles the intent. The
        // fallback then lets the user pick one image per launch.
        try {
            multiPicker.launch("image/*")
        } catch (e: ActivityNotFoundException) {
            singlePicker.launch("image/*")
        }
    }

    fun pickVideo() {
        try {
            // The video picker falls back to GetContent with a video MIME filter when it cannot be
            // launched.
            visualPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        } catch (e: ActivityNotFoundException) {
            singlePicker.launch("video/*")
        }
    }

    // Audio always goes through GetContent, because the visual media picker only offers images and
    // video.
    fun pickAudio() {
        singlePicker.launch("audio/*")
    }

    // Swipes and outside taps are ignored while publishing is true, so the sheet stays open until
    // the publish call finishes.
    ModalBottomSheet(
        onDismissRequest = { if (!publishing.value) onDismiss() },
        sheetState = sheetState,
        containerColor = c.sheetContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Новый пост",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = c.onSurface,
            )

            OutlinedTextField(
                value = content.value,
                onValueChange = { if (it.length <= 2000) content.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                placeholder = { Text("Что у вас нового?") },
                supportingText = { Text("${content.value.length}/2000", color = c.secondaryText) },
                shape = RoundedCornerShape(14.dp),
                colors = sheetOutlinedTextFieldColors(),
            )

            // Превью выбранных медиа.
            if (mediaUris.value.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The close button removes every entry equal to this Uri, not just this
                    // position.
                    mediaUris.value.forEach { uri ->
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(c.surfaceVariant),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Audio is checked before video. Anything else, including a Uri whose
                            // type the resolver cannot report, falls through to the image preview.
                            when {
                                isAudioUri(uri) -> {
                                    // Аудио — иконка вместо картинки.
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Icon(
                                            Icons.Filled.MusicNote,
                                            contentDescription = null,
                                            modifier = Modifier.size(28.dp),
                                            tint = blue800,
                                        )
                                        Text(
                                            "Аудио",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = c.secondaryText,
                                        )
                                    }
                                }
                                // Coil loads a frame of the video as the thumbnail. The play icon
                                // drawn after it sits on top in the Box.
                                isVideoUri(uri) -> {
                                    // Видео — превью через Coil-AsyncImage (миниатюра)
                                    // + иконка play по центру.
                                    AsyncImage(
                                        model = uri,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Icon(
                                        Icons.Filled.PlayCircle,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .align(Alignment.Center)
                                            .size(32.dp),
                                        tint = androidx.compose.ui.graphics.Color.White
                                            .copy(alpha = 0.9f),
                                    )
                                }
                                else -> {
                                    AsyncImage(
                                        model = uri,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                            // Кнопка удаления сверху-справа.
                            IconButton(
                                onClick = {
                                    mediaUris.value = mediaUris.value.filterNot { it == uri }
                                },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(28.dp),
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    }
                }
            }

            // Кнопки добавления медиа.
            if (mediaUris.value.size < maxMedia) {
                // The attach buttons disappear once maxMedia items are chosen and come back after
                // one is removed.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MediaAttachChip(
                        icon = Icons.Outlined.Image,
                        label = "Фото",
                        onClick = { pickImages() },
                    )
                    MediaAttachChip(
                        icon = Icons.Filled.Videocam,
                        label = "Видео",
                        onClick = { pickVideo() },
                    )
                    MediaAttachChip(
                        icon = Icons.Filled.MusicNote,
                        label = "Музыка",
                        onClick = { pickAudio() },
                    )
                }
            }

            // Видимость.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isPrivate.value) Icons.Outlined.Lock else Icons.Outlined.Public,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = c.inkSecondary,
                )
                // The weight takes the remaining width, so the Switch stays pinned to the end
                // regardless of label length.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (isPrivate.value) "Только друзья" else "Для всех",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = c.onSurface,
                    )
                    Text(
                        if (isPrivate.value) "Пост увидят только друзья" else "Пост виден в общей ленте",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.secondaryText,
                    )
                }
                Switch(
                    checked = isPrivate.value,
                    onCheckedChange = { isPrivate.value = it },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = blue800,
                    ),
                )
            }

            // Whitespace-only text with no media keeps the button disabled. A single attachment
            // with empty text is enough to publish.
            val canPublish = content.value.isNotBlank() || mediaUris.value.isNotEmpty()
            GlassPrimaryButton(
                text = "Опубликовать",
                onClick = {
                    publishing.value = true
                    scope.launch {
                        // The media list, text and visibility are read at tap time and passed as
                        // values. Later edits in the sheet do not reach this call. The publishing
                        // state holder itself is passed, not its current value.
                        publishPostSheetPublish(
                            context = context,
                            mediaUris = mediaUris.value,
                            content = content.value,
                            isPrivate = isPrivate.value,
                            onPublished = onPublished,
                            onError = onError,
                            publishing = publishing,
                        )
                    }
                },
                enabled = canPublish,
                loading = publishing.value,
                loadingText = "Публикация…",
            )
        }
    }
}
