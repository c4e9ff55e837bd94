/*
 * Shows one user's profile: a header, a music entry and that user's posts, all loaded through Api
 * on the IO dispatcher. UserProfileScreen keeps its state in remembered MutableState holders and
 * passes the holders themselves to UserProfileHeader, the music item and each PostItem, so those
 * children can change the profile, friend flags, post list, delete target and media viewer
 * directly. Every load goes through reload(), which runs when userId changes and from the header's
 * refresh and the error retry. Deleting a post first opens a confirmation dialog, and only its
 * confirm button calls deletePostAndNotify.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassAlertDialog
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.GlassSnackbarHost
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.feed.MediaViewerDialog
import ru.welberen.mobile.ui.feed.PostCard
import ru.welberen.mobile.ui.feed.deletePostAndNotify
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Shows the profile of userId. isSelf is worked out from currentUserId and changes the section
 * title, the empty message and what the header and music item receive. onOpenChat and onOpenMusic
 * are optional and are passed to the children as they are.
 */
@Composable
fun UserProfileScreen(
    userId: String,
    currentUserId: String? = null,
    onBack: () -> Unit,
    onOpenPost: (String) -> Unit = {},
    onOpenAuthor: (String) -> Unit = {},
    onOpenChat: ((ChatListItem) -> Unit)? = null,
    onOpenMusic: (() -> Unit)? = null,
) {
    // Coroutines from reload and the delete dialog run in this scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val colors = AppTheme.colors

    // The holders are handed to the header and the post actions, which write them.
    val userState = remember { mutableStateOf<User?>(null) }
    var user by userState
    val postsState = remember { mutableStateOf<List<Post>>(emptyList()) }
    var posts by postsState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the delete confirmation dialog for that post, and null hides it.
    val postToDeleteState = remember { mutableStateOf<Post?>(null) }
    var postToDelete by postToDeleteState
    // Holds the media list and the index to start at; null means the viewer is closed.
    val mediaViewerState = remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    var mediaViewer by mediaViewerState
    // Nothing here reads this flag; it is only passed to the header.
    val friendBusyState = remember { mutableStateOf(false) }
    val friendRequestedState = remember { mutableStateOf(false) }
    var friendRequested by friendRequestedState
    // Blank or null currentUserId never counts as self; for example null gives false, and "u1"
    // with userId "u1" gives true.
    val isSelf = !currentUserId.isNullOrBlank() && currentUserId == userId

    // Fetches the user and then the posts one after the other in a single IO block. If either call
    // throws, neither user nor posts is replaced. The old error stays until a later success clears
    // it, and loading is reset on both paths.
    fun reload() {
        loading = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // This pair is split into profile and userPosts in onSuccess.
                    Api.getUser(userId) to Api.getUserPosts(userId)
                }
            }.onSuccess { (profile, userPosts) ->
                user = profile
                posts = userPosts
                error = null
            }.onFailure {
                // Used when the exception has no message of its own.
                error = it.message ?: "Не удалось загрузить профиль"
            }
            // Runs after success and after failure alike, since runCatching does not rethrow.
            loading = false
        }
    }

    // Keyed on userId, so opening another profile reruns this. friendRequested, the profile and
    // its posts are cleared first because they belong to the previous profile.
    LaunchedEffect(userId) {
        friendRequested = false
        user = null
        posts = emptyList()
        reload()
    }

    // Unknown profile types are shown as-is
    val roleLabel = when (user?.profileType) {
        "CHAIRMAN" -> "Председатель"
        "STUDENT" -> "Студент"
        "TEACHER" -> "Преподаватель"
        "USER" -> "Пользователь"
        "ADMIN" -> "Администратор"
        "STAFF" -> "Сотрудник"
        else -> user?.profileType ?: "Пользователь"
    }

    GlassAmbientBackground {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title falls back to "Профиль" while the user is null or the name is blank.
                GlassScreenHeader(
                    title = user?.fullName?.takeIf { it.isNotBlank() } ?: "Профиль",
                    onRefresh = { reload() },
                    onBack = onBack
                )

                // The spinner and the error screen only appear while no user is held. A refresh or
                // failed reload with a profile already shown keeps the list on screen, so such an
                // error is not displayed here.
                if (loading && user == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = blue800)
                    }
                } else if (error != null && user == null) {
                    AppErrorState(
                        message = error,
                        onRetry = { reload() },
                        glass = true
                    )
                } else {
                    // The header and music section are always the first two items, followed by the
                    // section title and then either the posts or an empty-state message.
                    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                        // Receives the holder rather than the value so it can both read and
                        // replace the loaded user.
                        item {
                            UserProfileHeader(
                                colors = colors,
                                roleLabel = roleLabel,
                                isSelf = isSelf,
                                userState = userState,
                                onOpenChat = onOpenChat,
                                scope = scope,
                                userId = userId,
                                friendBusyState = friendBusyState,
                                friendRequestedState = friendRequestedState,
                                snackbarHostState = snackbarHostState
                            )
                        }
                        // Gets the same scope and snackbar host as the other sections, so its
                        // messages appear in the shared host.
                        item {
                            UserProfileMusicItem(
                                userId = userId,
                                isSelf = isSelf,
                                onOpenMusic = onOpenMusic,
                                scope = scope,
                                snackbarHostState = snackbarHostState
                            )
                        }
                        item {
                            Text(
                                if (isSelf) "Мои записи" else "Записи",
                                style = MaterialTheme.typography.titleMedium,
                                color = colors.onSurface,
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                        // Because posts are cleared together with the user when userId changes, a
                        // new profile shows the spinner instead of this message until its load
                        // finishes.
                        if (posts.isEmpty()) {
                            item {
                                EmptyPostsMessage(isSelf = isSelf)
                            }
                        } else {
                            // Keying by post id keeps each card's item state with its post when
                            // postsState changes, for example after a delete or a like.
                            items(posts, key = { it.id }) { post ->
                                PostItem(
                                    post = post,
                                    currentUserId = currentUserId,
                                    scope = scope,
                                    onOpenPost = onOpenPost,
                                    onOpenAuthor = onOpenAuthor,
                                    authorId = userId,
                                    postsState = postsState,
                                    snackbarHostState = snackbarHostState,
                                    postToDeleteState = postToDeleteState,
                                    mediaViewerState = mediaViewerState
                                )
                            }
                        }
                    }
                }
            }

            // A single host over the whole screen, shared by the header, the music item, the post
            // actions and deletion.
            GlassSnackbarHost(
                state = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // Opened when a post's media action writes mediaViewerState; dismissing sets it back to
        // null.
        mediaViewer?.let { viewer ->
            MediaViewerDialog(
                media = viewer.first,
                initialIndex = viewer.second,
                onDismiss = { mediaViewer = null }
            )
        }

        // Cancelling only clears postToDelete and leaves the list as it is.
        postToDelete?.let { post ->
            GlassAlertDialog(
                { postToDelete = null },
                "Удалить пост?",
                "Удалить",
                {
                    // The id is taken before postToDelete is cleared, so the dialog closes at once
                    // while the delete runs in the background.
                    val id = post.id
                    postToDelete = null
                    scope.launch {
                        // Gets postsState so the list can be updated from inside the call.
                        deletePostAndNotify(id, snackbarHostState, postsState)
                    }
                },
                confirmDestructive = true
            ) {
                // Text shown in the dialog body under the title.
                Text(
                    "Это действие нельзя отменить.",
                    color = colors.secondaryText
                )
            }
        }
    }
}

/** One post of the profile as the feed's card, with the profile's own actions. */
@Composable
private fun PostItem(
    post: Post,
    currentUserId: String?,
    scope: CoroutineScope,
    onOpenPost: (String) -> Unit,
    onOpenAuthor: (String) -> Unit,
    authorId: String,
    postsState: MutableState<List<Post>>,
    snackbarHostState: SnackbarHostState,
    postToDeleteState: MutableState<Post?>,
    mediaViewerState: MutableState<Pair<List<PostMedia>, Int>?>,
) {
    // onComment and onOpen both get OpenPostAction, so both open the same post screen. The author
    // action uses authorId, which is this profile's userId, and not a value read from the post.
    PostCard(
        post,
        currentUserId,
        onLike = PostLikeToggleAction(scope, postsState, post),
        onComment = OpenPostAction(onOpenPost, post),
        onShare = SharePostAction(scope, post, snackbarHostState),
        onDelete = SelectPostToDeleteAction(post, postToDeleteState),
        onOpen = OpenPostAction(onOpenPost, post),
        onOpenAuthor = OpenAuthorAction(authorId, onOpenAuthor),
        onOpenMedia = OpenMediaAction(mediaViewerState),
    )
}
