/*
 * Shows a full-screen viewer for one author's stories. A timer moves through group.stories, a tap
 * on the left or right half steps back or forward, and holding a finger pauses. The position and
 * per-story state (reaction, reply draft, status text, busy flag) live in remembered Compose
 * state. The per-story parts reset whenever the current story id changes and are handed to the
 * top-level click handlers below, which make their Api calls on the IO dispatcher. Live broadcasts
 * skip the timer, reactions and reply box and offer a button that hands off to onOpenLive. On the
 * viewer's own stories, a bottom sheet lists viewers and reactions loaded from Api.
 */
package ru.welberen.mobile.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.StoryItem
import ru.welberen.mobile.data.StoryReactionInfo
import ru.welberen.mobile.data.StoryViewerInfo
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.formatRelativeTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Pairs each reaction type key with the label text drawn for it. The list order is the order of
 * the reaction row. The key, not the label, is what gets compared with the story's current
 * reaction.
 */
private val STORY_REACTIONS = listOf(
    "LIKE" to "\uD83D\uDC4D",
    "LOVE" to "\u2764\uFE0F",
    "LAUGH" to "\uD83D\uDE02",
    "WOW" to "\uD83D\uDE2E",
    "SAD" to "\uD83D\uDE22",
    "ANGRY" to "\uD83D\uDE20",
    "FIRE" to "\uD83D\uDD25",
    "CLAP" to "\uD83D\uDC4F"
)

/**
 * Holds the index into group.stories and drives one timer per story. Callbacks report the story as
 * viewed, a deletion, a reply to the author, or opening a live broadcast. onClose is the only way
 * out: the back button, the close icon, tapping past either end, the timer finishing the last
 * story, a reply and a successful delete all end in it.
 */
@Composable
fun StoryViewerOverlay(
    group: StoryAuthorGroup,
    currentUserId: String?,
    onClose: () -> Unit,
    onStoryViewed: (String) -> Unit,
    onDeleted: (String) -> Unit = {},
    onReplyToAuthor: (PostAuthor, String) -> Unit = { _, _ -> },
    onOpenLive: (String, Boolean) -> Unit = { _, _ -> }
) {
    // System back goes through the same path as the close icon, so the host sees a single close
    // event.
    BackHandler(onBack = onClose)
    val stories = group.stories
    // An empty group has nothing to show. onClose runs from an effect after composition, not
    // during it, and the early return skips every remember call below.
    if (stories.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Starts at the first story every time the overlay enters composition. Taps and the timer move
    // it by exactly one step.
    var index by remember { mutableIntStateOf(0) }
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var paused by remember { mutableStateOf(false) }
    val myReaction = remember { mutableStateOf<String?>(null) }
    val replyText = remember { mutableStateOf("") }
    var showStats by remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val statusMsg = remember { mutableStateOf<String?>(null) }

    // If index ever points past the end (for example, the list shrank on recomposition), the first
    // story is shown instead of crashing.
    val current = stories.getOrNull(index) ?: stories.first()
    // Needs a non-blank user id that equals the author's id. A story with no author is never
    // treated as one's own, so it gets the reaction and reply controls.
    val isOwn = !currentUserId.isNullOrBlank() && current.author?.id == currentUserId
    val isLive = current.isLiveBroadcast
    // Display time per story: 5 s for images, 15 s when the type is VIDEO (any case). The live
    // value is never animated, because the timer effect returns early for live stories.
    val durationMs = when {
        isLive -> Int.MAX_VALUE
        current.type.equals("VIDEO", ignoreCase = true) -> 15_000
        else -> 5_000
    }

    // Each new story starts from the server's record of the user's reaction, with an empty reply
    // draft and no status message left over from the previous story.
    LaunchedEffect(current.id) {
        myReaction.value = current.currentUserReaction
        replyText.value = ""
        statusMsg.value = null
    }

    // Restarts whenever the story, the pause flag or the live flag changes. The running animation
    // is cancelled, so a pause stops the bar. When the finger lifts, the effect runs again and
    // snaps back to 0, so the current story's bar starts over rather than resuming.
    LaunchedEffect(current.id, paused, isLive) {
        if (paused || isLive) return@LaunchedEffect
        progress.snapTo(0f)
        progress.animateTo(1f, animationSpec = tween(durationMs, easing = LinearEasing))
        // Reached only if the animation ran to the end. Cancellation by a pause or a story change
        // throws out of animateTo before this line. Example: on story 2 of 3, it moves to story 3;
        // on story 3, it closes the overlay.
        if (index < stories.lastIndex) index++ else onClose()
    }

    // onStoryViewed fires for every story, live ones included. The server-side mark is only sent
    // for non-live stories, runs on the IO dispatcher, and any failure is swallowed so viewing
    // continues.
    LaunchedEffect(current.id) {
        onStoryViewed(current.id)
        if (!isLive) {
            runCatching { withContext(Dispatchers.IO) { markStoryViewed(current) } }
        }
    }

    // One gesture detector covers the whole screen. The controls drawn on top with their own click
    // handlers take their taps first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(index, stories.size, isLive) {
                // The keys restart the detector when the index, the story count or the live flag
                // changes, so the lambdas never act on a stale isLive value or stale list bounds.
                detectTapGestures(
                    onPress = {
                        // Holding a finger on the story pauses the timer
                        if (!isLive) {
                            // Setting paused restarts the timer effect, which then stops.
                            // tryAwaitRelease suspends until the finger lifts or the gesture is
                            // cancelled, and clearing the flag restarts the timer.
                            paused = true
                            tryAwaitRelease()
                            paused = false
                        }
                    },
                    onTap = { offset ->
                        if (isLive) return@detectTapGestures
                        if (offset.x < size.width / 2f) {
                            // Left half goes back. On the first story there is nothing before it,
                            // so the tap closes the overlay.
                            if (index > 0) {
                                // Zeroes the bar at once so the new story doesn't briefly show the
                                // old story's progress before the timer effect restarts.
                                scope.launch { progress.snapTo(0f) }
                                index--
                            } else onClose()
                        } else {
                            // Right half goes forward, or closes the overlay on the last story.
                            // Example: with 3 stories and index 2, a right tap closes.
                            if (index < stories.lastIndex) {
                                scope.launch { progress.snapTo(0f) }
                                index++
                            } else onClose()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // A live story gets no media, only a label and a button. Taps on the background do
        // nothing, since the gesture handlers return early for live stories.
        if (isLive) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(Color(0xFF7F1D1D), Color(0xFF0F172A))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "LIVE",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    // isOwn goes along with the id, so the host can tell continuing one's own
                    // broadcast from watching someone else's. The button label switches on the
                    // same flag.
                    TextButton(onClick = { onOpenLive(current.id, isOwn) }) {
                        Text(
                            if (isOwn) "Продолжить эфир" else "Смотреть эфир",
                            color = Color.White
                        )
                    }
                }
            }
        } else {
            // No media URL at all falls through to a plain gradient placeholder rather than an
            // empty image.
            val mediaUrl = current.media?.mediaUrl
            // A story counts as video if its type is VIDEO, or if its file path contains .mp4,
            // .webm or video in any case. Example: type IMAGE with path clip.MP4 plays as video,
            // but it still gets the 5 s image timer, because durationMs checks only the type.
            val isVideo = current.type.equals("VIDEO", ignoreCase = true) ||
                current.media?.filePath?.let { it.contains(".mp4", true) || it.contains(".webm", true) || it.contains("video", true) } == true
            when {
                !mediaUrl.isNullOrBlank() && isVideo -> {
                    VideoPlayer(mediaUrl)
                }
                !mediaUrl.isNullOrBlank() -> {
                    AsyncImage(
                        model = mediaUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                else -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(Color(0xFF1E3A5F), Color(0xFF0F172A))
                            )
                        )
                )
            }
        }

        // A dark-to-transparent band behind the top controls keeps the white progress bars and
        // name readable over bright media.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.55f),
                            Color.Transparent
                        )
                    )
                )
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            // One segment per story. Each gets an equal weight, so the segments share the width
            // evenly whatever the count.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                stories.forEachIndexed { i, s ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.5.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color.White.copy(alpha = 0.3f))
                    ) {
                        // Earlier stories are full, later ones empty, and the current one follows
                        // the animation. Example: with 3 stories at index 1, the segments read 1,
                        // progress.value, 0. A current live story is drawn full, in its own color.
                        val fraction = when {
                            s.isLiveBroadcast && i == index -> 1f
                            i < index -> 1f
                            i == index -> progress.value
                            else -> 0f
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                                .background(
                                    if (s.isLiveBroadcast) Color(0xFFFF3B30) else Color.White
                                )
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AvatarView(group.author, 36.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            group.author.fullName,
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (isLive) {
                            Text(
                                "LIVE",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFFFF3B30))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The time is the current story's creation time, so it changes as the user
                    // moves through the group while the name and avatar stay the group author's.
                    Text(
                        formatRelativeTime(current.createdAt),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Statistics and delete appear only on the user's own stories. The close icon is
                // shown for everyone.
                if (isOwn) {
                    // Pauses before opening the sheet, so the timer can't move past this story
                    // while the statistics are shown. The sheet's dismiss clears both flags.
                    IconButton(onClick = {
                        paused = true
                        showStats = true
                    }) {
                        Icon(Icons.Filled.BarChart, contentDescription = "Статистика", tint = Color.White)
                    }
                    // Covers both cases: a live story is ended, any other story is deleted. The
                    // busy flag and the status line are shared so a failure can be shown under the
                    // caption.
                    IconButton(onClick = {
                        onDeleteClick(scope, busy, isLive, current, onDeleted, onClose, statusMsg)
                    }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Удалить", tint = Color.White)
                    }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.72f)
                        )
                    )
                )
                .padding(horizontal = 12.dp, vertical = 16.dp)
                // The app's navigation bar stays drawn over the viewer: the controls keep clear of it.
                .padding(bottom = GlassNavContentInset),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A blank caption is treated like a missing one and draws nothing.
            current.caption?.takeIf { it.isNotBlank() }?.let { caption ->
                Text(caption, color = Color.White, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            }

            // Carries the delete and reaction error text. It is cleared on each change of story by
            // the reset effect.
            statusMsg.value?.let { msg ->
                Text(msg, color = Color(0xFFFFCDD2), style = MaterialTheme.typography.labelMedium)
            }

            // Reactions need another user's story, a story that allows them, and no live
            // broadcast. Own stories show counts instead.
            if (!isOwn && current.allowReactions && !isLive) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The reaction that matches myReaction is highlighted. Tapping it passes
                    // selected = true, which lets the handler take it back instead of sending it
                    // again.
                    STORY_REACTIONS.forEach { (type, emoji) ->
                        val selected = myReaction.value == type
                        Text(
                            emoji,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (selected) Color.White.copy(alpha = 0.25f) else Color.Transparent)
                                .clickable {
                                    onSelectReaction(scope, selected, current, type, myReaction, statusMsg)
                                }
                                .padding(6.dp),
                            fontSize = 22.sp
                        )
                    }
                }
            }

            // The reply box shows under the same conditions as the reactions row, except that it
            // doesn't depend on allowReactions.
            if (!isOwn && !isLive) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(alpha = 0.15f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The draft lives in replyText, which the reset effect clears on each change
                    // of story, so a draft doesn't carry over to the next story.
                    BasicTextField(
                        value = replyText.value,
                        onValueChange = { replyText.value = it },
                        modifier = Modifier.weight(1f),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color.White),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            if (replyText.value.isEmpty()) {
                                // Placeholder drawn only while the field is empty, underneath the
                                // inner text field.
                                Text("Ответить…", color = Color.White.copy(alpha = 0.55f))
                            }
                            inner()
                        }
                    )
                    // Sending hands the text to the host and closes the viewer. Nothing is posted
                    // from here.
                    IconButton(onClick = {
                        onReplyClick(current, onReplyToAuthor, onClose, replyText)
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Ответить",
                            tint = Color.White
                        )
                    }
                }
            }

            // The counts come from the StoryItem the overlay was given. They are not reloaded, so
            // they can differ from the lists in the statistics sheet.
            if (isOwn) {
                Text(
                    "👁 ${current.viewCount} · ${current.reactionCount} реакций",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }

    // Also gated on isOwn, so the sheet is not drawn while the current story is someone else's,
    // even if showStats is still set.
    if (showStats && isOwn) {
        StoryStatsSheet(
            storyId = current.id,
            onDismiss = {
                showStats = false
                paused = false
            }
        )
    }
}

/**
 * Loads viewers and reactions for one story when opened and shows a spinner until the load ends.
 * After that it shows the reactions, if there are any, followed by the viewers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoryStatsSheet(
    storyId: String,
    onDismiss: () -> Unit
) {
    // Starts true, so the first frame shows the spinner instead of an empty list.
    var loading by remember { mutableStateOf(true) }
    var views by remember { mutableStateOf<List<StoryViewerInfo>>(emptyList()) }
    var reactions by remember { mutableStateOf<List<StoryReactionInfo>>(emptyList()) }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Both requests run one after the other inside a single IO block. If either throws, neither
    // list is assigned, both stay empty, and the sheet shows zero views and the empty-state text.
    LaunchedEffect(storyId) {
        loading = true
        runCatching {
            withContext(Dispatchers.IO) {
                Api.getStoryViews(storyId) to Api.getStoryReactions(storyId)
            }
        }
            .onSuccess { (v, r) ->
                views = v
                reactions = r
            }
        // Cleared on success and on failure alike, so the spinner never stays up after the
        // requests finish.
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = AppTheme.colors.sheetContainer
    ) {
        // The height cap keeps long lists scrolling inside the sheet rather than pushing it to
        // full screen.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp)
                .heightIn(max = 480.dp)
        ) {
            Text("Зрители и реакции", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))

            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Item keys are prefixed by kind, so a reaction and a view that share the same id
                // still get distinct keys in the one LazyColumn.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The reactions section is left out entirely when there are none. The views
                    // header is always shown, with the empty text standing in for rows.
                    if (reactions.isNotEmpty()) {
                        item { StoryReactionsHeader() }
                        items(reactions, key = { "r-${it.id}" }) { reaction -> StoryReactionRow(reaction) }
                    }
                    item { StoryViewsHeader(views) }
                    if (views.isEmpty()) {
                        item { StoryViewsEmpty() }
                    } else {
                        items(views, key = { "v-${it.id}" }) { viewer -> StoryViewerRow(viewer) }
                    }
                }
            }
        }
    }
}

/**
 * The count is the size of the loaded list, not the story's own view counter.
 */
@Composable
private fun StoryViewsHeader(viewers: List<StoryViewerInfo>) {
    Text(
        text = "Просмотры · ${viewers.size}",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * Shown only when the loaded viewer list is empty, which also happens after a failed load.
 */
@Composable
private fun StoryViewsEmpty() {
    Text(
        text = "Пока никто не посмотрел",
        color = AppTheme.colors.mutedText,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Shown only when at least one reaction was loaded.
 */
@Composable
private fun StoryReactionsHeader() {
    Text(
        text = "Реакции",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * A missing user or emoji is drawn as empty text rather than failing.
 */
@Composable
private fun StoryReactionRow(reaction: StoryReactionInfo) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(reaction.user, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(reaction.user?.fullName.orEmpty(), fontWeight = FontWeight.Medium, color = AppTheme.colors.onSurface)
        }
        Text(
            reaction.emoji.orEmpty(),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp)
        )
    }
}

/**
 * Shows who viewed and when, as relative time. A missing viewer gives an empty name.
 */
@Composable
private fun StoryViewerRow(viewer: StoryViewerInfo) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(viewer.viewer, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(viewer.viewer?.fullName.orEmpty(), fontWeight = FontWeight.Medium, color = AppTheme.colors.onSurface)
            Text(formatRelativeTime(viewer.createdAt), color = AppTheme.colors.secondaryText)
        }
    }
}

// Part of the story viewer overlay: small accessors for its delegated state
// and the click handlers that act on the current story.

private fun onOpenLiveClick(onOpenLive: (String, Boolean) -> Unit, current: StoryItem, isOwn: Boolean) {
    onOpenLive(current.id, isOwn)
}

/**
 * Taps that arrive while busy is set return at once, so only one request runs at a time. On
 * success the busy flag stays set, because the overlay closes right after. On failure it is
 * cleared so the user can try again.
 */
private fun onDeleteClick(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    isLive: Boolean,
    current: StoryItem,
    onDeleted: (String) -> Unit,
    onClose: () -> Unit,
    statusMsgState: MutableState<String?>,
) {
    // Ignore repeated taps while a delete is already running
    if (isBusy(busyState)) return
    setBusy(busyState, true)
    scope.launch {
        runCatching {
            // A live story is ended rather than deleted. Either call runs on the IO dispatcher,
            // and its exception is caught by runCatching.
            withContext(Dispatchers.IO) { if (isLive) Api.endLiveStory(current.id) else Api.deleteStory(current.id) }
        }.onSuccess {
            // The host is told first, then the overlay closes.
            onDeleted(current.id)
            onClose()
        }.onFailure {
            // At most 80 characters of the exception message go into the status line, so a long
            // server error can't flood the overlay.
            setStatusMsg(statusMsgState, "не удалось удалить: ${it.message?.take(80)}")
            setBusy(busyState, false)
        }
    }
}

private fun onSelectReaction(
    scope: CoroutineScope,
    selected: Boolean,
    current: StoryItem,
    type: String,
    myReactionState: MutableState<String?>,
    statusMsgState: MutableState<String?>,
) {
    // A selected reaction tapped again is removed instead of being sent again. Local state changes
    // only after the server call succeeds; a failure keeps the previous reaction and shows why.
    scope.launch { toggleStoryReaction(selected, current, type, myReactionState, statusMsgState) }
}

private fun onReplyClick(
    current: StoryItem,
    onReplyToAuthor: (PostAuthor, String) -> Unit,
    onClose: () -> Unit,
    replyTextState: MutableState<String>,
) {
    // A story with no author can't be replied to. The tap returns without closing the viewer.
    val author = current.author ?: return
    // Surrounding spaces are trimmed. An empty or blank draft is replaced by a fixed default text,
    // so a reply is never sent empty. Example: "  hi " becomes "hi".
    val txt = getReplyText(replyTextState).trim().ifBlank { "↩️ на вашу историю" }
    onReplyToAuthor(author, txt)
    onClose()
}

/**
 * Each accessor below reads or writes the value of the state holder it is passed and does nothing
 * else.
 */
private fun setIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun getIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun isPaused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMyReaction(state: MutableState<String?>): String? {
    return state.value
}

private fun setMyReaction(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * onReplyClick reads the draft through this at the moment of the tap.
 */
private fun getReplyText(state: MutableState<String>): String {
    return state.value
}

private fun setReplyText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isShowStats(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowStats(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Together with setBusy, this is the guard onDeleteClick checks and sets before starting a
 * request.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusMsg(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Writes the text shown under the caption. A null value hides it.
 */
private fun setStatusMsg(state: MutableState<String?>, value: String?) {
    state.value = value
}
