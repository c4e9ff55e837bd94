package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.CommentItem
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.GlassAlertDialog
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.GlassSnackbarHost
import ru.welberen.mobile.ui.components.formatCount
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Пост с комментариями. Пост группы ([groupId] задан) читается вместе с комментариями через группу,
 * лайк и комментарий идут в её операции; ответы на комментарии есть только у обычных постов.
 */
@Composable
fun PostDetailScreen(
    postId: String,
    groupId: String? = null,
    currentUserId: String? = null,
    onBack: () -> Unit,
    onOpenAuthor: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val c = AppTheme.colors
    val postState = remember { mutableStateOf<Post?>(null) }
    val post = postState.value
    val mediaViewerState = remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    var comments by remember { mutableStateOf<List<CommentItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    var draft by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<CommentItem?>(null) }
    var sending by remember { mutableStateOf(false) }
    var commentToDelete by remember { mutableStateOf<CommentItem?>(null) }

    LaunchedEffect(postId, groupId, reloadTick) {
        loading = true
        error = null
        runCatching {
            withContext(Dispatchers.IO) {
                if (groupId != null) Api.getGroupPost(groupId, postId) else (Api.getPost(postId) to Api.getComments(postId))
            }
        }.onSuccess { (loaded, list) ->
            postState.value = loaded
            comments = list
        }.onFailure { error = it.message ?: "Не удалось загрузить пост" }
        loading = false
    }

    // Replies follow their parent, one level deeper; a reply whose parent is gone shows at the top.
    val nodes = remember(comments) {
        val ids = comments.map { it.id }.toSet()
        val children = comments.groupBy { it.parentId }
        buildList {
            fun addBranch(comment: CommentItem, depth: Int) {
                add(CommentNode(comment, depth))
                children[comment.id].orEmpty().forEach { addBranch(it, depth + 1) }
            }
            comments.filter { it.parentId == null || it.parentId !in ids }.forEach { addBranch(it, 0) }
        }
    }

    fun send() {
        val text = draft.trim()
        if (text.isEmpty() || sending) return
        sending = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (groupId != null) Api.addCommentToGroupPost(postId, text) else Api.addComment(postId, text, replyTo?.id)
                }
            }.onSuccess { added ->
                comments = comments + added
                postState.value = postState.value?.let { it.copy(commentsCount = it.commentsCount + 1) }
                draft = ""
                replyTo = null
            }.onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось отправить комментарий") }
            sending = false
        }
    }

    fun toggleLike(comment: CommentItem) {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.toggleCommentLike(comment.id) } }
                .onSuccess { (liked, count) ->
                    comments = comments.map { if (it.id == comment.id) it.copy(viewerHasLiked = liked, likesCount = count) else it }
                }
                .onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось поставить лайк") }
        }
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            GlassScreenHeader("Пост", onBack = onBack, glass = true)
            when {
                post == null && loading -> AppLoadingState()
                post == null -> AppErrorState(error, { reloadTick++ }, title = "Не удалось загрузить пост", glass = true)
                else -> {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
                        item(key = "post") {
                            PostCard(
                                post,
                                currentUserId,
                                onLike = { scope.launch { updateLike(groupId != null, post, post.viewerHasLiked, postState) } },
                                onOpenAuthor = onOpenAuthor,
                                onOpenMedia = OpenMediaAction(mediaViewerState),
                            )
                        }
                        item(key = "title") {
                            Text(
                                "Комментарии · ${comments.size}",
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = c.onSurface,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        if (nodes.isEmpty()) {
                            item(key = "empty") {
                                Text("Пока нет комментариев", modifier = Modifier.padding(horizontal = 16.dp), color = c.secondaryText)
                            }
                        }
                        items(nodes, key = { it.comment.id }) { node ->
                            CommentRow(
                                node = node,
                                isOwn = !currentUserId.isNullOrBlank() && node.comment.author?.id == currentUserId,
                                canReply = groupId == null,
                                onOpenAuthor = onOpenAuthor,
                                onLike = { toggleLike(node.comment) },
                                onReply = { replyTo = node.comment },
                                onDelete = { commentToDelete = node.comment },
                            )
                        }
                    }
                    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
                        replyTo?.let { target ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Ответ: ${target.author?.fullName ?: "Пользователь"}",
                                    modifier = Modifier.weight(1f),
                                    color = c.secondaryText,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                IconButton(onClick = { replyTo = null }, modifier = Modifier.size(32.dp)) {
                                    Icon(Icons.Filled.Close, contentDescription = "Отменить ответ", tint = c.secondaryText)
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = draft,
                                onValueChange = { draft = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("Написать комментарий…") },
                                maxLines = 4,
                                shape = RoundedCornerShape(14.dp),
                                colors = sheetOutlinedTextFieldColors(),
                            )
                            IconButton(onClick = ::send, enabled = draft.isNotBlank() && !sending) {
                                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = blue800)
                            }
                        }
                    }
                }
            }
        }
        GlassSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
    }

    mediaViewerState.value?.let { (media, index) ->
        MediaViewerDialog(media, index) { mediaViewerState.value = null }
    }

    commentToDelete?.let { comment ->
        GlassAlertDialog(
            onDismissRequest = { commentToDelete = null },
            title = "Удалить комментарий?",
            confirmLabel = "Удалить",
            onConfirm = {
                commentToDelete = null
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Api.deleteComment(comment.id) } }
                        .onSuccess {
                            comments = comments.filterNot { it.id == comment.id }
                            postState.value = postState.value?.let { it.copy(commentsCount = (it.commentsCount - 1).coerceAtLeast(0)) }
                        }
                        .onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось удалить комментарий") }
                }
            },
            confirmDestructive = true,
        )
    }
}

/** Комментарий: автор, текст, время, «Ответить» / «Удалить» и лайк; ответы сдвинуты вправо по глубине. */
@Composable
private fun CommentRow(
    node: CommentNode,
    isOwn: Boolean,
    canReply: Boolean,
    onOpenAuthor: (String) -> Unit,
    onLike: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = AppTheme.colors
    val comment = node.comment
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp + 20.dp * node.depth.coerceAtMost(3), end = 4.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.clickable(enabled = comment.author != null) { comment.author?.let { onOpenAuthor(it.id) } }) {
            AvatarView(comment.author, 32.dp)
        }
        Column(Modifier.weight(1f)) {
            Text(comment.author?.fullName ?: "Пользователь", color = c.onSurface, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Text(comment.content, color = c.onSurface, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(formatRelativeTime(comment.createdAt), color = c.secondaryText, style = MaterialTheme.typography.labelSmall)
                if (canReply) {
                    Text("Ответить", color = blue800, style = MaterialTheme.typography.labelSmall, modifier = Modifier.clickable(onClick = onReply))
                }
                if (isOwn) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, modifier = Modifier.clickable(onClick = onDelete))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLike, modifier = Modifier.size(36.dp)) {
                Icon(
                    if (comment.viewerHasLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = "Нравится комментарий",
                    tint = if (comment.viewerHasLiked) MaterialTheme.colorScheme.error else c.secondaryText,
                    modifier = Modifier.size(18.dp),
                )
            }
            if (comment.likesCount > 0) Text(formatCount(comment.likesCount), color = c.secondaryText, style = MaterialTheme.typography.labelSmall)
        }
    }
}
