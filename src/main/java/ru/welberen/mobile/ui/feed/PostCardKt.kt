package ru.welberen.mobile.ui.feed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.formatCount
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.components.rememberAppHaptics
import ru.welberen.mobile.ui.components.stripHtml
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

@Composable
fun PostCard(
    post: Post,
    currentUserId: String? = null,
    onLike: () -> Unit,
    onComment: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    onOpenAuthor: ((String) -> Unit)? = null,
    onOpenMedia: ((Post, Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val haptics = rememberAppHaptics()
    val scope = rememberCoroutineScope()
    val c = AppTheme.colors

    var menuOpen by remember { mutableStateOf(false) }
    var showLikers by remember { mutableStateOf(false) }
    var triggerAnim by remember { mutableStateOf(false) }
    var showBurstHeart by remember { mutableStateOf(false) }
    val burstScale = remember { Animatable(0f) }
    val burstAlpha = remember { Animatable(0f) }

    // finishedListener resets triggerAnim once the spring reaches 1.35, so the target drops back
    // to 1 and the icon springs back. Without the reset, a later tap would find triggerAnim
    // already true and nothing would animate.
    val likeScale by animateFloatAsState(
        targetValue = if (triggerAnim) 1.35f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 10000f),
        label = "like_scale",
        finishedListener = { triggerAnim = false },
    )
    val likeColor by animateColorAsState(
        targetValue = if (post.viewerHasLiked) MaterialTheme.colorScheme.error else c.secondaryText,
        animationSpec = tween(200),
        label = "like_color",
    )

    // The blank check is needed because a null currentUserId would otherwise equal a null author
    // id and show Delete on authorless posts.
    val isOwnPost = !currentUserId.isNullOrBlank() && post.author?.id == currentUserId
    val shared = post.sharedFrom
    // The text is keyed on the raw content, so HTML is stripped again only when the content
    // changes.
    val ownText = remember(post.content) { stripHtml(post.content) }
    val sharedText = remember(shared?.content) { stripHtml(shared?.content) }
    // With both texts present they are joined by a blank line, otherwise whichever is non-blank is
    // used. If both are blank the result is blank, and Copy does nothing.
    val copyText = when {
        ownText.isNotBlank() && sharedText.isNotBlank() -> "$ownText\n\n$sharedText"
        else -> ownText.ifBlank { sharedText }
    }
    // For a share, the original's media is shown and the sharer's own media is ignored. Plain
    // mediaUrls are only a fallback when the structured list is empty, and every one is treated as
    // an image.
    val mediaItems = if (shared != null) {
        shared.displayMedia.ifEmpty {
            shared.mediaUrls.map { PostMedia(url = it, mediaType = "IMAGE") }
        }
    } else {
        post.media.ifEmpty {
            post.mediaUrls.map { PostMedia(url = it, mediaType = "IMAGE") }
        }
    }
    // Media taps report the original post for a share, so the index matches the list that was
    // displayed.
    val mediaTarget = shared ?: post

    // A double tap on the media only ever likes and also plays the burst heart.
    fun fireLike(fromDoubleTap: Boolean) {
        haptics.tapSelect()
        triggerAnim = true
        if (fromDoubleTap) {
            showBurstHeart = true
            // Steps run in sequence: scale 0.35 to 1.08 over 180 ms, then alpha 1 to 0 over 340
            // ms, about 520 ms in all. The heart is hidden only after both finish. A second double
            // tap snaps the same Animatables and restarts the run.
            scope.launch {
                burstScale.snapTo(0.35f)
                burstAlpha.snapTo(1f)
                burstScale.animateTo(1.08f, animationSpec = tween(180))
                burstAlpha.animateTo(0f, animationSpec = tween(340))
                showBurstHeart = false
            }
            // The burst coroutine is already launched here, so an already-liked post still plays
            // the heart while onLike is skipped and the like is never undone. The check reads
            // viewerHasLiked from this composition.
            if (post.viewerHasLiked) return
        }
        onLike()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(c.card)
            .then(if (onOpen != null) Modifier.clickable { onOpen() } else Modifier),
    ) {
        Row(
            Modifier.padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The avatar and the name column open the same author. Both are disabled when either
            // the id or the callback is missing.
            Box(
                Modifier.clickable(
                    enabled = post.author?.id != null && onOpenAuthor != null,
                ) {
                    post.author?.id?.let { uid -> onOpenAuthor?.invoke(uid) }
                },
            ) {
                AvatarView(post.author, 40.dp)
            }
            Column(
                Modifier
                    .weight(1f)
                    .clickable(
                        enabled = post.author?.id != null && onOpenAuthor != null,
                    ) {
                        post.author?.id?.let { uid -> onOpenAuthor?.invoke(uid) }
                    },
            ) {
                Text(
                    post.author?.fullName ?: "Пользователь",
                    color = c.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatRelativeTime(post.createdAt),
                        color = c.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (shared != null) {
                        Text("·", color = c.secondaryText, style = MaterialTheme.typography.labelSmall)
                        Text("поделился", color = blue800, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Box {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Outlined.MoreVert, "Ещё", Modifier.size(22.dp), tint = c.secondaryText)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Копировать") },
                        onClick = {
                            menuOpen = false
                            if (copyText.isNotBlank()) {
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("post", copyText))
                            }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Поделиться") },
                        onClick = {
                            menuOpen = false
                            onShare?.invoke() ?: sharePostText(context, copyText)
                        },
                    )
                    if (isOwnPost && onDelete != null) {
                        DropdownMenuItem(
                            text = { Text("Удалить") },
                            onClick = {
                                menuOpen = false
                                onDelete()
                            },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Закрыть") },
                        onClick = { menuOpen = false },
                    )
                }
            }
        }

        if (ownText.isNotBlank()) {
            Text(
                ownText,
                color = c.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(bottom = if (shared != null || mediaItems.isNotEmpty()) 8.dp else 10.dp),
            )
        }

        if (shared != null) {
            SharedFromPreview(
                shared = shared,
                sharedText = sharedText,
                sharedMedia = mediaItems,
                onOpenAuthor = onOpenAuthor,
                onOpenMedia = { index -> onOpenMedia?.invoke(mediaTarget, index) },
            )
        } else if (mediaItems.isNotEmpty()) {
            // Double-tap liking and the burst heart exist only for a post's own media. Shared
            // previews get neither.
            Box {
                PostMediaBlock(
                    media = mediaItems,
                    onOpenMedia = { index -> onOpenMedia?.invoke(mediaTarget, index) },
                    onDoubleTap = { fireLike(true) },
                )
                if (showBurstHeart) {
                    Icon(
                        Icons.Filled.Favorite,
                        contentDescription = null,
                        tint = Color(0xFFFF3B5C),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(92.dp)
                            .graphicsLayer {
                                scaleX = burstScale.value
                                scaleY = burstScale.value
                                alpha = burstAlpha.value
                                shadowElevation = 12f
                            },
                    )
                }
            }
        } else if (ownText.isBlank()) {
            Text(
                "Нет содержимого",
                color = c.secondaryText,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            PostActionButton(
                active = post.viewerHasLiked,
                icon = if (post.viewerHasLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                count = post.likesCount.takeIf { it > 0 }?.let(::formatCount),
                tint = likeColor,
                contentDescription = "Нравится",
                onClick = { fireLike(false) },
                onLongClick = if (post.likesCount > 0) ({ showLikers = true }) else null,
                modifier = Modifier.scale(likeScale),
            )
            PostActionButton(
                active = false,
                icon = Icons.Outlined.ChatBubbleOutline,
                count = post.commentsCount.takeIf { it > 0 }?.let(::formatCount),
                tint = c.secondaryText,
                contentDescription = "Комментарии",
                onClick = { onComment?.invoke() ?: onOpen?.invoke() },
            )
            Spacer(Modifier.weight(1f))
            PostActionButton(
                active = false,
                icon = Icons.Outlined.Share,
                count = null,
                tint = c.secondaryText,
                contentDescription = "Поделиться",
                onClick = {
                    val text = copyText
                    onShare?.invoke() ?: sharePostText(context, text)
                },
            )
        }
    }

    // The sheet is placed outside the card column, so the card's clip and padding do not apply to
    // it. Picking a liker closes the sheet before navigating.
    if (showLikers) {
        LikersBottomSheet(
            postId = post.id,
            likesCount = post.likesCount,
            onDismiss = { showLikers = false },
            onOpenAuthor = { userId ->
                showLikers = false
                onOpenAuthor?.invoke(userId)
            },
        )
    }
}
