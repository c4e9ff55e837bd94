package ru.welberen.mobile.ui.tos

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.TosDetail
import ru.welberen.mobile.data.TosDocumentItem
import ru.welberen.mobile.data.TosEventItem
import ru.welberen.mobile.data.TosNewsItem
import ru.welberen.mobile.data.TosVotingItem
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.portal.PortalTopBar

@Composable
fun TosDetailScreen(
    slug: String,
    onBack: () -> Unit,
    onStatus: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<TosDetail?>(null) }
    val tabIndex = remember { mutableIntStateOf(0) }
    // Tab positions follow the order of TosTab.entries, so tabIndex 0 opens the first entry.
    val tabs = TosTab.entries
    val news = remember { mutableStateOf(emptyList<TosNewsItem>()) }
    val documents = remember { mutableStateOf(emptyList<TosDocumentItem>()) }
    val voting = remember { mutableStateOf(emptyList<TosVotingItem>()) }
    val events = remember { mutableStateOf(emptyList<TosEventItem>()) }
    val newsPage = remember { mutableIntStateOf(0) }
    val docsPage = remember { mutableIntStateOf(0) }
    val votesPage = remember { mutableIntStateOf(0) }
    val eventsPage = remember { mutableIntStateOf(0) }
    val newsMore = remember { mutableStateOf(false) }
    val docsMore = remember { mutableStateOf(false) }
    val votesMore = remember { mutableStateOf(false) }
    val eventsMore = remember { mutableStateOf(false) }
    // One loading flag is shared by all list tabs, so any tab's load marks every tab as busy.
    val tabLoading = remember { mutableStateOf(false) }

    // Keyed on slug, so the detail is fetched again whenever the screen is reused for another
    // slug.
    LaunchedEffect(slug) { loadDetail(scope, loading, error, slug, detail) }

    // Loads the first page of a list tab once it is opened while still empty.
    LaunchedEffect(detail.value?.id, tabIndex.intValue) {
        val tab = tabs[tabIndex.intValue]
        // Until the detail exists there is nothing to load tabs for, so the effect exits and waits
        // for the id key to change.
        if (detail.value == null) return@LaunchedEffect
        if (tab == TosTab.Overview) return@LaunchedEffect
        val needsLoad = when (tab) {
            TosTab.News -> news.value.isEmpty()
            TosTab.Documents -> documents.value.isEmpty()
            TosTab.Voting -> voting.value.isEmpty()
            TosTab.Events -> events.value.isEmpty()
            else -> false
        }
        // The first load passes false as the last argument; the tabs' own callbacks pass the flag
        // they receive.
        if (needsLoad) {
            loadTab(
                scope, detail, tabLoading,
                newsPage, news, newsMore,
                docsPage, documents, docsMore,
                votesPage, voting, votesMore,
                eventsPage, events, eventsMore,
                onStatus, tab, false,
            )
        }
    }

    GlassAmbientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // Shows the fallback title until the detail name is available.
            PortalTopBar(detail.value?.name ?: "ТОС", onBack)

            when {
                // The loading check comes first, so a retry hides the old error while the request
                // runs.
                loading.value -> Center { CircularProgressIndicator(color = Gold) }
                // An error screen with a retry button appears only when no detail has loaded yet.
                // If an earlier load succeeded, the error is ignored and the content stays
                // visible.
                error.value != null && detail.value == null -> Center {
                    Text(error.value.orEmpty(), color = renewTC.current.errorRed, fontFamily = InterFamily)
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = { loadDetail(scope, loading, error, slug, detail) }) {
                        Text("Повторить", color = Gold, fontFamily = InterFamily)
                    }
                }
                detail.value != null -> {
                    // The branch condition has already checked that the detail is non-null.
                    val target = detail.value!!
                    ScrollableTabRow(
                        selectedTabIndex = tabIndex.intValue,
                        containerColor = Color.Transparent,
                        edgePadding = 12.dp,
                    ) {
                        tabs.forEachIndexed { i, tab ->
                            Tab(
                                selected = tabIndex.intValue == i, onClick = { tabIndex.intValue = i },
                                text = { Text(tab.title, fontFamily = InterFamily, color = InkPrimary) },
                            )
                        }
                    }
                    when (tabs[tabIndex.intValue]) {
                        TosTab.Overview -> OverviewTab(target)
                        TosTab.News -> NewsTab(news.value, newsMore.value, tabLoading.value) { more ->
                            loadTab(
                                scope, detail, tabLoading, newsPage, news, newsMore,
                                docsPage, documents, docsMore, votesPage, voting, votesMore,
                                eventsPage, events, eventsMore, onStatus, TosTab.News, more,
                            )
                        }
                        // runCatching covers the case where no app can handle the URL: the failure
                        // becomes a status message instead of a crash.
                        TosTab.Documents -> DocsTab(documents.value, docsMore.value, tabLoading.value, onOpen = { url ->
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                .onFailure { onStatus("Не удалось открыть файл") }
                        }) { more ->
                            loadTab(
                                scope, detail, tabLoading, newsPage, news, newsMore,
                                docsPage, documents, docsMore, votesPage, voting, votesMore,
                                eventsPage, events, eventsMore, onStatus, TosTab.Documents, more,
                            )
                        }
                        TosTab.Voting -> VotesTab(voting.value, votesMore.value, tabLoading.value) { more ->
                            loadTab(
                                scope, detail, tabLoading, newsPage, news, newsMore,
                                docsPage, documents, docsMore, votesPage, voting, votesMore,
                                eventsPage, events, eventsMore, onStatus, TosTab.Voting, more,
                            )
                        }
                        TosTab.Events -> EventsTab(events.value, eventsMore.value, tabLoading.value) { more ->
                            loadTab(
                                scope, detail, tabLoading, newsPage, news, newsMore,
                                docsPage, documents, docsMore, votesPage, voting, votesMore,
                                eventsPage, events, eventsMore, onStatus, TosTab.Events, more,
                            )
                        }
                    }
                }
            }
        }
    }
}
