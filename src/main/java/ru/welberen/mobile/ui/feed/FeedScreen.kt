/*
 * Renders the feed: a paged post list with pull-to-refresh and load-on-scroll, a stories strip
 * that folds into the header as the list scrolls, and sheets for new stories, lives, posts,
 * reposts and post deletion. FeedScreen keeps all screen state in remembered MutableState holders
 * and passes those holders to top-level helpers such as loadPage, loadStories and
 * publishPendingStory. Each helper sets its loading flag at once, launches on the screen's
 * coroutine scope, runs network or file work on Dispatchers.IO, and writes results or errors back,
 * which recomposes the screen. Page 1 and the stories load together on entry, nearing the list's
 * end appends the next page, and a refresh reloads both.
 */
package ru.welberen.mobile.ui.feed

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.StoryItem
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.GlassAlertDialog
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.GlassSnackbarHost
import ru.welberen.mobile.ui.components.PrimaryActionButton
import ru.welberen.mobile.ui.components.rememberShimmerBrush
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.BluePrimary
import ru.welberen.mobile.ui.theme.GlassOutline
import ru.welberen.mobile.ui.theme.TextPrimary
import ru.welberen.mobile.ui.theme.TextSecondary
import ru.welberen.mobile.ui.theme.blue800

/**
 * Entry composable for the feed. token is used by every page load. currentUser decides whether an
 * own-story slot counts toward the collapsed strip, and its id is passed to each PostCard and to
 * the story viewer. onOpenLive receives a story id and a host flag; when it is null, live taps do
 * nothing. Each overlay and sheet below is driven by its own boolean or nullable state, so at most
 * one of each kind is open at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    token: String,
    currentUser: User? = null,
    onOpenPost: (String) -> Unit = {},
    onOpenAuthor: (String) -> Unit = {},
    onNotifications: (() -> Unit)? = null,
    unreadNotifications: Int = 0,
    onOpenChat: ((ChatListItem, String) -> Unit)? = null,
    onOpenLive: ((String, Boolean) -> Unit)? = null,
) {
    // State holders are kept alongside the delegated values so the loading helpers can update them.
    val postsState = remember { mutableStateOf<List<Post>>(emptyList()) }
    var posts by postsState
    val storyGroupsState = remember { mutableStateOf<List<StoryAuthorGroup>>(emptyList()) }
    var storyGroups by storyGroupsState
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val storiesLoadingState = remember { mutableStateOf(true) }
    val storiesLoading by storiesLoadingState
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    val isLoadingMoreState = remember { mutableStateOf(false) }
    val isLoadingMore by isLoadingMoreState
    val uploadingStoryState = remember { mutableStateOf(false) }
    val uploadingStory by uploadingStoryState
    val showStoryComposeState = remember { mutableStateOf(false) }
    var showStoryCompose by showStoryComposeState
    val showStoryTypeSheetState = remember { mutableStateOf(false) }
    var showStoryTypeSheet by showStoryTypeSheetState
    val pendingStoryUriState = remember { mutableStateOf<Uri?>(null) }
    var pendingStoryUri by pendingStoryUriState
    val storyCaptionState = remember { mutableStateOf("") }
    var storyCaption by storyCaptionState
    val storyVisibilityState = remember { mutableStateOf("PUBLIC") }
    var storyVisibility by storyVisibilityState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val storyErrorState = remember { mutableStateOf<String?>(null) }
    val storyError by storyErrorState
    val pageState = remember { mutableStateOf(1) }
    val page by pageState
    val hasMoreState = remember { mutableStateOf(true) }
    val hasMore by hasMoreState
    var openStoryGroup by remember { mutableStateOf<StoryAuthorGroup?>(null) }
    var showCreatePost by remember { mutableStateOf(false) }
    val postToDeleteState = remember { mutableStateOf<Post?>(null) }
    var postToDelete by postToDeleteState
    val postToShareState = remember { mutableStateOf<Post?>(null) }
    var postToShare by postToShareState
    // Holds the media list and the start index for the fullscreen viewer; null means the viewer is
    // closed.
    val mediaViewerState = remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    var mediaViewer by mediaViewerState
    // The scope lives as long as FeedScreen stays composed. Every helper launches on it, so
    // leaving the screen cancels loads and uploads in flight.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // progress runs from 0 when the strip is collapsed to 1 when it is fully expanded. The header
    // below maps it to the title inset and to the height under the title.
    val storiesReveal = rememberStoriesRevealState(listState)
    val currentUserId = currentUser?.id
    val storiesProgress = storiesReveal.progress
    val visibleStoryLimit = 3
    // Counts the avatars that peek in the collapsed strip: the own-story slot when a user is
    // signed in, plus at most three groups. With a user and 5 groups this is 1 + min(5, 3) = 4.
    // With no user and 2 groups it is 0 + 2 = 2. The title is then shifted right by
    // collapsedStoriesTitleInset of that count.
    val storiesPeekCount = (if (currentUser != null) 1 else 0) + storyGroups.size.coerceAtMost(visibleStoryLimit)
    val titleStoriesInset = collapsedStoriesTitleInset(storiesPeekCount)

    // Runs once when the screen enters composition. Both helpers launch on scope and return at
    // once, so page 1 and the stories load in parallel and the effect itself ends immediately.
    LaunchedEffect(Unit) {
        loadPage(scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, isRefreshingState, 1)
        loadStories(scope, storiesLoadingState, storyGroupsState, storyErrorState)
    }

    // True when the last visible item is within three of the end, no load is running, more pages
    // exist and the list is not empty. With 20 posts, a last visible index of 17 gives 17 >= 17,
    // so the next page is requested; index 16 does not. The delegates read state inside
    // derivedStateOf, so it re-evaluates on scroll and flag changes while readers recompose only
    // when the boolean flips.
    val shouldLoadMore = remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= posts.size - 3 && !isLoading && !isLoadingMore && hasMore && posts.isNotEmpty() } }
    // Keyed on the boolean, so a load starts each time it turns true. Starting the load sets
    // isLoadingMore, which turns it false. When the page arrives and the user is still near the
    // end, it turns true again and the following page is requested. page is read at this
    // composition, so page + 1 is one past the last page that succeeded; after a failed append the
    // same number is requested again.
    LaunchedEffect(shouldLoadMore.value) { if (shouldLoadMore.value) loadPage(scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, isRefreshingState, page + 1, true) }

    // A cancelled pick returns null and changes nothing. A picked item is stored and opens the
    // compose sheet, which needs both the flag and the uri.
    val storyPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) { pendingStoryUri = uri; showStoryCompose = true } }

    GlassAmbientBackground {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth()) {
                    // As progress falls from 1 to 0, the title slides right by titleStoriesInset,
                    // and the area under it shrinks to nothing. At progress 0.5 the inset is half
                    // of titleStoriesInset and the height is half of FeedStoriesExpandedHeight.
                    GlassScreenHeader(
                        "Лента",
                        onRefresh = { refreshAll(isRefreshingState, scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, storiesLoadingState, storyGroupsState, storyErrorState) },
                        onNotifications = onNotifications,
                        unreadNotifications = unreadNotifications,
                        glass = true,
                        titleStartInset = lerp(titleStoriesInset, 0.dp, storiesProgress),
                        belowTitleHeight = FeedStoriesExpandedHeight * storiesProgress,
                    )
                    // During the first load with no posts, the strip gets no groups and the
                    // loading flag. It also shows loading while stories reload or while a story or
                    // live is being started. Tapping the collapsed strip expands it. The own-story
                    // slot either reopens the user's running live as host or opens the
                    // story-or-live type sheet.
                    MorphingStoriesStrip(
                        if (isLoading && posts.isEmpty()) emptyList() else storyGroups,
                        currentUser,
                        isLoading && posts.isEmpty() || storiesLoading || uploadingStory,
                        storiesProgress,
                        { storiesReveal.expand() },
                        {
                            // An author who is already broadcasting goes back to the live instead of the story picker.
                            val alreadyLive = storyGroups.any { g -> g.hasLive && g.author.id == currentUser?.id }
                            if (alreadyLive) {
                                // openOwnLiveOrStart looks up the live story id itself and shows
                                // the type sheet if it finds none.
                                openOwnLiveOrStart(onOpenLive, storyGroupsState, currentUser, showStoryTypeSheetState)
                            } else {
                                showStoryTypeSheet = true
                            }
                        },
                        { group -> openStoryGroup = group },
                        Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopStart)
                            .padding(top = 0.dp)
                            .statusBarsPadding(),
                    )
                }
                // The story error line appears only while the strip is expanded; a null or blank
                // message shows nothing.
                if (!storyError.isNullOrBlank() && storiesReveal.expanded) {
                    Text(
                        storyError ?: "",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The first load with nothing to show gives four skeleton cards. They sit in a
                // list that shares listState and the reveal nested scroll, so dragging works the
                // same as over real posts. During a later refresh posts are non-empty, so the
                // current list stays up under the pull indicator instead.
                if (isLoading && posts.isEmpty()) {
                    LazyColumn(
                        modifier = Modifier.storiesRevealNestedScroll(storiesReveal),
                        state = listState,
                        contentPadding = PaddingValues(bottom = GlassNavContentInset),
                    ) {
                        items(4) { LoadingSkeleton() }
                    }
                } else if (error != null && posts.isEmpty()) {
                    AppErrorState(
                        error,
                        { refreshAll(isRefreshingState, scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, storiesLoadingState, storyGroupsState, storyErrorState) },
                        title = "Не удалось загрузить ленту",
                        glass = true,
                    )
                } else {
                    // refreshAll sets isRefreshing to show the indicator, and loadPage clears it
                    // when page 1 returns or fails. The parallel stories reload has no effect on
                    // the indicator.
                    PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = { refreshAll(isRefreshingState, scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, storiesLoadingState, storyGroupsState, storyErrorState) }, modifier = Modifier.fillMaxSize()) {
                        // The extra 120 dp of bottom padding lets the last card scroll clear of
                        // the floating add button.
                        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = GlassNavContentInset + 120.dp), verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxSize().storiesRevealNestedScroll(storiesReveal)) {
                            // Post ids are the LazyColumn keys, so each id must appear at most
                            // once in posts; Compose rejects duplicate keys. A like's answer
                            // replaces its post in place (LikeClickAction), keeping its position.
                            items(items = posts, key = { post -> post.id }) { post -> PostCard(post, currentUserId, onLike = LikeClickAction(scope, postsState, post, token), onComment = OpenPostAction(onOpenPost, post), onShare = SharePostAction(post, postToShareState), onDelete = DeletePostAction(post, postToDeleteState), onOpen = OpenPostAction(onOpenPost, post), onOpenAuthor = onOpenAuthor, onOpenMedia = OpenMediaAction(mediaViewerState)) }
                            // The spinner is one extra trailing item, so it appears after the last
                            // post only while an append is running.
                            if (isLoadingMore) { item { Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center) { WelberenLoadingSpinner() } } }
                        }
                    }
                }
            }
            // Opens CreatePostSheet. A published post is prepended locally; the feed is not
            // reloaded and the page counter is not changed.
            FloatingActionButton(onClick = { showCreatePost = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = GlassNavContentInset + 12.dp), containerColor = blue800, contentColor = Color.White) { Text("+") }
            GlassSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = GlassNavContentInset + 8.dp))
        }

        // The group is captured when the viewer opens. The viewed and deleted callbacks below
        // update storyGroups but not openStoryGroup, so the viewer keeps working from the group it
        // was opened with.
        val group = openStoryGroup
        if (group != null) {
            StoryViewerOverlay(
                group,
                currentUserId,
                { openStoryGroup = null },
                { storyId ->
                    storyGroups = storyGroups.map { g ->
                        if (g.author.id == group.author.id) {
                            // Marking a story viewed recomputes hasUnseen and hasLive from the
                            // updated stories, so the ring and live badge stay consistent with the
                            // list.
                            val updated = g.stories.map { if (it.id == storyId) it.copy(isViewedByCurrentUser = true) else it }
                            g.copy(stories = updated, hasUnseen = updated.any { !it.isViewedByCurrentUser }, hasLive = updated.any { it.isLiveBroadcast })
                        } else {
                            g
                        }
                    }
                },
                { storyId ->
                    storyGroups = storyGroups.mapNotNull { g ->
                        val updated = g.stories.filterNot { it.id == storyId }
                        if (updated.isEmpty()) {
                            null
                        } else {
                            g.copy(stories = updated, hasUnseen = updated.any { !it.isViewedByCurrentUser }, hasLive = updated.any { it.isLiveBroadcast })
                        }
                    }
                },
                { author, draft -> scope.launch { sendReplyAndNotify(author, draft, snackbarHostState, onOpenChat) } },
                { storyId, isHost ->
                    openStoryGroup = null
                    // openStoryGroup is cleared before navigating, so the viewer is already closed
                    // when the user comes back from the live.
                    onOpenLive?.invoke(storyId, isHost)
                },
            )
        }

        if (showStoryTypeSheet) {
            ModalBottomSheet(
                onDismissRequest = { if (!uploadingStory) showStoryTypeSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = AppTheme.colors.sheetContainer,
            ) {
                // The type sheet is closed before the picker opens. A picked item then opens the
                // compose sheet, while a cancelled pick (null uri) leaves both sheets closed. The
                // live row starts a broadcast and opens it.
                with(StoryTypeSheetContent(storyPicker, scope, { id, isHost -> onOpenLive?.invoke(id, isHost) }, showStoryTypeSheetState, uploadingStoryState, storyVisibilityState, storiesLoadingState, storyGroupsState, storyErrorState)) { invoke() }
            }
        }

        // Both the flag and a picked uri are required. publishPendingStory clears the flag before
        // it uploads, so the sheet closes as soon as publishing starts.
        if (showStoryCompose && pendingStoryUri != null) {
            ModalBottomSheet(
                onDismissRequest = { if (!uploadingStory) { showStoryCompose = false; pendingStoryUri = null } },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = AppTheme.colors.sheetContainer,
            ) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Новая сторис", color = TextPrimary, style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(
                        value = storyCaption,
                        onValueChange = { storyCaption = it },
                        label = { Text("Подпись") },
                        placeholder = { Text("Что было сегодня?") },
                        minLines = 2,
                        maxLines = 4,
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BluePrimary, unfocusedBorderColor = GlassOutline, cursorColor = BluePrimary, focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Кто увидит", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
                    // The row and its radio set the same value, so a tap anywhere on the row
                    // selects it. PUBLIC and FRIENDS are the strings the upload reads from
                    // storyVisibility, and PUBLIC is restored after a successful upload.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable { storyVisibility = "PUBLIC" }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = storyVisibility == "PUBLIC", onClick = { storyVisibility = "PUBLIC" }, colors = RadioButtonDefaults.colors(selectedColor = BluePrimary, unselectedColor = TextSecondary))
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text("Все", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                            Text("Подписчики, подписки и друзья", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable { storyVisibility = "FRIENDS" }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = storyVisibility == "FRIENDS", onClick = { storyVisibility = "FRIENDS" }, colors = RadioButtonDefaults.colors(selectedColor = BluePrimary, unselectedColor = TextSecondary))
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text("Только друзья", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                            Text("Люди, с которыми вы взаимно подписаны", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // The button is disabled while uploading. Together with the dismiss guard,
                    // this keeps the sheet from starting a second upload of the same uri.
                    PrimaryActionButton("Добавить", enabled = !uploadingStory, loading = uploadingStory, glass = true) {
                        publishPendingStory(scope, pendingStoryUriState, uploadingStoryState, storyErrorState, showStoryComposeState, context, storyCaptionState, storyVisibilityState, storiesLoadingState, storyGroupsState)
                    }
                    // Cancel works like dismissal: the uri is cleared and the caption is kept for
                    // the next pick.
                    PrimaryActionButton("Отмена", enabled = !uploadingStory, glass = true) { showStoryCompose = false; pendingStoryUri = null }
                }
            }
        }

        // openMedia fills mediaViewer only with a non-empty list and an index already clamped into
        // that list, so the viewer always has an item to start on.
        val pair = mediaViewer
        if (pair != null) {
            val (media, index) = pair
            MediaViewerDialog(media, index, { mediaViewer = null })
        }

        // The sheet closes before the new post goes to the top of the list. On error only a
        // snackbar appears, and the sheet stays open with its draft for another try.
        if (showCreatePost) {
            CreatePostSheet(
                onDismiss = { showCreatePost = false },
                onPublished = { created ->
                    showCreatePost = false
                    posts = listOf(created) + posts
                    scope.launch { snackbarHostState.showSnackbar("Пост опубликован") }
                },
                onError = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } },
            )
        }

        val target = postToShare
        if (target != null) {
            // Follows the same flow as post creation. The repost returned by the sheet goes to the
            // top of the list and the sheet closes; on error the sheet stays open.
            SharePostSheet(
                target,
                { postToShare = null },
                { shared ->
                    postToShare = null
                    posts = listOf(shared) + posts
                    scope.launch { snackbarHostState.showSnackbar("Репост опубликован") }
                },
                { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } },
            )
        }

        val post = postToDelete
        if (post != null) {
            // Confirming copies the id and clears postToDelete first, so the dialog closes at
            // once. deletePostAndNotify then runs on the screen's scope and is handed postsState
            // along with the snackbar host.
            GlassAlertDialog(
                onDismissRequest = { postToDelete = null },
                title = "Удалить пост?",
                confirmLabel = "Удалить",
                onConfirm = {
                    val id = post.id
                    postToDelete = null
                    scope.launch { deletePostAndNotify(id, snackbarHostState, postsState) }
                },
                confirmDestructive = true,
            ) {
                Text("Это действие нельзя отменить")
            }
        }
    }
}

// Small accessors that read and write the feed's Compose state holders,
// and the helper that groups story items by their author.

// ── State holder accessors ──
fun postsValue(posts: androidx.compose.runtime.MutableState<List<Post>>): List<Post> = posts.value
fun setPostsValue(posts: androidx.compose.runtime.MutableState<List<Post>>, v: List<Post>) { posts.value = v }
private fun setStoryGroupsValue(storyGroups: androidx.compose.runtime.MutableState<List<StoryAuthorGroup>>, v: List<StoryAuthorGroup>) { storyGroups.value = v }
private fun storyGroupsValue(storyGroups: androidx.compose.runtime.MutableState<List<StoryAuthorGroup>>): List<StoryAuthorGroup> = storyGroups.value
private fun isLoadingValue(isLoading: androidx.compose.runtime.MutableState<Boolean>): Boolean = isLoading.value
private fun setIsLoadingValue(isLoading: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isLoading.value = v }
private fun storiesLoadingValue(storiesLoading: androidx.compose.runtime.MutableState<Boolean>): Boolean = storiesLoading.value
private fun setStoriesLoadingValue(storiesLoading: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { storiesLoading.value = v }
private fun isRefreshingValue(isRefreshing: androidx.compose.runtime.MutableState<Boolean>): Boolean = isRefreshing.value
private fun setIsRefreshingValue(isRefreshing: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isRefreshing.value = v }
fun isLoadingMoreValue(isLoadingMore: androidx.compose.runtime.MutableState<Boolean>): Boolean = isLoadingMore.value
private fun setIsLoadingMoreValue(isLoadingMore: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isLoadingMore.value = v }
fun uploadingStoryValue(uploadingStory: androidx.compose.runtime.MutableState<Boolean>): Boolean = uploadingStory.value
private fun setUploadingStoryValue(uploadingStory: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { uploadingStory.value = v }
private fun showStoryComposeValue(showStoryCompose: androidx.compose.runtime.MutableState<Boolean>): Boolean = showStoryCompose.value
private fun setShowStoryComposeValue(showStoryCompose: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showStoryCompose.value = v }
fun showStoryTypeSheetValue(showStoryTypeSheet: androidx.compose.runtime.MutableState<Boolean>): Boolean = showStoryTypeSheet.value
fun setShowStoryTypeSheetValue(showStoryTypeSheet: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showStoryTypeSheet.value = v }
private fun pendingStoryUriValue(pendingStoryUri: androidx.compose.runtime.MutableState<Uri?>): Uri? = pendingStoryUri.value
private fun setPendingStoryUriValue(pendingStoryUri: androidx.compose.runtime.MutableState<Uri?>, v: Uri?) { pendingStoryUri.value = v }
fun storyCaptionValue(storyCaption: androidx.compose.runtime.MutableState<String>): String = storyCaption.value
fun setStoryCaptionValue(storyCaption: androidx.compose.runtime.MutableState<String>, v: String) { storyCaption.value = v }
fun storyVisibilityValue(storyVisibility: androidx.compose.runtime.MutableState<String>): String = storyVisibility.value
fun setStoryVisibilityValue(storyVisibility: androidx.compose.runtime.MutableState<String>, v: String) { storyVisibility.value = v }
private fun errorValue(error: androidx.compose.runtime.MutableState<String?>): String? = error.value
private fun setErrorValue(error: androidx.compose.runtime.MutableState<String?>, v: String?) { error.value = v }
private fun storyErrorValue(storyError: androidx.compose.runtime.MutableState<String?>): String? = storyError.value
private fun setStoryErrorValue(storyError: androidx.compose.runtime.MutableState<String?>, v: String?) { storyError.value = v }
private fun pageValue(page: androidx.compose.runtime.MutableState<Int>): Int = page.value
private fun setPageValue(page: androidx.compose.runtime.MutableState<Int>, v: Int) { page.value = v }
private fun hasMoreValue(hasMore: androidx.compose.runtime.MutableState<Boolean>): Boolean = hasMore.value
private fun setHasMoreValue(hasMore: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { hasMore.value = v }
private fun openStoryGroupValue(openStoryGroup: androidx.compose.runtime.MutableState<StoryAuthorGroup?>): StoryAuthorGroup? = openStoryGroup.value
private fun setOpenStoryGroupValue(openStoryGroup: androidx.compose.runtime.MutableState<StoryAuthorGroup?>, v: StoryAuthorGroup?) { openStoryGroup.value = v }
private fun showCreatePostValue(showCreatePost: androidx.compose.runtime.MutableState<Boolean>): Boolean = showCreatePost.value
fun setShowCreatePostValue(showCreatePost: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showCreatePost.value = v }
private fun postToDeleteValue(postToDelete: androidx.compose.runtime.MutableState<Post?>): Post? = postToDelete.value
fun setPostToDeleteValue(postToDelete: androidx.compose.runtime.MutableState<Post?>, v: Post?) { postToDelete.value = v }
private fun postToShareValue(postToShare: androidx.compose.runtime.MutableState<Post?>): Post? = postToShare.value
fun setPostToShareValue(postToShare: androidx.compose.runtime.MutableState<Post?>, v: Post?) { postToShare.value = v }
private fun mediaViewerValue(mediaViewer: androidx.compose.runtime.MutableState<Pair<List<PostMedia>, Int>?>): Pair<List<PostMedia>, Int>? = mediaViewer.value
private fun setMediaViewerValue(mediaViewer: androidx.compose.runtime.MutableState<Pair<List<PostMedia>, Int>?>, v: Pair<List<PostMedia>, Int>?) { mediaViewer.value = v }

// ── Group stories by author ──
private fun groupStories(stories: List<StoryItem>): List<StoryAuthorGroup> {
    // authors keeps the last author object seen for each id, while order keeps ids in
    // first-appearance order, each with that author's stories. Stories with a null author are
    // skipped entirely.
    val authors = LinkedHashMap<String, PostAuthor>()
    val order = LinkedHashMap<String, MutableList<StoryItem>>()
    for (s in stories) {
        val a = s.author ?: continue
        authors[a.id] = a
        order.getOrPut(a.id) { mutableListOf() }.add(s)
    }
    // Within a group, live broadcasts come first and the rest follow oldest first by createdAt.
    // Groups are then ordered live first and unseen next. sortedWith is stable, so ties keep
    // first-appearance order. For example, authors A (all seen), B (has unseen) and C (live), in
    // that input order, come out as C, B, A.
    return order.map { (id, items) ->
        // Live broadcasts first, then oldest first
        val sorted = items.sortedWith(
            compareByDescending<StoryItem> { it.isLiveBroadcast }.thenBy { it.createdAt },
        )
        StoryAuthorGroup(
            author = authors.getValue(id),
            stories = sorted,
            hasUnseen = items.any { !it.isViewedByCurrentUser },
            hasLive = items.any { it.isLiveBroadcast },
        )
    }.sortedWith(compareByDescending<StoryAuthorGroup> { it.hasLive }.thenByDescending { it.hasUnseen })
}

/**
 * Sets the loading flag before launching, so the strip shows loading on the next frame. On success
 * the grouped list replaces the old one and the error is cleared. On failure the previous groups
 * stay and the error takes the exception message. The flag is cleared after either outcome.
 */
private fun loadStories(scope: CoroutineScope, storiesLoading: MutableState<Boolean>, storyGroups: MutableState<List<StoryAuthorGroup>>, storyError: MutableState<String?>) {
    storiesLoading.value = true
    scope.launch {
        // Runs the parameterless loadStories overload on Dispatchers.IO and groups its result back
        // on the scope's context.
        runCatching { withContext(Dispatchers.IO) { loadStories() } }
            .onSuccess { storyGroups.value = groupStories(it); storyError.value = null }
            .onFailure { storyError.value = it.message }
        storiesLoading.value = false
    }
}

/**
 * Loads one page of posts. pageNumber 1 without append is a fresh load that replaces the list; any
 * other call appends. Only a successful page moves page forward and clears error. A failure keeps
 * page and posts, so the next attempt asks for the same number. All three progress flags are
 * cleared at the end whatever the outcome, and that is how refreshAll's indicator stops.
 */
private fun loadPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    token: String,
    posts: MutableState<List<Post>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    error: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
    pageNumber: Int,
    append: Boolean = false
) {
    // A fresh first-page load raises isLoading, which shows the skeleton only while posts is
    // empty. Appends raise isLoadingMore instead, which shows the trailing spinner and keeps
    // shouldLoadMore false until the page settles.
    if (pageNumber == 1 && !append) isLoading.value = true else isLoadingMore.value = true
    scope.launch {
        runCatching {
            val next = withContext(Dispatchers.IO) { loadFeedPage(token, pageNumber) }
            // An appended page is added after the current posts as it arrives, with no filtering
            // by id.
            posts.value = if (!append) next else posts.value + next
            // A page shorter than 20 posts means the feed has no more pages
            hasMore.value = next.size >= 20
            page.value = pageNumber
            error.value = null
        }.onFailure { error.value = it.message ?: "Ошибка загрузки" }
        isLoading.value = false
        isLoadingMore.value = false
        isRefreshing.value = false
    }
}

/**
 * Shared by the header refresh button, pull-to-refresh and the error retry. Page 1 replaces the
 * whole list instead of merging with it, so locally prepended posts are replaced by the server's
 * page, and page returns to 1 on success.
 */
private fun refreshAll(
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    token: String,
    posts: MutableState<List<Post>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    error: MutableState<String?>,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    storyError: MutableState<String?>,
) {
    isRefreshing.value = true
    loadPage(scope, isLoading, isLoadingMore, token, posts, hasMore, page, error, isRefreshing, 1)
    loadStories(scope, storiesLoading, storyGroups, storyError)
}

private fun shouldLoadMore(shouldLoadMore: State<Boolean>): Boolean = shouldLoadMore.value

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
    // All draft state is remembered inside the sheet. When FeedScreen stops composing the sheet,
    // the draft is dropped, and reopening starts empty.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val content = remember { mutableStateOf("") }
    val mediaUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isPrivate = remember { mutableStateOf(false) }
    val publishing = remember { mutableStateOf(false) }
    val c = AppTheme.colors

    // Caps attachments at five across all three pickers; the add buttons disappear once five are
    // attached.
    val maxMedia = 5

    // Выбор нескольких фото.
    val multiPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are merged with what is already attached, repeats are removed, and the
            // list is cut to five. With 3 attached and 4 picked, one of which is already attached,
            // distinct gives 6 and take keeps the first 5, so the last new pick is dropped.
            val merged = (mediaUris.value + uris).distinct().take(maxMedia)
            mediaUris.value = merged
        }
    }

    // Одиночный выбор файла.
    val singlePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null && mediaUris.value.size < maxMedia) {
            // A single pick is appended only while fewer than five are attached; at five it is
            // ignored.
            mediaUris.value = mediaUris.value + uri
        }
    }

    // Used only for video, through pickVideo, and under the same cap as the single picker.
    val visualPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null && mediaUris.value.size < maxMedia) {
            mediaUris.value = mediaUris.value + uri
        }
    }

    // The content resolver's MIME type decides how a preview is drawn. A uri with no known type is
    // neither audio nor video and is previewed as an image.
    fun isAudioUri(uri: Uri): Boolean =
        context.contentResolver.getType(uri)?.startsWith("audio/") == true

    fun isVideoUri(uri: Uri): Boolean =
        context.contentResolver.getType(uri)?.startsWith("video/") == true

    // Если системного пикера нет — одиночный выбор через GetContent.
    fun pickImages() {
        // Only ActivityNotFoundException from launching the multi-pick activity triggers the
        // single-pick fallback; any other exception propagates.
        try {
            multiPicker.launch("image/*")
        } catch (e: ActivityNotFoundException) {
            singlePicker.launch("image/*")
        }
    }

    fun pickVideo() {
        try {
            visualPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        } catch (e: ActivityNotFoundException) {
            singlePicker.launch("video/*")
        }
    }

    fun pickAudio() {
        singlePicker.launch("audio/*")
    }

    // Swipe or outside-tap dismissal is ignored while a publish is running.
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

            // Input that would go over 2000 characters is rejected whole, not cut. With 1995
            // characters typed, pasting 10 more leaves the text unchanged.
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
                    mediaUris.value.forEach { uri ->
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(c.surfaceVariant),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Audio is tested first, then video; anything else, including a uri
                            // with no type, is drawn as an image.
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
                // The attach chips are shown only while fewer than five items are attached.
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
                // One flag drives the icon, the title, the hint and the switch: off means a public
                // post, on means friends only.
                Icon(
                    if (isPrivate.value) Icons.Outlined.Lock else Icons.Outlined.Public,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = c.inkSecondary,
                )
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

            // Publishing needs text that is not only whitespace or at least one attachment, so a
            // post made of media alone is allowed.
            val canPublish = content.value.isNotBlank() || mediaUris.value.isNotEmpty()
            // publishing is raised before launching, so the dismiss guard and the button's loading
            // look apply right away. publishPostSheetPublish lowers the flag when it finishes.
            GlassPrimaryButton(
                text = "Опубликовать",
                onClick = {
                    publishing.value = true
                    scope.launch {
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

/**
 * Копирует выбранные медиа во временные файлы и публикует пост (файлы уходят одной multipart-загрузкой);
 * копии удаляются после отправки, флаг публикации снимается в любом случае.
 */
private suspend fun publishPostSheetPublish(
    context: Context,
    mediaUris: List<Uri>,
    content: String,
    isPrivate: Boolean,
    onPublished: (Post) -> Unit,
    onError: (String) -> Unit,
    publishing: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // Each attachment is copied into the cache directory. The file name is built from a
            // post_ prefix, the current time, the attachment's index and the subtype of its MIME
            // type, so video/mp4 ends in .mp4 and a uri with no type ends in .jpeg through mimeOf.
            // The index keeps names apart within one batch.
            val files = mediaUris.mapIndexed { i, uri ->
                val mime = mimeOf(context, uri)
                val tmp = File(context.cacheDir, "post_${System.currentTimeMillis()}_$i.${mime.substringAfter('/')}")
                // A provider that returns no stream aborts the whole publish with this message
                // before any upload starts.
                val stream = context.contentResolver.openInputStream(uri) ?: error("Не удалось прочитать файл")
                stream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
                mime to tmp
            }
            // The finally removes the cache copies whether createPost returns or throws.
            try {
                Api.createPost(content, files, isPrivate)
            } finally {
                files.forEach { it.second.delete() }
            }
        }
    }.onSuccess(onPublished)
        .onFailure { onError(it.message ?: "Не удалось опубликовать пост") }
    // Runs after success and failure alike, outside withContext on the sheet's scope. The
    // callbacks above run there too, not on the IO dispatcher.
    writePublishing(publishing, false)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SharePostSheet(
    post: Post,
    onDismiss: () -> Unit,
    onShared: (Post) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The comment text and the sharing flag live only as long as the sheet is composed.
    val commentState = remember { mutableStateOf("") }
    var comment by commentState
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState
    val ext = AppTheme.colors

    // The guard reads sharing through its delegate every time it runs. A remember keyed only on
    // onDismiss therefore still sees the current flag.
    val safeDismiss = remember(onDismiss) {
        {
            if (!sharing) {
                onDismiss()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = safeDismiss,
        sheetState = sheetState,
        containerColor = ext.sheetContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "Поделиться постом",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = ext.onSurface,
            )
            Text(
                text = "Пост появится у вас в ленте. Можно добавить комментарий.",
                style = MaterialTheme.typography.bodyMedium,
                color = ext.secondaryText,
            )
            // As in the post sheet, input past the cap is rejected whole. An empty comment is
            // allowed, since the button has no enabled condition.
            OutlinedTextField(
                value = comment,
                onValueChange = {
                    // Comment is capped at 500 characters
                    if (it.length <= 500) {
                        comment = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Комментарий") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
                colors = sheetOutlinedTextFieldColors(),
            )
            // sharing is set before the coroutine starts, so the loading state and the dismiss
            // guard take effect at once. sharePost gets the sharing state so it can clear the
            // flag.
            GlassPrimaryButton(
                text = "Опубликовать у себя",
                onClick = {
                    sharing = true
                    scope.launch {
                        // sharePost gets the comment state holder itself rather than a snapshot of
                        // its text.
                        sharePost(
                            post = post,
                            comment = commentState,
                            onShared = onShared,
                            onError = onError,
                            sharing = sharingState,
                        )
                    }
                },
                loading = sharing,
                loadingText = "Публикация…",
            )
        }
    }
}

/**
 * Does nothing when no uri is pending. It closes the compose sheet and clears the old story error
 * before uploading, so a failure shows up only as storyError in the expanded strip, with the uri
 * and caption kept. On success it clears the caption, restores PUBLIC visibility, drops the uri
 * and reloads the stories. uploadingStory is lowered after either outcome.
 */
fun publishPendingStory(
    scope: CoroutineScope,
    pendingStoryUri: MutableState<Uri?>,
    uploadingStory: MutableState<Boolean>,
    storyError: MutableState<String?>,
    showStoryCompose: MutableState<Boolean>,
    context: Context,
    storyCaption: MutableState<String>,
    storyVisibility: MutableState<String>,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>
) {
    val uri = pendingStoryUriValue(pendingStoryUri) ?: return
    setUploadingStoryValue(uploadingStory, true)
    setStoryErrorValue(storyError, null)
    setShowStoryComposeValue(showStoryCompose, false)
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // Calls the four-argument overload on Dispatchers.IO and passes the caption and
                // visibility holders themselves, not their current strings.
                publishPendingStory(context, uri, storyCaption, storyVisibility)
            }
        }.onSuccess {
            setStoryCaptionValue(storyCaption, "")
            setStoryVisibilityValue(storyVisibility, "PUBLIC")
            setPendingStoryUriValue(pendingStoryUri, null)
            loadStories(scope, storiesLoading, storyGroups, storyError)
        }.onFailure { error ->
            setStoryErrorValue(storyError, error.message ?: "Не удалось опубликовать историю")
        }
        setUploadingStoryValue(uploadingStory, false)
    }
}

/**
 * visibility defaults to the story visibility read when this is called. The type sheet is hidden
 * and uploadingStory is raised before the request. On success, the stories reload in a separate
 * launch while the live opens as host at once, without waiting for that reload. On failure only
 * storyError is set.
 */
fun startLiveBroadcast(
    scope: CoroutineScope,
    storyVisibility: MutableState<String>,
    uploadingStory: MutableState<Boolean>,
    showStoryTypeSheet: MutableState<Boolean>,
    onOpenLive: ((String, Boolean) -> Unit)?,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    storyError: MutableState<String?>,
    visibility: String = storyVisibilityValue(storyVisibility)
) {
    setUploadingStoryValue(uploadingStory, true)
    setShowStoryTypeSheetValue(showStoryTypeSheet, false)
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { startLiveBroadcast(visibility) } }
            .onSuccess { story ->
                loadStories(scope, storiesLoading, storyGroups, storyError)
                onOpenLive?.invoke(story.id, true)
            }
            .onFailure { error -> setStoryErrorValue(storyError, error.message ?: "Не удалось начать эфир") }
        setUploadingStoryValue(uploadingStory, false)
    }
}

private fun openOwnLiveOrStart(
    onOpenLive: ((String, Boolean) -> Unit)?,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    currentUser: User?,
    showStoryTypeSheet: MutableState<Boolean>
) {
    // Если у нас уже есть живой эфир — открываем его (хост). Иначе — спрашиваем сторис или эфир.
    val myLive = storyGroupsValue(storyGroups)
        .firstOrNull { it.hasLive && it.author.id == currentUser?.id }
        ?.stories?.let { stories -> stories.firstOrNull { it.isLiveBroadcast }?.id ?: stories.firstOrNull()?.id }
    if (myLive != null) onOpenLive?.invoke(myLive, true) else setShowStoryTypeSheetValue(showStoryTypeSheet, true)
}

fun openMedia(mediaViewer: MutableState<Pair<List<PostMedia>, Int>?>, post: Post, index: Int) {
    // Без вложений берём ссылки как картинки; аудио показываем, только если нет ничего визуального.
    val items = post.media.ifEmpty { post.mediaUrls.map { PostMedia(it, "IMAGE") } }
    val media = items.filterNot { it.isAudio }.ifEmpty { items }
    if (media.isNotEmpty()) setMediaViewerValue(mediaViewer, media to index.coerceIn(0, media.lastIndex))
}

private fun readContent(content: MutableState<String>) = content.value

private fun writeContent(content: MutableState<String>, s: String) {
  content.value = s
}

private fun readMediaUris(mediaUris: MutableState<List<Uri>>) = mediaUris.value

private fun writeMediaUris(mediaUris: MutableState<List<Uri>>, list: List<Uri>) {
  mediaUris.value = list
}

private fun readIsPrivate(isPrivate: MutableState<Boolean>) = isPrivate.value

private fun writeIsPrivate(isPrivate: MutableState<Boolean>, v: Boolean) {
  isPrivate.value = v
}

private fun readPublishing(publishing: MutableState<Boolean>) = publishing.value

private fun writePublishing(publishing: MutableState<Boolean>, v: Boolean) {
  publishing.value = v
}

// ---- медиа-пикер для создания поста ----

private fun onPickedMany(maxMedia: Int, mediaUris: MutableState<List<Uri>>, uris: List<Uri>) {
  // Uses the same merge as the multi-picker callback in CreatePostSheet: repeats removed, result
  // cut to maxMedia, and an empty pick changes nothing.
  if (uris.isNotEmpty()) writeMediaUris(mediaUris, (readMediaUris(mediaUris) + uris).distinct().take(maxMedia))
}
private fun onPickedUri(maxMedia: Int, mediaUris: MutableState<List<Uri>>, uri: Uri?) {
  // Appends, removes repeats, then cuts to maxMedia. An already attached uri adds nothing, and a
  // pick made at the cap is dropped by take.
  if (uri != null) writeMediaUris(mediaUris, (readMediaUris(mediaUris) + uri).distinct().take(maxMedia))
}

// если мультипикер не запустился — одиночный выбор
private fun pickImages(
  multiPicker: ManagedActivityResultLauncher<String, List<Uri>>,
  onePick: ManagedActivityResultLauncher<String, Uri?>,
) {
  // runCatching here catches any failure from launch, not only a missing activity, before it tries
  // the single picker.
  runCatching { multiPicker.launch("image/*") }.onFailure { onePick.launch("image/*") }
}

private fun pickVideo(
  visualVideoPick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  onePick: ManagedActivityResultLauncher<String, Uri?>,
) {
  runCatching {
    visualVideoPick.launch(
      PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
    )
  }.onFailure {
    onePick.launch("video/*")
  }
}

private fun pickAudio(onePick: ManagedActivityResultLauncher<String, Uri?>) {
  onePick.launch("audio/*")
}

/**
 * Falls back to image/jpeg when the resolver knows no type. Such files then count as neither video
 * nor audio in the helpers below, and their cache copy gets a jpeg extension.
 */
private fun mimeOf(context: Context, uri: Uri): String =
  context.contentResolver.getType(uri) ?: "image/jpeg"

private fun isVideoUri(context: Context, uri: Uri): Boolean =
  mimeOf(context, uri).startsWith("video")

private fun isAudioUri(context: Context, uri: Uri): Boolean =
  mimeOf(context, uri).startsWith("audio")

// пока идёт публикация, шторку не закрываем
private fun onSheetDismiss(onDismiss: () -> Unit, publishing: MutableState<Boolean>) {
  if (!readPublishing(publishing)) onDismiss()
}

/** Кнопка-чип прикрепления медиа в шторке. */
@Composable
private fun MediaAttachChip(icon: ImageVector, label: String, onClick: () -> Unit) {
  // Clipping before clickable keeps the press ripple inside the rounded shape; the padding adds
  // vertical touch space only.
  Row(
    modifier = Modifier
      .clip(RoundedCornerShape(12.dp))
      .clickable(onClick = onClick)
      .padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = blue800)
    Text(label, color = blue800, fontWeight = FontWeight.Medium)
  }
}

/** Карточка-заглушка поста, пока грузится первая страница ленты. */
@Composable
private fun LoadingSkeleton() {
    // One shimmer brush is shared by the avatar, title and body blocks of each card.
    val shimmer = rememberShimmerBrush()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(AppTheme.colors.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(shimmer))
            Box(Modifier.width(140.dp).height(14.dp).clip(RoundedCornerShape(7.dp)).background(shimmer))
        }
        Box(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)).background(shimmer))
    }
}

/** Индикатор подгрузки следующей страницы ленты. */
@Composable
private fun WelberenLoadingSpinner() {
    // Sized to sit centred in the padded trailing row that the feed adds while a page is
    // appending.
    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = blue800, strokeWidth = 2.5.dp)
}
