package ru.welberen.mobile.ui.feed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.GlassAlertDialog
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.GlassSnackbarHost
import ru.welberen.mobile.ui.components.PrimaryActionButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.BluePrimary
import ru.welberen.mobile.ui.theme.GlassOutline
import ru.welberen.mobile.ui.theme.TextPrimary
import ru.welberen.mobile.ui.theme.TextSecondary
import ru.welberen.mobile.ui.theme.blue800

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
    var uploadingStory by remember { mutableStateOf(false) }
    var showStoryCompose by remember { mutableStateOf(false) }
    val showStoryTypeSheetState = remember { mutableStateOf(false) }
    var showStoryTypeSheet by showStoryTypeSheetState
    var pendingStoryUri by remember { mutableStateOf<Uri?>(null) }
    var storyCaption by remember { mutableStateOf("") }
    // Holds either "PUBLIC" or "FRIENDS"; the radio rows below compare against these exact
    // strings.
    var storyVisibility by remember { mutableStateOf("PUBLIC") }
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
    var postToDelete by remember { mutableStateOf<Post?>(null) }
    var postToShare by remember { mutableStateOf<Post?>(null) }
    var mediaViewer by remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val storiesReveal = rememberStoriesRevealState(listState)
    val currentUserId = currentUser?.id
    val storiesProgress = storiesReveal.progress
    val visibleStoryLimit = 3
    // One slot for the signed-in user's own avatar, plus at most three author groups. Signed in
    // with 5 groups gives 4; signed out with 2 groups gives 2.
    val storiesPeekCount = (if (currentUser != null) 1 else 0) + storyGroups.size.coerceAtMost(visibleStoryLimit)
    val titleStoriesInset = collapsedStoriesTitleInset(storiesPeekCount)

    // Runs once when the screen enters composition: the first page of posts, then the stories.
    LaunchedEffect(Unit) {
        loadPage(scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, isRefreshingState, 1)
        loadStories(scope, storiesLoadingState, storyGroupsState, storyErrorState)
    }

    // Prefetch starts once the last visible index is within three of the end. With 20 posts it
    // starts when index 17 is visible. The posts.isNotEmpty() check matters because an empty list
    // gives 0 >= -3, which would otherwise be true. The loading and hasMore checks stop a second
    // request while one is running or after the end.
    val shouldLoadMore = remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= posts.size - 3 && !isLoading && !isLoadingMore && hasMore && posts.isNotEmpty() } }
    // Keyed on the boolean itself, this effect restarts only when shouldLoadMore flips. The next
    // page is requested once per false-to-true change, not on every scroll frame while it stays
    // true.
    LaunchedEffect(shouldLoadMore.value) { if (shouldLoadMore.value) loadPage(scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, isRefreshingState, page + 1, true) }

    val storyPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) { pendingStoryUri = uri; showStoryCompose = true } }

    GlassAmbientBackground {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth()) {
                    GlassScreenHeader(
                        "Лента",
                        onRefresh = { refreshAll(isRefreshingState, scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, storiesLoadingState, storyGroupsState, storyErrorState) },
                        onNotifications = onNotifications,
                        unreadNotifications = unreadNotifications,
                        glass = true,
                        titleStartInset = lerp(titleStoriesInset, 0.dp, storiesProgress),
                        belowTitleHeight = FeedStoriesExpandedHeight * storiesProgress,
                    )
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
                // A story loading error is shown only while the strip is expanded.
                if (!storyError.isNullOrBlank() && storiesReveal.expanded) {
                    Text(
                        storyError ?: "",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The skeleton shares listState and the stories nested-scroll handler, so the
                // reveal gesture already works before the first page arrives.
                if (isLoading && posts.isEmpty()) {
                    LazyColumn(
                        modifier = Modifier.storiesRevealNestedScroll(storiesReveal),
                        state = listState,
                        contentPadding = PaddingValues(bottom = GlassNavContentInset),
                    ) {
                        // Four placeholder cards stand in for posts during the first load.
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
                    PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = { refreshAll(isRefreshingState, scope, isLoadingState, isLoadingMoreState, token, postsState, hasMoreState, pageState, errorState, storiesLoadingState, storyGroupsState, storyErrorState) }, modifier = Modifier.fillMaxSize()) {
                        // The extra 120.dp of bottom padding lets the last card scroll above the
                        // floating action button.
                        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = GlassNavContentInset + 120.dp), verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxSize().storiesRevealNestedScroll(storiesReveal)) {
                            // Post ids are the LazyColumn keys, so each id must appear at most
                            // once in posts; Compose rejects duplicate keys. An edited post
                            // replaces its entry in place, keeping its position.
                            items(items = posts, key = { post -> post.id }) { post -> PostCard(post, token, currentUserId, onOpenPost = onOpenPost, onOpenAuthor = onOpenAuthor, onOpenMedia = { media, index -> mediaViewer = media to index }, onShare = { postToShare = it }, onDelete = { postToDelete = it }) { updated -> posts = posts.map { current -> if (current.id == updated.id) updated else current } } }
                            if (isLoadingMore) { item { Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center) { WelbeRenLoadingSpinner() } } }
                        }
                    }
                }
            }
            FloatingActionButton(onClick = { showCreatePost = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = GlassNavContentInset + 12.dp), containerColor = blue800, contentColor = Color.White) { Text("+") }
            GlassSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = GlassNavContentInset + 8.dp))
        }

        // Copied into a local val so the delegated state can be smart-cast to non-null; the same
        // pattern is used for the media viewer, share and delete targets.
        val group = openStoryGroup
        if (group != null) {
            StoryViewerOverlay(
                group,
                currentUserId,
                { openStoryGroup = null },
                { storyId ->
                    storyGroups = storyGroups.map { g ->
                        if (g.author.id == group.author.id) {
                            // Marking a story viewed recomputes hasUnviewed and hasLive from the
                            // updated stories, so the ring and live badge stay consistent with the
                            // list.
                            val updated = g.stories.map { if (it.id == storyId) it.copy(isViewedByCurrentUser = true) else it }
                            g.copy(stories = updated, hasUnviewed = updated.any { !it.isViewedByCurrentUser }, hasLive = updated.any { it.isLiveBroadcast })
                        } else {
                            g
                        }
                    }
                },
                { storyId ->
                    storyGroups = storyGroups.mapNotNull { g ->
                        val updated = g.stories.filterNot { it.id == storyId }
                        // A group whose last story was deleted is dropped entirely rather than
                        // kept with an empty stories list.
                        if (updated.isEmpty()) {
                            null
                        } else {
                            g.copy(stories = updated, hasUnviewed = updated.any { !it.isViewedByCurrentUser }, hasLive = updated.any { it.isLiveBroadcast })
                        }
                    }
                },
                { _, _ -> scope.launch { snackbarHostState.showSnackbar("Сообщение отправлено") } },
                { storyId, isHost ->
                    openStoryGroup = null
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
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The type sheet is closed before the picker opens. A picked item then opens
                    // the compose sheet, while a cancelled pick (null uri) leaves both sheets
                    // closed.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable { showStoryTypeSheet = false; storyPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Image, null, tint = blue800, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Фото и видео", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                    }
                    PrimaryActionButton("Отмена", enabled = !uploadingStory, glass = true) { showStoryTypeSheet = false }
                }
            }
        }

        // The compose sheet needs both the flag and a picked uri; clearing either one hides it.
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
                    PrimaryActionButton("Добавить", enabled = !uploadingStory, loading = uploadingStory, glass = true) {}
                    PrimaryActionButton("Отмена", enabled = !uploadingStory, glass = true) { showStoryCompose = false; pendingStoryUri = null }
                }
            }
        }

        val pair = mediaViewer
        if (pair != null) {
            val (media, index) = pair
            MediaViewerDialog(media, index, { mediaViewer = null })
        }

        if (showCreatePost) {
            CreatePostSheet(
                onDismiss = { showCreatePost = false },
                onCreated = { created ->
                    showCreatePost = false
                    posts = listOf(created) + posts
                    scope.launch { snackbarHostState.showSnackbar("Пост опубликован") }
                },
                onError = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } },
            )
        }

        val target = postToShare
        if (target != null) {
            SharePostSheet(
                target,
                { postToShare = null },
                { shared ->
                    postToShare = null
                    // A repost is inserted at the top the same way as a new post.
                    posts = listOf(shared) + posts
                    scope.launch { snackbarHostState.showSnackbar("Репост опубликован") }
                },
                { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } },
            )
        }

        val post = postToDelete
        if (post != null) {
            GlassAlertDialog(
                onDismissRequest = { postToDelete = null },
                title = "Удалить пост?",
                confirmLabel = "Удалить",
                onConfirm = {
                    val id = post.id
                    postToDelete = null
                    scope.launch { posts = posts.filterNot { it.id == id }; snackbarHostState.showSnackbar("Пост удалён") }
                },
                confirmDestructive = true,
            ) {
                Text("Это действие нельзя отменить")
            }
        }
    }
}
