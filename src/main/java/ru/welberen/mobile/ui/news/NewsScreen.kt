/*
 * Lists public news with pull-to-refresh and a banner for a newly arrived item, and provides a
 * date-and-author line that is also public. NewsScreen reloads from Api.getNews each time
 * refreshTick changes. The pull gesture and the header button only call onRefresh. The refreshing
 * flag is cleared only by the load effect, so the indicator stays until refreshTick changes. The
 * banner opens the listed item that has its exact title, and NewsCard and NewsMetaLine render each
 * item.
 */
package ru.welberen.mobile.ui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.formatFullDate
import ru.welberen.mobile.ui.components.stripHtml
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Раздел «Новости»: публичные новости портала. Каждое изменение [refreshTick] (новость из realtime,
 * потягивание списка) перечитывает список; баннер [bannerTitle] показывает новую новость и открывает её.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsScreen(
    refreshTick: Int,
    onRefresh: () -> Unit,
    bannerTitle: String?,
    onBannerOpened: () -> Unit,
    onOpenNews: (String) -> Unit,
) {
    // Kept through failed reloads, so a later failure leaves the old items visible and shows no
    // error.
    var items by remember { mutableStateOf<List<NewsItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Set only by the pull gesture and cleared only when a load finishes.
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The first load shows the spinner; later ticks reload under the list already shown.
    LaunchedEffect(refreshTick) {
        // Fetched on the IO dispatcher; any exception becomes error with its message, which may be
        // null.
        runCatching { withContext(Dispatchers.IO) { Api.getNews() } }
            .onSuccess {
                items = it
                error = null
            }
            .onFailure { error = it.message }
        // Both flags are cleared after success or failure alike.
        loading = false
        refreshing = false
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            GlassScreenHeader("Новости", onRefresh = onRefresh)
            if (bannerTitle != null) {
                // The banner knows only the title, so it opens the listed item of that title.
                NewsBanner(bannerTitle) {
                    // The banner is reported as opened first. If no listed item has exactly that
                    // title, no item is opened.
                    onBannerOpened()
                    items.firstOrNull { it.title == bannerTitle }?.let { onOpenNews(it.id) }
                }
            }
            when {
                // loading is true only before the first load finishes, and while it is true
                // nothing else is shown.
                loading -> AppLoadingState()
                // Retry goes through onRefresh, the same path as the header button.
                error != null && items.isEmpty() -> AppErrorState(error, onRetry = onRefresh)
                // Shown when a load succeeded but returned no items.
                items.isEmpty() -> AppEmptyState("Новостей пока нет", null, Icons.Filled.Newspaper)
                else -> PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        refreshing = true
                        onRefresh()
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = GlassNavContentInset),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Items are keyed by id, and a card click opens its item by id.
                        items(items, key = { it.id }) { n -> NewsCard(n) { onOpenNews(n.id) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun NewsBanner(title: String, onOpen: () -> Unit) {
    // The outer padding comes before the background, so the blue fill is inset from the screen
    // edges; the inner padding spaces the text inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(blue800, MaterialTheme.shapes.medium)
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Новая новость:", color = Color.White, fontWeight = FontWeight.SemiBold)
        // The title is limited to one line and ends with an ellipsis when it is too long.
        Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun NewsCard(n: NewsItem, onClick: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(n.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = AppTheme.colors.onSurface)
            NewsMetaLine(n.publishDate, n.authorName, compact = true)
            // HTML is stripped before the blank check, so a lead that is only markup shows
            // nothing.
            val lead = stripHtml(n.lead)
            if (lead.isNotBlank()) {
                // The lead shows at most three lines.
                Text(lead, style = MaterialTheme.typography.bodyMedium, color = AppTheme.colors.secondaryText, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Дата публикации и автор через «·»; пустые части пропускаются. */
@Composable
fun NewsMetaLine(publishDate: String?, authorName: String?, compact: Boolean) {
    // Blank parts are dropped before joining: a date and an author give "date · author", a date
    // alone gives just the date, and a null author becomes empty and is dropped.
    val meta = listOf(formatFullDate(publishDate), authorName.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
    // Nothing is rendered when both parts are blank.
    if (meta.isBlank()) return
    // compact selects the smaller label style, which the cards use.
    Text(
        meta,
        style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium,
        color = AppTheme.colors.secondaryText,
    )
}
