/*
 * Draws the feed's stories header as one strip that morphs with a progress value from 0 to 1.
 * Collapsed, up to four small rings overlap in a short row beside the title, and the whole strip
 * is one button. Expanded, full-size labelled avatars sit in a horizontally scrollable row.
 * MorphingStoriesStrip first turns the current user and the author groups (or loading
 * placeholders) into StoryVisual entries, then derives every size, offset and alpha by
 * interpolating between the collapsed and expanded constants with the eased progress. StoryAvatar
 * draws one ring, photo or initials and its badges, and collapsedStoriesTitleInset lets the header
 * reserve room for the collapsed row.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import coil.compose.AsyncImage
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.rememberShimmerBrush
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue700
import ru.welberen.mobile.ui.theme.blue800
import ru.welberen.mobile.ui.theme.brandGradientEnd
import ru.welberen.mobile.ui.theme.coverBlue

/**
 * Ring diameter in the collapsed peek row; it also sets each collapsed item's width and the
 * vertical centering inside the title row.
 */
private val CollapsedRing = 28.dp

/**
 * Ring diameter when fully expanded; ringSize moves from CollapsedRing to this along the eased
 * progress.
 */
private val ExpandedRing = 64.dp
/**
 * Center-to-center spacing when collapsed; at half the collapsed ring, neighbouring rings overlap
 * by half their width.
 */
private val CollapsedStep = 14.dp

/** Center-to-center spacing between stories in the open (horizontal) state. */
private val ExpandedStep = 80.dp
/**
 * Height of the title row; collapsed rings are centered in it, and the expanded row starts 8dp
 * below it.
 */
private val TitleRowHeight = 56.dp
/**
 * Number of leading entries always shown at full size and opacity; later entries appear only
 * through the staggered reveal, and the collapsed inset counts at most this many.
 */
private const val PeekVisibleCount = 4

/**
 * Gradients for groups with unseen stories; ringFor indexes into this list modulo its size.
 */
private val RingGradients = listOf(
    listOf(blue800, brandGradientEnd),
    listOf(coverBlue, blue800),
    listOf(blue700, brandGradientEnd),
    listOf(Color(0xFF26C6DA), blue800),
)

/** Extra horizontal inset so title never overlaps the stacked peek row. */
fun collapsedStoriesTitleInset(itemCount: Int): Dp {
    // Clamps the count to 0..4. For example, 3 items give 28 + 14·2 + 8 = 64dp, and 10 items are
    // capped at four, giving 28 + 42 + 8 = 78dp.
    val n = itemCount.coerceAtLeast(0).coerceAtMost(PeekVisibleCount)
    // A zero or negative count reserves no space.
    if (n <= 0) return 0.dp
    return CollapsedRing + CollapsedStep * (n - 1) + 8.dp
}

/** Ease progress into a smoother [0,1] curve. */
private fun eased(t: Float): Float {
    // Smoothstep curve, flat at both ends: 0.25 maps to 0.0625 × 2.5 ≈ 0.156, and 0.5 stays 0.5.
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

/** Staggered reveal so each story pops in one after another. */
private fun stagger(progress: Float, index: Int, start: Float = 0.12f, span: Float = 0.08f, width: Float = 0.55f): Float {
    // Each index starts span later and needs width of progress to finish. With the values
    // MorphingStoriesStrip passes (0.28, 0.07, 0.5), the first staggered item runs from p 0.28 to
    // 0.78 and the next from 0.35 to 0.85. At p 0.5 the first is at local 0.44, eased to about
    // 0.41.
    val local = ((progress - (start + index * span)) / width).coerceIn(0f, 1f)
    return eased(local)
}

private fun ringFor(id: String): List<Color> {
    // Sums the character codes modulo the gradient count, so an id always gets the same gradient;
    // e.g. "ab" sums to 97 + 98 = 195, and 195 % 4 = 3 picks the last entry.
    val idx = (id.fold(0) { acc, c -> acc + c.code }).let { kotlin.math.abs(it) } % RingGradients.size
    return RingGradients[idx]
}

/**
 * Morphing stories header: collapsed peek row → expanded scrollable strip.
 * Stories pop up one by one during the transition.
 */
@Composable
fun MorphingStoriesStrip(
    groups: List<StoryAuthorGroup>,
    currentUser: User?,
    loading: Boolean,
    progress: Float,
    onCollapsedClick: () -> Unit,
    onCreateStory: () -> Unit,
    onOpenGroup: (StoryAuthorGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Progress is clamped so every interpolation below stays between its collapsed and expanded
    // values; p drives the thresholds, while its eased form morph drives sizes.
    val p = progress.coerceIn(0f, 1f)
    val morph = eased(p)
    val density = LocalDensity.current
    val outline = AppTheme.colors.outline

    // Order matters: the create entry, when present, takes index 0 and so one of the four peek
    // slots, followed by either placeholders or one entry per group in the given order.
    val items = buildList {
        if (currentUser != null) {
            add(
                StoryVisual(
                    id = "create",
                    photo = currentUser.profilePhoto,
                    label = "Ваша",
                    accessibility = "Добавить историю",
                    ring = null,
                    initials = "+",
                    showAdd = true,
                    count = null,
                    isLive = false,
                    onClick = onCreateStory,
                ),
            )
        }
        // Placeholders show only while loading with nothing loaded yet; once any group exists, the
        // real groups are shown even if loading is still true.
        if (loading && groups.isEmpty()) {
            repeat(5) { i ->
                add(
                    StoryVisual(
                        id = "skeleton-$i",
                        photo = null,
                        label = "…",
                        accessibility = "Загрузка",
                        ring = listOf(outline, outline),
                        initials = "",
                        showAdd = false,
                        count = null,
                        isLive = false,
                        onClick = {},
                    ),
                )
            }
        } else {
            groups.forEach { group ->
                val name = group.author.firstName.ifBlank { group.author.fullName }
                // The label falls back to the full name when the first name is blank, and the
                // photo falls back to the first story's preview when the author has none.
                add(
                    StoryVisual(
                        id = group.author.id,
                        photo = group.author.profilePhoto ?: group.stories.firstOrNull()?.media?.previewUrl,
                        label = name,
                        accessibility = when {
                            // Live outranks unseen, both here and in the ring choice below.
                            group.hasLive -> "Прямой эфир $name"
                            group.hasUnseen -> "История $name, есть новые"
                            else -> "История $name"
                        },
                        ring = if (group.hasLive) {
                            listOf(Color(0xFFFF3B30), Color(0xFFB71C1C))
                        } else if (group.hasUnseen) {
                            ringFor(group.author.id)
                        } else {
                            // Seen groups get a two-stop gradient of the outline colour, so ring
                            // is never null for a group; only the create entry has a null ring and
                            // gets StoryAvatar's plain border instead.
                            listOf(outline, outline)
                        },
                        initials = group.author.firstName.take(1).uppercase().ifBlank { "?" },
                        showAdd = false,
                        count = group.stories.size.takeIf { it > 1 },
                        isLive = group.hasLive,
                        onClick = { onOpenGroup(group) },
                    ),
                )
            }
        }
    }

    // With no user, no groups and no loading placeholders, nothing is composed at all.
    if (items.isEmpty()) return

    // At morph 0.5 these give a 46dp ring, a 47dp step, a 48dp item width and a top of 39dp,
    // halfway between 14dp and 64dp.
    val ringSize = lerp(CollapsedRing, ExpandedRing, morph)
    val step = lerp(CollapsedStep, ExpandedStep, morph)
    val itemWidth = lerp(CollapsedRing, 68.dp, morph)
    // Centers the 28dp ring in the 56dp title row: (56 − 28) / 2 = 14dp.
    val collapsedTop = (TitleRowHeight - CollapsedRing) / 2
    val expandedTop = TitleRowHeight + 8.dp
    val top = lerp(collapsedTop, expandedTop, morph)
    // Labels start fading in at p 0.45 and are fully opaque at 0.85; for example, p 0.65 gives
    // 0.5.
    val labelAlpha = ((p - 0.45f) / 0.4f).coerceIn(0f, 1f)
    // The strip grows below the title row in proportion to morph, so at 0 it is exactly the title
    // row's height.
    val totalHeight = TitleRowHeight + (FeedStoriesExpandedHeight.value * morph).dp

    // Below p 0.2 the strip is one button that calls onCollapsedClick, and the items take no taps.
    // From 0.2 on, each item has its own click and the strip has none, so a tap never triggers
    // both.
    val stripClickable = p < 0.2f

    // Collapsed, the strip is only as wide as the stacked peek, so the header's buttons beside it
    // take their own taps.
    Box(
        modifier = modifier
            .then(if (stripClickable) Modifier.wrapContentWidth(Alignment.Start).width(collapsedStoriesTitleInset(items.size) + 12.dp) else Modifier.fillMaxWidth())
            .height(totalHeight)
            .then(
                if (stripClickable) {
                    Modifier
                        .semantics(mergeDescendants = false) {
                            contentDescription = "Истории"
                            role = Role.Button
                        }
                        .clickable(onClick = onCollapsedClick)
                } else {
                    Modifier
                },
            ),
    ) {
        // Scrolling turns on only past p 0.55, when entries are near full size, so the collapsed
        // peek cannot be scrolled out of place.
        val scroll = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(totalHeight)
                .horizontalScroll(scroll, enabled = p > 0.55f)
                .padding(horizontal = 12.dp)
                // Items are placed by offset, which adds no width: the row's full width is what scrolls.
                .width(step * (items.size - 1) + itemWidth),
        ) {
            items.forEachIndexed { index, item ->
                val appear = when {
                    // The first four entries are always fully shown, unscaled and unshifted; they
                    // form the collapsed peek row.
                    index < PeekVisibleCount -> 1f
                    else -> stagger(p, index - PeekVisibleCount, start = 0.28f, span = 0.07f, width = 0.5f)
                }
                // Later entries that have not started to appear are not composed at all, so while
                // collapsed they carry no semantics or clicks.
                if (appear <= 0.01f && index >= PeekVisibleCount) return@forEachIndexed

                val x = step * index
                // Revealing entries drop in from up to 18 pixels above (converted to dp) and
                // settle as appear reaches 1.
                val floatY = if (index < PeekVisibleCount) 0.dp else {
                    with(density) { ((1f - appear) * -18f).toDp() }
                }
                // Scale grows from 0.72 to 1 together with alpha; appear 0.5 gives 0.86.
                val scale = if (index < PeekVisibleCount) 1f else 0.72f + 0.28f * appear

                Column(
                    modifier = Modifier
                        .offset(x = x, y = top + floatY)
                        .width(itemWidth)
                        .graphicsLayer {
                            alpha = appear
                            scaleX = scale
                            scaleY = scale
                        }
                        .then(
                            if (!stripClickable) {
                                Modifier
                                    .semantics(mergeDescendants = false) {
                                        contentDescription = item.accessibility
                                        role = Role.Button
                                    }
                                    .clickable(onClick = item.onClick)
                            } else {
                                Modifier
                            },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Badges wait for the morph: the add badge and LIVE tag appear after 0.35 and
                    // the story count after 0.5, so collapsed rings stay plain. A placeholder is
                    // recognised by its "skeleton" id prefix.
                    StoryAvatar(
                        photoUrl = item.photo,
                        ringColors = item.ring,
                        initials = item.initials,
                        showAddBadge = item.showAdd && morph > 0.35f,
                        count = item.count.takeIf { morph > 0.5f },
                        size = ringSize,
                        loadingSkeleton = item.id.startsWith("skeleton"),
                        morph = morph,
                        isLive = item.isLive && morph > 0.35f,
                    )
                    // The label is left out entirely while nearly invisible, rather than drawn at
                    // near-zero alpha.
                    if (labelAlpha > 0.01f) {
                        Text(
                            text = item.label,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .fillMaxWidth(),
                            style = MaterialTheme.typography.labelSmall,
                            color = AppTheme.colors.secondaryText.copy(alpha = labelAlpha),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StoryAvatar(
    photoUrl: String?,
    ringColors: List<Color>?,
    initials: String,
    showAddBadge: Boolean,
    count: Int?,
    size: Dp,
    loadingSkeleton: Boolean,
    morph: Float,
    isLive: Boolean = false,
) {
    // The outer Box takes the avatar's size, so the badges aligned inside it overlap the ring's
    // edge.
    Box(contentAlignment = Alignment.Center) {
        // Layers from outside in: the ring (shimmer, gradient or plain border), inset by the ring
        // thickness only when there is a gradient, then a card-coloured gap of 1–2dp, then the
        // surfaceVariant fill that holds the photo or initials.
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    when {
                        // Placeholders always get the shimmer, even though they also carry an
                        // outline ring list.
                        loadingSkeleton ->
                            Modifier.background(rememberShimmerBrush(), CircleShape)
                        ringColors != null ->
                            Modifier.background(Brush.linearGradient(ringColors), CircleShape)
                        else ->
                            Modifier.border(lerp(1.dp, 1.5.dp, morph), AppTheme.colors.outline, CircleShape)
                    },
                )
                .padding(if (ringColors != null) lerp(1.5.dp, 2.5.dp, morph) else 0.dp)
                .clip(CircleShape)
                .background(AppTheme.colors.card)
                .padding(lerp(1.dp, 2.dp, morph))
                .clip(CircleShape)
                .background(AppTheme.colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // Placeholders stay empty inside. Otherwise a non-blank photo wins, then initials, and
            // with neither the fill is left bare.
            if (!loadingSkeleton) {
                when {
                    !photoUrl.isNullOrBlank() -> AsyncImage(
                        model = photoUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    // The create entry without a photo shows its "+" here; groups show an
                    // uppercase first letter or "?".
                    initials.isNotEmpty() -> Text(
                        text = initials,
                        style = if (morph > 0.5f) {
                            MaterialTheme.typography.titleMedium
                        } else {
                            MaterialTheme.typography.labelSmall
                        },
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (isLive) {
            Text(
                text = "LIVE",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFFF3B30))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        if (showAddBadge) {
            // The badge grows from 14dp to 20dp and its icon from 10dp to 12dp, in step with the
            // ring.
            val badge = lerp(14.dp, 20.dp, morph)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(lerp(1.dp, 2.dp, morph))
                    .size(badge)
                    .clip(CircleShape)
                    .background(blue800)
                    .border(1.5.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(lerp(10.dp, 12.dp, morph)),
                    tint = Color.White,
                )
            }
        }
        // count is non-null only for groups with more than one story, and the caller withholds it
        // until morph passes 0.5.
        if (count != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(blue800)
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = count.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
