/*
 * Renders one feed post as a card with an author header, an overflow menu, the post's text, either
 * a preview of a shared post or the post's own media, and a row of like, comment and share
 * buttons. PostCard keeps the card's UI state and passes it down as callbacks. The menu and share
 * button copy or send the text built from the post's own content and any shared content. A like
 * runs a haptic, a pop of the icon, and on a media double tap a burst heart over the media before
 * calling onLike. Tapping the like count opens LikersBottomSheet, which loads the likers from Api
 * and lets the user open a liker's profile.
 */
package ru.welberen.mobile.ui.feed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AppHaptics
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.formatCount
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.components.rememberAppHaptics
import ru.welberen.mobile.ui.components.stripHtml
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Plays a confirm haptic and sets triggerAnim, which nothing here sets back. For a double tap it
 * starts the burst heart in scope: scale snaps to 0.4 and alpha to 1, then a spring grows it to
 * 1.2, it holds for 280 ms, fades over 220 ms, and is hidden. onLike is then called, unless the
 * tap was a double tap on a post that is already liked.
 */
private fun fireLike(
    haptics: AppHaptics,
    scope: CoroutineScope,
    post: Post,
    onLike: () -> Unit,
    triggerAnim: MutableState<Boolean>,
    showBurstHeart: MutableState<Boolean>,
    burstScale: Animatable<Float, AnimationVector1D>,
    burstAlpha: Animatable<Float, AnimationVector1D>,
    fromDoubleTap: Boolean = false,
) {
    haptics.confirm()
    triggerAnim.value = true
    if (fromDoubleTap) {
        // Big heart over the card: pop in, hold briefly, fade out
        showBurstHeart.value = true
        // launch returns at once, so onLike below runs while the burst is still animating rather
        // than after it.
        scope.launch {
            // snapTo cancels any burst still running on these Animatables, so a quick second
            // double tap restarts from 0.4 and full opacity.
            burstScale.snapTo(0.4f)
            burstAlpha.snapTo(1f)
            burstScale.animateTo(1.2f, spring(dampingRatio = 0.55f, stiffness = 1500f))
            delay(280)
            burstAlpha.animateTo(0f, tween(220))
            // If a newer burst cancels this coroutine, this line is skipped here and the newer
            // coroutine hides the heart instead.
            showBurstHeart.value = false
        }
    }
    // A double tap never removes an existing like
    if (fromDoubleTap && post.viewerHasLiked) return
    // Reached on every single tap and on a double tap of a post not yet liked. What onLike does
    // with the current like state is left to the caller.
    onLike()
}

/**
 * Closes the likers sheet before forwarding the id, so the sheet is gone when the author screen
 * opens. When onOpenAuthor is null, only the sheet closes.
 */
private fun openLikerAuthor(
    onOpenAuthor: ((String) -> Unit)?,
    showLikers: MutableState<Boolean>,
    id: String,
) {
    showLikers.value = false
    onOpenAuthor?.invoke(id)
}

/**
 * Shows an icon with an optional label. The whole row runs onClick; when onLabelClick is given,
 * the label gets its own clickable, which handles taps on the label in place of the row.
 * iconModifier is applied before the fixed 22 dp size, so a caller's scale affects only the icon.
 */
@Composable
private fun PostActionButton(
    selected: Boolean, icon: ImageVector,
    label: String?, tint: Color, contentDescription: String,
    onClick: () -> Unit, onLabelClick: (() -> Unit)? = null, iconModifier: Modifier = Modifier,
) {
    // clip comes before clickable so the ripple stays inside the rounded shape.
    Row(modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = icon, contentDescription = contentDescription, modifier = iconModifier.size(22.dp), tint = tint)
        // A null or blank label shows the icon alone; callers pass null for a count of zero.
        if (!label.isNullOrBlank()) Text(text = label, modifier = Modifier.padding(start = 6.dp)
            .then(if (onLabelClick != null) Modifier.clickable(onClick = onLabelClick) else Modifier),
            color = tint, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
    }
}

// Bottom sheet listing the users who liked a post; loads them when opened and
// shows a loading, error, empty or list state below the header.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LikersBottomSheet(
    postId: String,
    likesCount: Int,
    onDismiss: () -> Unit,
    onOpenAuthor: (accountId: String) -> Unit,
) {
    val c = AppTheme.colors
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var likers by remember { mutableStateOf<List<PostAuthor>>(emptyList()) }

    // Keyed on postId, so the load runs again if the id changes while the sheet is open. loading
    // and error are reset first, so the spinner replaces any earlier result.
    LaunchedEffect(postId) {
        loading = true
        error = null
        runCatching {
            // The network call runs on Dispatchers.IO; the state writes in onSuccess and onFailure
            // run back in the effect's own context.
            withContext(Dispatchers.IO) { Api.getPostLikers(postId) }
        }.onSuccess {
            likers = it; loading = false
        }.onFailure {
            // Exceptions with a null message show the fixed fallback text.
            error = it.message ?: "Не удалось загрузить"; loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // The count in the header comes from the likesCount argument, not from the size of the
            // loaded list.
            Text(
                "Нравится · ${formatCount(likesCount)}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = c.onSurface,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // Order matters: the spinner wins while loading, an error shows only after the load
            // ends, and the empty text appears only for a successful empty result.
            when {
                loading -> {
                    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = blue800,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
                error != null -> {
                    Text(
                        error!!,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                likers.isEmpty() -> {
                    Text(
                        "Пока никто не оценил",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.secondaryText
                    )
                }
                else -> {
                    // The list is capped at 420 dp; longer lists scroll inside the sheet.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Items are keyed by id, so ids must be unique in the list, since
                        // LazyColumn rejects duplicate keys.
                        items(likers, key = { it.id }) { u ->
                            LikerItem(u, onOpenAuthor = onOpenAuthor, c = c)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LikerItem(
    u: PostAuthor,
    onOpenAuthor: (String) -> Unit,
    c: ru.welberen.mobile.ui.theme.AppColors
) {
    // The whole row is the tap target and passes the liker's id to onOpenAuthor.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenAuthor(u.id) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(u, 40.dp)
        Spacer(Modifier.width(12.dp))
        // A blank name falls back to a label with the first 8 characters of the id, for example id
        // "a1b2c3d4e5f6" gives "#a1b2c3d4". Shorter ids are shown whole.
        Text(
            u.fullName.ifBlank { "Пользователь ${"#"}${u.id.take(8)}" },
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = c.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Accessors for the state held by LikersBottomSheet.
private fun readLoading(loading: MutableState<Boolean>) = loading.value
private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
private fun readError(error: MutableState<String>) = error.value
private fun writeError(error: MutableState<String>, value: String) { error.value = value }
private fun readLikers(likers: MutableState<List<PostAuthor>>) = likers.value
private fun writeLikers(likers: MutableState<List<PostAuthor>>, value: List<PostAuthor>) { likers.value = value }

/**
 * Blank text returns without starting anything. Otherwise a plain-text ACTION_SEND is wrapped in a
 * chooser, so the system picker is always shown.
 */
fun sharePostText(context: Context, text: String) {
    if (text.isBlank()) return
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, "Поделиться"))
}

/**
 * Every callback except onLike is optional. A null onShare falls back to sharePostText, a null
 * onComment falls back to onOpen, a null onDelete hides the delete item, and a null onOpen or
 * onOpenAuthor leaves those areas without taps.
 */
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
    // Set to true by a like to pop the icon; the finishedListener of likeScale sets it back.
    var triggerAnim by remember { mutableStateOf(false) }
    var showBurstHeart by remember { mutableStateOf(false) }
    // Both start at 0 and are remembered, so a burst in progress survives recomposition.
    val burstScale = remember { Animatable(0f) }
    val burstAlpha = remember { Animatable(0f) }

    // A tap sets the target to 1.35. When the spring settles there, the listener clears
    // triggerAnim, the target returns to 1 and the icon springs back. The second finish sets false
    // again, which changes nothing.
    val likeScale by animateFloatAsState(
        targetValue = if (triggerAnim) 1.35f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 10000f),
        label = "like_scale",
        finishedListener = { triggerAnim = false },
    )
    // The color follows post.viewerHasLiked from the data, not the tap, and fades over 200 ms each
    // time that flag changes.
    val likeColor by animateColorAsState(
        targetValue = if (post.viewerHasLiked) MaterialTheme.colorScheme.error else c.secondaryText,
        animationSpec = tween(200),
        label = "like_color",
    )

    // This is false when currentUserId is null or blank, and false when the post has no author,
    // since a null id never equals the user id.
    val isOwnPost = !currentUserId.isNullOrBlank() && post.author?.id == currentUserId
    val shared = post.sharedFrom
    // Keyed on content, so the HTML is stripped again only when the text changes.
    val ownText = remember(post.content) { stripHtml(post.content) }
    val sharedText = remember(shared?.content) { stripHtml(shared?.content) }
    // Examples: own text "Nice" and shared text "Hello" give "Nice\n\nHello"; empty own text gives
    // just "Hello"; both blank give a blank string. With a blank string, copy does nothing and
    // sharePostText returns.
    val copyText = when {
        ownText.isNotBlank() && sharedText.isNotBlank() -> "$ownText\n\n$sharedText"
        else -> ownText.ifBlank { sharedText }
    }
    // When the post shares another, only the shared post's media are shown and the post's own
    // media are ignored. If the structured list is empty, plain mediaUrls are wrapped as IMAGE
    // items.
    val mediaItems = if (shared != null) {
        shared.displayMedia.ifEmpty {
            shared.mediaUrls.map { PostMedia(url = it, type = "IMAGE") }
        }
    } else {
        post.media.ifEmpty {
            post.mediaUrls.map { PostMedia(url = it, type = "IMAGE") }
        }
    }
    // onOpenMedia receives the post that owns mediaItems, so the index matches that post's media.
    val mediaTarget = shared ?: post

    // A double tap on the media only ever likes and also plays the burst heart.
    fun fireLike(fromDoubleTap: Boolean) {
        // Uses a selection haptic, unlike the top-level fireLike, which uses confirm.
        haptics.tapSelect()
        triggerAnim = true
        if (fromDoubleTap) {
            showBurstHeart = true
            // Burst: scale snaps to 0.35 and alpha to 1, grows to 1.08 over 180 ms, fades over 340
            // ms, then hides, about 520 ms in all.
            scope.launch {
                burstScale.snapTo(0.35f)
                burstAlpha.snapTo(1f)
                burstScale.animateTo(1.08f, animationSpec = tween(180))
                burstAlpha.animateTo(0f, animationSpec = tween(340))
                showBurstHeart = false
            }
            // The return comes after the launch, so the heart still plays on a post that is
            // already liked while onLike is skipped.
            if (post.viewerHasLiked) return
        }
        // Single taps from the like button always reach this call.
        onLike()
    }

    // clip comes before background so the card's corners are rounded. The card is clickable only
    // when onOpen is set, while the inner buttons handle their own taps.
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
            // The avatar and the name column below are clickable only when both an author id and
            // onOpenAuthor exist.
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
                // Only a null author gets the fallback name; a blank fullName is shown as it is,
                // unlike LikerItem.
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
                    // The extra "shared" label appears only when the post shares another post.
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
                // Each item closes the menu before it acts. Delete is listed only for the user's
                // own post when onDelete is set.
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

        // The bottom padding is 8 dp when a preview or media follows, and 10 dp when the text ends
        // the body.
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

        // A shared preview takes precedence over media. Double tap to like is wired only into the
        // post's own media block. The placeholder appears only when there is no text, no shared
        // post and no media.
        if (shared != null) {
            SharedFromPreview(
                original = shared,
                plainContent = sharedText,
                media = mediaItems,
                onOpenAuthor = onOpenAuthor,
                onOpenMedia = { index -> onOpenMedia?.invoke(mediaTarget, index) },
            )
        } else if (mediaItems.isNotEmpty()) {
            Box {
                PostMediaBlock(
                    media = mediaItems,
                    onOpenMedia = { index -> onOpenMedia?.invoke(mediaTarget, index) },
                    onDoubleTap = { fireLike(true) },
                )
                // Reading the animatables inside graphicsLayer updates scale and alpha in the
                // layer without recomposing the card on each frame.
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
            // A count of zero gives no label and no label tap. Otherwise tapping the count opens
            // the likers sheet, while tapping the icon likes.
            PostActionButton(
                selected = post.viewerHasLiked,
                icon = if (post.viewerHasLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                label = post.likesCount.takeIf { it > 0 }?.let(::formatCount),
                tint = likeColor,
                contentDescription = "Нравится",
                onClick = { fireLike(false) },
                onLabelClick = if (post.likesCount > 0) ({ showLikers = true }) else null,
                iconModifier = Modifier.scale(likeScale),
            )
            // A comment tap falls back to onOpen; if both are null it does nothing.
            PostActionButton(
                selected = false,
                icon = Icons.Outlined.ChatBubbleOutline,
                label = post.commentsCount.takeIf { it > 0 }?.let(::formatCount),
                tint = c.secondaryText,
                contentDescription = "Комментарии",
                onClick = { onComment?.invoke() ?: onOpen?.invoke() },
            )
            // The weighted spacer pushes the share button to the far end of the row.
            Spacer(Modifier.weight(1f))
            PostActionButton(
                selected = false,
                icon = Icons.Outlined.Share,
                label = null,
                tint = c.secondaryText,
                contentDescription = "Поделиться",
                onClick = {
                    onShare?.invoke() ?: sharePostText(context, copyText)
                },
            )
        }
    }

    // The sheet exists only while showLikers is true. Closing it cancels its load, and reopening
    // it starts with fresh state and loads again. Choosing a liker closes the sheet before
    // onOpenAuthor runs.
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

// Card for a shared post: the original author row, its text and attached media.
@Composable
private fun SharedFromPreview(original: Post, plainContent: String, media: List<PostMedia>, onOpenAuthor: ((String) -> Unit)?, onOpenMedia: (Int) -> Unit) {
    val c = AppTheme.colors
    val oa = original.author
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surfaceVariant.copy(alpha = 0.55f))
            .padding(12.dp)
    ) {
        // The original author's row is clickable only when that author has an id and onOpenAuthor
        // is set.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = oa?.id != null && onOpenAuthor != null) { oa?.id?.let { onOpenAuthor?.invoke(it) } },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarView(oa, size = 32.dp)
            Column(Modifier.weight(1f)) {
                Text(oa?.fullName ?: "Пользователь", style = MaterialTheme.typography.labelLarge, color = c.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Оригинальный пост", style = MaterialTheme.typography.labelSmall, color = c.secondaryText)
            }
        }
        if (plainContent.isNotBlank()) {
            // The shared text is cut to six lines with an ellipsis.
            Text(plainContent, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = c.onSurface, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        // The media follow the text. The unavailable note appears only when there are neither
        // media nor text.
        if (media.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            PostMediaBlock(media, onOpenMedia, true)
        } else if (plainContent.isBlank()) {
            Text("Оригинал недоступен", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = c.secondaryText)
        }
    }
}
