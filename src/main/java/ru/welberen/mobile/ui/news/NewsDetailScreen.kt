/*
 * Shows one news item fetched by id, with a loading state, an error state with retry, and a
 * scrollable article once an item is present. A local reload function fetches on the IO dispatcher
 * and writes the item, error and loading flags, which the composable reads to pick what to draw. A
 * keyed effect starts the first load, and a rightward swipe past a threshold calls onBack. Sharing
 * sends the title and an optional slug-based link through a system chooser.
 */
package ru.welberen.mobile.ui.news

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.HtmlText
import ru.welberen.mobile.ui.components.stripHtml
import ru.welberen.mobile.ui.theme.AppDimens
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

@Composable
fun NewsDetailScreen(newsId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states are written only by reload and the keyed effect below; the when block
    // reads them to choose what to draw.
    var item by remember { mutableStateOf<NewsItem?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val c = AppTheme.colors

    // Loading is set back to false after both success and failure. A failure keeps any item
    // already loaded, so a failed retry leaves the article on screen.
    fun reload() {
        loading = true
        scope.launch {
            // runCatching turns any thrown exception from the call into the failure branch, so the
            // coroutine does not crash the scope.
            runCatching { withContext(Dispatchers.IO) { Api.getNewsById(newsId) } }
                .onSuccess {
                    item = it
                    error = null
                }
                .onFailure { error = it.message }
            loading = false
        }
    }

    // Keyed on newsId, so a new id reloads. The previous item is cleared first, so it is not shown
    // as the new one, and a failed load shows its error.
    LaunchedEffect(newsId) {
        item = null
        reload()
    }
    // Holds the accumulated rightward drag distance in pixels for one gesture. It is reset at each
    // drag end.
    var dragX by remember { mutableFloatStateOf(0f) }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.card)
            .pointerInput(Unit) {
                // Swipe right past the threshold to go back
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (dragX > 120f) onBack()
                        dragX = 0f
                    },
                    onHorizontalDrag = { _, delta ->
                        dragX = (dragX + delta).coerceAtLeast(0f)
                    },
                )
            },
    ) {
        // onShare stays null until an item exists. Once the item is set, the lambda captures that
        // item.
        GlassScreenHeader(
            title = "Новость",
            onBack = onBack,
            onShare = item?.let { n -> { shareNews(context, n) } },
        )

        // The state is copied to a local value so the null checks below smart-cast it for the rest
        // of this pass.
        val n = item
        // Branch order matters. The spinner and the error appear only while no item exists, so a
        // retry with an item present keeps showing the article.
        when {
            loading && n == null -> AppLoadingState()
            // The onRetry reference points at the local reload function, so a retry reuses the
            // same newsId and scope.
            error != null && n == null -> AppErrorState(
                message = error,
                onRetry = ::reload,
            )
            n != null -> {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The image block and its fixed 240dp height appear only when there is an
                    // image URL.
                    if (n.imageUrl != null) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(240.dp)
                                .background(c.surfaceVariant),
                        ) {
                            // While the image is loading or missing, the surfaceVariant background
                            // of the box shows through.
                            AsyncImage(
                                model = n.imageUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // This overlay is transparent down to 70% of the height, then fades to
                            // the card colour at the bottom edge. The image blends into the page
                            // background, which is also c.card.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(
                                        Brush.verticalGradient(
                                            0.7f to Color.Transparent,
                                            1f to c.card,
                                        ),
                                    ),
                            )
                        }
                    }
                    // The top gap is 4dp under an image because the gradient already separates the
                    // image from the text. Without an image it is 16dp.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .padding(
                                top = if (n.imageUrl != null) 4.dp else 16.dp,
                                bottom = 28.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text(
                            text = n.title,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 30.sp,
                            color = c.onSurface,
                        )
                        NewsMetaLine(
                            publishDate = n.publishDate,
                            authorName = n.authorName,
                            false,
                        )

                        // The lead is stripped of HTML and shown as plain text. A lead that is
                        // blank after stripping is dropped entirely.
                        val lead = stripHtml(n.lead)
                        if (lead.isNotBlank()) {
                            Text(
                                text = lead,
                                style = MaterialTheme.typography.titleMedium,
                                color = c.onSurface.copy(alpha = 0.88f),
                                fontWeight = FontWeight.Medium,
                                lineHeight = 26.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(AppDimens.radiusMd))
                                    .background(
                                        if (c.isDark) blue800.copy(alpha = 0.12f) else blue800.copy(alpha = 0.06f),
                                    )
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                            )
                        }

                        val body = n.body
                        // The divider and the body render only for a non-blank body. With the
                        // column's 14dp spacing, the two 2dp spacers put 16dp on each side of the
                        // 1dp line.
                        if (!body.isNullOrBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(c.divider),
                            )
                            Spacer(Modifier.height(2.dp))
                            HtmlText(
                                html = body,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a plain-text share and always shows the system chooser, so the user picks the target app.
 */
private fun shareNews(context: Context, n: NewsItem) {
    // A null or blank slug gives no link, so only the title is shared.
    val url = n.slug?.takeIf { it.isNotBlank() }?.let { "https://portal.example/news/$it" }
    // For a title "A" and slug "b", the text is "A", a blank line, then the link ending in
    // "/news/b".
    val text = buildString {
        append(n.title)
        if (!url.isNullOrBlank()) {
            append("\n\n")
            append(url)
        }
    }
    // This returns only when the title is blank and there is no link, so nothing empty is sent.
    if (text.isBlank()) return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        // The title is also set as the subject for targets that use one, such as mail apps.
        putExtra(Intent.EXTRA_SUBJECT, n.title)
    }
    context.startActivity(Intent.createChooser(intent, "Поделиться новостью"))
}
