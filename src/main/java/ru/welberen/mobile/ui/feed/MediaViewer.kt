package ru.welberen.mobile.ui.feed

import android.net.Uri
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AppHaptics
import ru.welberen.mobile.ui.components.formatCount
import ru.welberen.mobile.ui.components.rememberAppHaptics

/**
 * Полноэкранный просмотр медиа поста: листание, двойное касание (лайк медиа или зум), касание и
 * вертикальный свайп закрывают. Лайк у медиа с id идёт на сервер и показывается со счётчиком.
 */
@Composable
fun MediaViewerDialog(media: List<PostMedia>, initialIndex: Int, onDismiss: () -> Unit) {
    val haptics = rememberAppHaptics()
    val scope = rememberCoroutineScope()
    val items = remember(media) { mutableStateOf(media) }
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, (media.size - 1).coerceAtLeast(0))) { items.value.size }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val status = remember { mutableStateOf("") }
    val burstHeart = remember { mutableStateOf(false) }
    // The viewer has no comments panel, so this stays false; the gestures only check it.
    val showComments = remember { mutableStateOf(false) }
    val dismissY = remember { Animatable(0f) }

    // Zoom belongs to the page it was made on.
    LaunchedEffect(pagerState.currentPage) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }
    LaunchedEffect(burstHeart.value) {
        if (burstHeart.value) {
            delay(700)
            burstHeart.value = false
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(scale.floatValue) { detectDismissDrag(scale, showComments, scope, dismissY, haptics, onDismiss) },
        ) {
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = scale.floatValue <= 1.01f,
                modifier = Modifier.fillMaxSize().graphicsLayer { translationY = dismissY.value },
            ) { page ->
                val item = items.value[page]
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    when {
                        item.isVideo -> VideoPlayer(item.url)
                        item.isAudio -> CompactAudioPlayer(item.url, item.displayName)
                        else -> AsyncImage(
                            model = item.url,
                            contentDescription = item.displayName,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    scaleX = scale.floatValue
                                    scaleY = scale.floatValue
                                    translationX = offset.value.x
                                    translationY = offset.value.y
                                }
                                .pointerInput(item) {
                                    detectImageTaps(item, haptics, scale, offset, pagerState, scope, items, status, burstHeart, onDismiss, showComments)
                                },
                        )
                    }
                }
            }

            if (burstHeart.value) {
                Icon(Icons.Filled.Favorite, null, Modifier.align(Alignment.Center).size(110.dp), tint = Color(0xFFFF3B5C))
            }

            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
                }
                if (items.value.size > 1) {
                    Text("${pagerState.currentPage + 1} / ${items.value.size}", color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }

            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (status.value.isNotBlank()) {
                    Text(status.value, color = Color(0xFFFFCDD2), style = MaterialTheme.typography.labelMedium)
                }
                val current = items.value.getOrNull(pagerState.currentPage)
                if (current?.postMediaId != null) {
                    MediaViewerAction(
                        active = current.viewerHasLiked,
                        count = current.likesCount,
                        icon = Icons.Outlined.FavoriteBorder,
                        activeIcon = Icons.Filled.Favorite,
                        tint = Color(0xFFFF3B5C),
                        onClick = { likeCurrent(pagerState, haptics, scope, items, status, burstHeart, false) },
                    )
                }
            }
        }
    }
}

/** Кнопка действия просмотрщика: иконка (залитая, когда действие уже сделано) и счётчик. */
@Composable
private fun MediaViewerAction(active: Boolean, count: Int, icon: ImageVector, activeIcon: ImageVector, tint: Color, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClick) {
            Icon(if (active) activeIcon else icon, contentDescription = "Нравится", tint = if (active) tint else Color.White)
        }
        if (count > 0) Text(formatCount(count), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Лайк медиа на текущей странице (только у медиа с id); ответ сервера заменяет отметку и счётчик.
 * Двойное касание показывает сердце и, как на карточке поста, лайк не снимает.
 */
internal fun likeCurrent(
    pagerState: PagerState,
    haptics: AppHaptics,
    scope: CoroutineScope,
    items: MutableState<List<PostMedia>>,
    status: MutableState<String>,
    burstHeart: MutableState<Boolean>,
    fromDoubleTap: Boolean,
) {
    val item = items.value.getOrNull(pagerState.currentPage) ?: return
    val id = item.postMediaId ?: return
    haptics.tapSelect()
    if (fromDoubleTap) {
        burstHeart.value = true
        if (item.viewerHasLiked) return
    }
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { Api.togglePostMediaLike(id) } }
            .onSuccess { (liked, count) ->
                items.value = items.value.map { if (it.postMediaId == id) it.copy(viewerHasLiked = liked, likesCount = count) else it }
                status.value = ""
            }
            .onFailure { status.value = it.message ?: "Не удалось поставить лайк" }
    }
}

/** Видео во всю доступную область (системный VideoView); воспроизведение начинается, как только файл готов. */
@Composable
fun VideoPlayer(url: String) {
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse(url))
                setOnPreparedListener { start() }
            }
        },
        onRelease = { it.stopPlayback() },
        modifier = Modifier.fillMaxSize(),
    )
}
