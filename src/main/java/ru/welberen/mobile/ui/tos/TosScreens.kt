/*
 * Shows a searchable, paged catalog of public ТОС entries and a detail screen for one entry, with
 * an overview tab and paged list tabs for news, documents, votings and events. The catalog keeps
 * its state in local Compose state and fetches pages through TosApi on the IO dispatcher. It
 * numbers each load so that an answer arriving after a newer request is dropped. The detail screen
 * remembers one list, page number and "more" flag per tab and hands these holders to loadDetail
 * and loadTab, which launch on the screen's scope and fill them in the background. A tab can load
 * only after the detail has arrived, because loadTab needs the detail's id.
 */
package ru.welberen.mobile.ui.tos

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import ru.welberen.mobile.R
import ru.welberen.mobile.data.TosApi
import ru.welberen.mobile.data.TosDetail
import ru.welberen.mobile.data.TosDocumentItem
import ru.welberen.mobile.data.TosEventItem
import ru.welberen.mobile.data.TosListItem
import ru.welberen.mobile.data.TosNewsItem
import ru.welberen.mobile.data.TosVotingItem
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.formatFullDate
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.portal.PortalTopBar
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.TextPrimary
import ru.welberen.mobile.ui.theme.TextSecondary
import ru.welberen.mobile.ui.theme.blue800

/**
 * The catalog screen. Typing debounces a reset load, the button at the end of the list appends the
 * next page, and tapping a card passes that item to onOpenTos.
 */
@Composable
fun TosCatalogScreen(onBack: () -> Unit, onOpenTos: (TosListItem) -> Unit, onStatus: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<TosListItem>>(emptyList()) }
    // The page number the server last returned. The next append asks for this plus one.
    var page by remember { mutableIntStateOf(1) }
    // Set from each successful answer. While page is below it, the list ends with the "load more"
    // row.
    var totalPages by remember { mutableIntStateOf(1) }
    var loading by remember { mutableStateOf(true) }
    // Kept apart from loading so that fetching the next page shows a small spinner at the list's
    // end instead of replacing the whole list.
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The pending debounce coroutine from the search field. Each keystroke cancels it before
    // starting a new one.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // The number of the latest load; an answer to an earlier one that arrives later is dropped.
    var latestLoad by remember { mutableIntStateOf(0) }

    // A reset reloads the first page, otherwise the next page is appended.
    fun load(reset: Boolean, queryOverride: String? = null) {
        // The counter is raised before the coroutine starts, so any call made later wins. Example:
        // load 2 is in flight when typing starts load 3; if load 2 answers last, 2 != 3 and its
        // result is dropped. The flags stay set until load 3 finishes.
        val loadId = ++latestLoad
        scope.launch {
            if (reset) { loading = true } else { loadingMore = true }
            error = null
            // An append asks for the page after the last one the server reported, so a page 3
            // answer leads to a request for page 4.
            val pageToLoad = if (reset) 1 else page + 1
            // An explicit query from the search debounce is used instead of the state value. The
            // text is trimmed, so surrounding spaces do not change the request.
            val q = (queryOverride ?: query).trim()
            // Any exception from the request is captured in the Result instead of escaping the
            // coroutine.
            val result = runCatching { withContext(Dispatchers.IO) { TosApi.tosList(pageToLoad, search = q) } }
            // The latest load alone fills the list and clears the flags.
            if (loadId != latestLoad) return@launch
            result
                .onSuccess { p ->
                    items = if (reset) p.items.distinctBy { it.id } else (items + p.items).distinctBy { it.id }
                    page = p.page
                    totalPages = p.totalPages
                    error = null
                }
                .onFailure {
                    // On failure the items already shown are kept. Only the message is stored and
                    // reported.
                    error = ApiError.format(it)
                    // error was set on the previous line, so the non-null assertion holds here.
                    onStatus(error!!)
                }
            // Both flags are cleared whichever kind of load this was, but only for the latest load
            // because of the early return above.
            loading = false
            loadingMore = false
        }
    }

    // Keyed on Unit, so the first page loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load(true) }

    GlassAmbientBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PortalTopBar("Публичные ТОС", onBack)
            OutlinedTextField(
                value = query,
                onValueChange = { q ->
                    query = q
                    searchJob?.cancel()
                    searchJob = scope.launch {
                        // A 400 ms debounce. Several keystrokes inside that window cancel each
                        // other and leave a single load. Cancelling searchJob stops only the wait,
                        // not a load already started, which is why load keeps its own counter.
                        delay(400)
                        // Reset also forces page 1 in load, so this only brings the "load more"
                        // check in line before the answer arrives.
                        page = 1
                        // The new text is passed in directly, so the load uses the value typed at
                        // that moment.
                        load(true, q.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Название, поставщик…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = glassFieldShape,
                colors = sheetOutlinedTextFieldColors(),
            )

            // The order of the branches matters. A running reset hides everything behind a
            // spinner. An error fills the screen only while there are no items; with items on
            // screen, a failure goes only to onStatus and the list stays.
            when {
                loading -> Center { CircularProgressIndicator(color = blue800) }
                error != null && items.isEmpty() -> {
                    Center {
                        Text(error!!, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = { load(true) },
                            colors = ButtonDefaults.buttonColors(containerColor = blue800),
                        ) { Text("Повторить") }
                    }
                }
                // Reached when a load succeeded with no items, or before any answer once loading
                // is false.
                items.isEmpty() -> Center {
                    Text("Документы не найдены.", color = TextPrimary, fontWeight = FontWeight.SemiBold)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys by id. The distinctBy in load keeps these keys unique across appended
                    // pages.
                    items(items, key = { it.id }) { item ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onOpenTos(item) },
                            colors = CardDefaults.cardColors(containerColor = AppTheme.colors.glassFill),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(15.dp),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Text(item.name, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    item.supplierName ?: "Независимый поставщик",
                                    color = TextSecondary,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                    // Example: page 2 of totalPages 5 shows the row; page 5 of 5 hides it.
                    if (page < totalPages) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                // While a next-page load runs, the spinner takes the button's
                                // place.
                                if (loadingMore) CircularProgressIndicator(color = blue800, strokeWidth = 2.dp)
                                else TextButton(onClick = { load(false) }) {
                                    Text("Загрузить ещё", color = TextSecondary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Loads the first page when reset, otherwise the next page, appending its items to the list.
private fun loadTosCatalog(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<TosListItem>>,
    totalPages: MutableIntState,
    onStatus: (String) -> Unit,
    reset: Boolean,
    search: String = query.value,
) {
    // Unlike load in the catalog screen, the flags and the page reset are written before
    // launching, so they change at once on the calling thread.
    if (reset) {
        loading.value = true
        error.value = null
        page.intValue = 1
    } else {
        loadingMore.value = true
    }
    // On reset the page was just set to 1, so targetPage is 1. Otherwise it is the stored page
    // plus one.
    val targetPage = if (reset) 1 else page.intValue + 1
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { TosApi.tosList(targetPage, search = search) } }
            .onSuccess { tosPage ->
                items.value = if (reset) tosPage.items else items.value + tosPage.items
                page.intValue = tosPage.page
                // The page count is kept at 1 or more, so a zero or negative count from the server
                // still counts as one page.
                totalPages.intValue = tosPage.totalPages.coerceAtLeast(1)
            }.onFailure { e ->
                if (reset) {
                    error.value = e.message ?: "Не удалось загрузить ТОС"
                } else {
                    onStatus(e.message ?: "Ошибка подгрузки")
                }
            }
        // Both flags are cleared after every answer.
        loading.value = false
        loadingMore.value = false
    }
}

/**
 * The detail screen for the entry named by slug. It shows a spinner, then an error with retry or
 * the tab row, and lazily fills each list tab the first time it is opened.
 */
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
    // The index into tabs, which follows the declaration order of TosTab.entries.
    val tabIndex = remember { mutableIntStateOf(0) }
    val tabs = TosTab.entries
    val news = remember { mutableStateOf(emptyList<TosNewsItem>()) }
    val documents = remember { mutableStateOf(emptyList<TosDocumentItem>()) }
    val voting = remember { mutableStateOf(emptyList<TosVotingItem>()) }
    val events = remember { mutableStateOf(emptyList<TosEventItem>()) }
    // Each page holder starts at 0 and is set to 1 by the first non-append load of its tab.
    val newsPage = remember { mutableIntStateOf(0) }
    val docsPage = remember { mutableIntStateOf(0) }
    val votesPage = remember { mutableIntStateOf(0) }
    val eventsPage = remember { mutableIntStateOf(0) }
    val newsMore = remember { mutableStateOf(false) }
    val docsMore = remember { mutableStateOf(false) }
    val votesMore = remember { mutableStateOf(false) }
    val eventsMore = remember { mutableStateOf(false) }
    // A single loading flag shared by all tabs. A load on one tab also marks the others as loading
    // while it runs.
    val tabLoading = remember { mutableStateOf(false) }

    // Restarts when slug changes, so a different entry is fetched.
    LaunchedEffect(slug) { loadDetail(scope, loading, error, slug, detail) }

    // Loads the first page of a list tab once it is opened while still empty.
    LaunchedEffect(detail.value?.id, tabIndex.intValue) {
        // The key includes the detail's id, so this block runs again once the detail arrives and
        // loads the tab already selected.
        val tab = tabs[tabIndex.intValue]
        if (detail.value == null) return@LaunchedEffect
        if (tab == TosTab.Overview) return@LaunchedEffect
        val needsLoad = when (tab) {
            TosTab.News -> news.value.isEmpty()
            TosTab.Documents -> documents.value.isEmpty()
            TosTab.Voting -> voting.value.isEmpty()
            TosTab.Events -> events.value.isEmpty()
            else -> false
        }
        // A tab whose first page came back empty still counts as needing a load, so it is
        // requested again each time it is reselected.
        if (needsLoad) {
            // append is false, so the tab's first page replaces its list.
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
            // The title falls back to a generic label until the detail is loaded.
            PortalTopBar(detail.value?.name ?: "ТОС", onBack)

            when {
                loading.value -> Center { CircularProgressIndicator(color = blue800) }
                // An error takes the screen only while no detail is present. A failed reload after
                // a success keeps showing the earlier detail.
                error.value != null && detail.value == null -> Center {
                    Text(error.value.orEmpty(), color = AppTheme.colors.accentRed, fontFamily = InterFamily)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls loadDetail again. It turns the spinner on before launching.
                    TextButton(onClick = { loadDetail(scope, loading, error, slug, detail) }) {
                        Text("Повторить", color = blue800, fontFamily = InterFamily)
                    }
                }
                detail.value != null -> {
                    // Checked non-null by this branch's condition.
                    val target = detail.value!!
                    ScrollableTabRow(
                        selectedTabIndex = tabIndex.intValue,
                        containerColor = Color.Transparent,
                        edgePadding = 12.dp,
                    ) {
                        tabs.forEachIndexed { i, tab ->
                            Tab(
                                selected = tabIndex.intValue == i, onClick = { tabIndex.intValue = i },
                                text = { Text(tab.title, fontFamily = InterFamily, color = TextPrimary) },
                            )
                        }
                    }
                    // Each list tab gets its list, its "more" flag and the shared loading flag.
                    // Its callback passes the tab's own TosTab and the append flag on to loadTab.
                    when (tabs[tabIndex.intValue]) {
                        TosTab.Overview -> OverviewTab(target)
                        TosTab.News -> NewsTab(news.value, newsMore.value, tabLoading.value) { more ->
                            loadTab(
                                scope, detail, tabLoading, newsPage, news, newsMore,
                                docsPage, documents, docsMore, votesPage, voting, votesMore,
                                eventsPage, events, eventsMore, onStatus, TosTab.News, more,
                            )
                        }
                        // The document's file path is opened as a URI with ACTION_VIEW. When no
                        // app can handle it, startActivity throws, runCatching catches it and a
                        // status message is shown.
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

// State readers and writers for the detail screen, plus the two loaders that fetch
// the detail and its tabs in the background.

private fun readDetail(state: MutableState<TosDetail?>): TosDetail? = state.value

private fun writeDetail(state: MutableState<TosDetail?>, detail: TosDetail?) {
    state.value = detail
}

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeError(state: MutableState<String?>, message: String?) {
    state.value = message
}

/**
 * The read and write helpers below only get or set the given holder. The loaders go through them
 * so that each field has a named setter.
 */
internal fun readNews(state: MutableState<List<TosNewsItem>>): List<TosNewsItem> = state.value

internal fun writeNews(state: MutableState<List<TosNewsItem>>, list: List<TosNewsItem>) {
    state.value = list
}

internal fun readDocs(state: MutableState<List<TosDocumentItem>>): List<TosDocumentItem> = state.value

internal fun writeDocs(state: MutableState<List<TosDocumentItem>>, list: List<TosDocumentItem>) {
    state.value = list
}

internal fun readVotes(state: MutableState<List<TosVotingItem>>): List<TosVotingItem> = state.value

internal fun writeVotes(state: MutableState<List<TosVotingItem>>, list: List<TosVotingItem>) {
    state.value = list
}

internal fun readEvents(state: MutableState<List<TosEventItem>>): List<TosEventItem> = state.value

internal fun writeEvents(state: MutableState<List<TosEventItem>>, list: List<TosEventItem>) {
    state.value = list
}

/**
 * Page holders store the page number last fetched for that tab; 0 means nothing has been fetched
 * yet.
 */
internal fun readNewsPage(state: MutableIntState): Int = state.intValue

internal fun writeNewsPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

internal fun readDocsPage(state: MutableIntState): Int = state.intValue

internal fun writeDocsPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

internal fun readVotesPage(state: MutableIntState): Int = state.intValue

internal fun writeVotesPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

internal fun readEventsPage(state: MutableIntState): Int = state.intValue

internal fun writeEventsPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

internal fun writeNewsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeDocsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeVotesMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeEventsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeTabLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes the loading flag and clears the error synchronously, so the spinner appears before the
 * request starts. The launched coroutine then stores the result or the error message.
 */
internal fun loadDetail(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    slug: String?,
    detail: MutableState<TosDetail?>
) {
    writeLoading(loading, true)
    writeError(error, null)
    scope.launch {
        // The request runs on IO. A thrown exception becomes a failed Result instead of cancelling
        // the scope.
        val result = runCatching { withContext(Dispatchers.IO) { loadDetailBody(slug) } }
        // Only success writes the detail, so a failure leaves any earlier detail in place.
        result.onSuccess { writeDetail(detail, it) }
        result.exceptionOrNull()?.let {
            // Errors with no message get a fixed fallback text.
            writeError(error, it.message ?: "Не удалось открыть ТОС")
        }
        // Cleared after success and failure alike.
        writeLoading(loading, false)
    }
}

// Does nothing until the detail with an id has been loaded; failures go to onStatus.
private fun loadTab(
    scope: CoroutineScope,
    detail: MutableState<TosDetail?>,
    tabLoading: MutableState<Boolean>,
    newsPage: MutableIntState,
    news: MutableState<List<TosNewsItem>>,
    newsMore: MutableState<Boolean>,
    docsPage: MutableIntState,
    docs: MutableState<List<TosDocumentItem>>,
    docsMore: MutableState<Boolean>,
    votesPage: MutableIntState,
    votes: MutableState<List<TosVotingItem>>,
    votesMore: MutableState<Boolean>,
    eventsPage: MutableIntState,
    events: MutableState<List<TosEventItem>>,
    eventsMore: MutableState<Boolean>,
    onStatus: (String) -> Unit,
    tab: TosTab,
    append: Boolean
) {
    // Without a loaded detail id, the call returns before setting tabLoading, so no spinner is
    // left on.
    val tosId = readDetail(detail)?.id ?: return
    // Set before launching, so the tab shows its spinner at once if its list is empty.
    writeTabLoading(tabLoading, true)
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // loadTabBody writes the tab's list, page and flag itself, from within the IO
                // context.
                loadTabBody(
                    tab, append, tosId,
                    newsPage, news, newsMore,
                    docsPage, docs, docsMore,
                    votesPage, votes, votesMore,
                    eventsPage, events, eventsMore
                )
            }
        }
        // A failure leaves the tab's list and page unchanged, because loadTabBody writes only
        // after its request has returned.
        result.exceptionOrNull()?.let { onStatus(it.message ?: "Ошибка загрузки") }
        writeTabLoading(tabLoading, false)
    }
}

@Composable
private fun OverviewTab(d: TosDetail) {
    // Every row goes through TosInfoRow, so missing or blank values are left out and the card
    // holds only known fields.
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Surface(border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The type label falls back from managementTypeName to managementType to form,
                    // and is shown in upper case.
                    TosInfoRow("Тип", (d.managementTypeName ?: d.managementType ?: d.form)?.uppercase())
                    TosInfoRow("Форма", d.form)
                    TosInfoRow("Статус", d.status)
                    TosInfoRow("Собственник", d.owner)
                    // Keeps the first ten characters of the creation timestamp string.
                    TosInfoRow("Создан", d.createdAt?.take(10))
                    // A count of zero or less becomes null, so the row is hidden instead of
                    // showing 0.
                    TosInfoRow("Комнаты", if (d.roomsCount > 0) d.roomsCount.toString() else null)
                    TosInfoRow("Участники", if (d.participantsCount > 0) d.participantsCount.toString() else null)
                    TosInfoRow("Задолженность", if (d.debtorsCount > 0) d.debtorsCount.toString() else null)
                    // One decimal with Locale.US, so the separator is a dot; 12.34 shows as
                    // "12.3%".
                    TosInfoRow("Активность участников", d.participantActivity?.let { "${"%.1f".format(Locale.US, it)}%" })
                    TosInfoRow("ИНН", d.inn)
                    TosInfoRow("ОГРН", d.ogrn)
                }
            }
        }
    }
}

@Composable
private fun NewsTab(items: List<TosNewsItem>, hasMore: Boolean, loading: Boolean, load: (Boolean) -> Unit) {
    // The spinner appears only while loading with no items yet. During an append the list stays on
    // screen. The "more" row calls load(true), which appends.
    PagedListScaffold("Новостей пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        items(items.size, key = { items[it].id }) { NewsItemRow(items[it]) }
    }
}

@Composable
private fun DocsTab(items: List<TosDocumentItem>, hasMore: Boolean, loading: Boolean, onOpen: (String) -> Unit, load: (Boolean) -> Unit) {
    PagedListScaffold("Документов пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        items(items.size, key = { items[it].id }) { DocumentItemRow(items[it], onOpen) }
    }
}

@Composable
private fun VotesTab(items: List<TosVotingItem>, hasMore: Boolean, loading: Boolean, load: (Boolean) -> Unit) {
    PagedListScaffold("Голосований пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        items(items.size, key = { items[it].id }) { VotingItemRow(items[it]) }
    }
}

@Composable
private fun EventsTab(
    items: List<TosEventItem>,
    hasMore: Boolean,
    loading: Boolean,
    load: (Boolean) -> Unit
) {
    PagedListScaffold("Событий пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        // Keys by item id. The appended pages in loadTabBody are not deduplicated, so the server's
        // pages must not repeat ids.
        items(items.size, key = { items[it].id }) { index ->
            val item = items[index]
            Card {
                // Known types get a fixed badge and title; any other type shows its raw string
                // with a generic title.
                val (badge, title) = eventLabel(item.eventType)
                Text(badge, fontWeight = FontWeight.Bold, color = AppTheme.colors.primary)
                Text(title, fontWeight = FontWeight.Medium)
                // Each optional field adds its line only when present.
                item.durationSec?.let {
                    Text("Длительность: ${durationLabel(it)}", color = AppTheme.colors.secondaryText)
                }
                item.callId?.let {
                    CopyableValue("Звонок", it, monospace = true)
                }
                // The label is shown as it stands.
                item.fragmentCount?.let { Text("Fragments: $it", color = AppTheme.colors.secondaryText) }
                item.targetFragmentCount?.let {
                    Text("Целевых тел установлено: $it", color = AppTheme.colors.secondaryText)
                }
                // An empty list is skipped like a missing one.
                item.targetFragmentSeqs?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        "Целевые Frag: ${it.joinToString(", ")}",
                        fontFamily = FontFamily.Monospace,
                        color = AppTheme.colors.secondaryText
                    )
                }
                item.revealedCount?.let { Text("Открыто: $it", color = AppTheme.colors.secondaryText) }
                item.callEnded?.let {
                    Text("Звонок завершён: ${if (it) "да" else "нет"}", color = AppTheme.colors.secondaryText)
                }
                // proofKeys maps event types to a key. Only the entry for this event's own type is
                // shown, and nothing is shown when it has none.
                item.proofKeys?.let {
                    val keys = it[item.eventType]
                    if (keys != null) CopyableValue("Proof key", keys)
                }
                item.acceptedTargetFragmentCount?.let {
                    Text("Принято целевых тел: $it", color = AppTheme.colors.secondaryText)
                }
                item.note?.let { Text("Примечание: $it") }
                item.finalizedBy?.let { CopyableValue("Финализировал", it) }
                // deviceId is shown on every event, whether or not the optional fields are
                // present.
                CopyableValue("Device", item.deviceId)
                // The footer shows the full date, the device counter or a dash when it is null,
                // and a short prefix of the hash.
                FooterRow(formatFullDate(item.occurredAt), "#${item.deviceCounter ?: "—"}", item.sha256)
            }
        }
    }
}

/**
 * Shared layout of the list tabs. Given the state flags, it shows a spinner, the empty text or the
 * list with an optional "load more" row.
 */
@Composable
private fun PagedListScaffold(
    emptyText: String,
    itemsEmpty: Boolean,
    loading: Boolean,
    hasMore: Boolean,
    onMore: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    // loading comes first. Callers pass loading && itemsEmpty, so an append in progress never
    // hides the list.
    when {
        loading -> Center { CircularProgressIndicator(color = AppTheme.colors.primary) }
        itemsEmpty -> Center { Text(emptyText, color = AppTheme.colors.secondaryText) }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            content()
            // The "more" row is added after the items only while the last answer reported more
            // pages.
            if (hasMore) item { LoadMoreItem(onMore) }
        }
    }
}

/**
 * Fills the space it is given and centres its children on both axes.
 */
@Composable
private fun Center(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}

/** Turns a failed request into the text the catalog shows. */
private object ApiError {
    /**
     * The exception's message when it has one, otherwise a fixed fallback text.
     */
    fun format(e: Throwable): String = e.message ?: "Не удалось загрузить ТОС"
}

/** The detail's type face (res/font/inter.ttf). */
private val InterFamily = FontFamily(Font(R.font.inter))

/**
 * A null slug is sent as an empty string.
 */
private fun loadDetailBody(slug: String?): TosDetail = TosApi.tosBySlug(slug.orEmpty())

// Runs on IO: fetches the first page of [tab] (or the next one when [append]) and replaces (or
// extends) that tab's list, page and "more" flag.
private fun loadTabBody(
    tab: TosTab,
    append: Boolean,
    tosId: String,
    newsPage: MutableIntState,
    news: MutableState<List<TosNewsItem>>,
    newsMore: MutableState<Boolean>,
    docsPage: MutableIntState,
    docs: MutableState<List<TosDocumentItem>>,
    docsMore: MutableState<Boolean>,
    votesPage: MutableIntState,
    votes: MutableState<List<TosVotingItem>>,
    votesMore: MutableState<Boolean>,
    eventsPage: MutableIntState,
    events: MutableState<List<TosEventItem>>,
    eventsMore: MutableState<Boolean>
) {
    // The overview needs no fetch, because its data comes with the detail.
    when (tab) {
        TosTab.Overview -> Unit
        TosTab.News -> {
            // Example: with pages 1 and 2 loaded, newsPage is 2, so an append requests page 3 and
            // adds its items to the list; a non-append requests page 1 and replaces the list.
            val page = if (append) readNewsPage(newsPage) + 1 else 1
            // The request comes before any write. If it throws, the state holders keep their old
            // values.
            val result = TosApi.publicNews(tosId, page)
            writeNews(news, if (append) readNews(news) + result.items else result.items)
            writeNewsPage(newsPage, page)
            // The server's hasMore alone decides whether the tab shows its "more" row.
            writeNewsMore(newsMore, result.hasMore)
        }
        TosTab.Documents -> {
            // Same page arithmetic as the news branch, using the documents holders.
            val page = if (append) readDocsPage(docsPage) + 1 else 1
            val result = TosApi.publicDocuments(tosId, page)
            writeDocs(docs, if (append) readDocs(docs) + result.items else result.items)
            writeDocsPage(docsPage, page)
            writeDocsMore(docsMore, result.hasMore)
        }
        TosTab.Voting -> {
            // Same page arithmetic as the news branch, using the voting holders.
            val page = if (append) readVotesPage(votesPage) + 1 else 1
            val result = TosApi.publicVotings(tosId, page)
            writeVotes(votes, if (append) readVotes(votes) + result.items else result.items)
            writeVotesPage(votesPage, page)
            writeVotesMore(votesMore, result.hasMore)
        }
        TosTab.Events -> {
            // Same page arithmetic as the news branch, using the events holders.
            val page = if (append) readEventsPage(eventsPage) + 1 else 1
            val result = TosApi.publicEvents(tosId, page)
            writeEvents(events, if (append) readEvents(events) + result.items else result.items)
            writeEventsPage(eventsPage, page)
            writeEventsMore(eventsMore, result.hasMore)
        }
    }
}

/** One line of the overview: label and value; a missing value leaves the row out. */
@Composable
private fun TosInfoRow(label: String, value: String?) {
    // Blank values are hidden as well as null, so an empty string adds no row.
    if (value.isNullOrBlank()) return
    // SpaceBetween pushes the label to the left edge and the value to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = AppTheme.colors.secondaryText)
        Text(value, color = AppTheme.colors.onSurface, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun NewsItemRow(item: TosNewsItem) {
    Card {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            // The lead line appears only when the news item has one.
            item.lead?.let { Text(it, color = AppTheme.colors.secondaryText) }
            Text(formatFullDate(item.publishDate), color = AppTheme.colors.mutedText, fontSize = 12.sp)
        }
    }
}

/** A document: tapping it opens its file when it has one. */
@Composable
private fun DocumentItemRow(item: TosDocumentItem, onOpen: (String) -> Unit) {
    // Without a file path the card is not clickable. With one, the path goes to onOpen, which
    // opens it as a URI.
    Card(Modifier.fillMaxWidth().clickable(enabled = item.filePath != null) { item.filePath?.let(onOpen) }) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            item.description?.let { Text(it, color = AppTheme.colors.secondaryText) }
            item.fileName?.let { Text(it, color = AppTheme.colors.mutedText, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun VotingItemRow(item: TosVotingItem) {
    Card {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            item.status?.let { Text(it, color = AppTheme.colors.secondaryText) }
            // One line per option. The percentage is rounded to a whole number with Locale.US, so
            // 66.7 shows as "67%".
            item.options.forEach { option ->
                Text("${option.title}: ${option.votes} (${"%.0f".format(Locale.US, option.percentage)}%)")
            }
        }
    }
}

@Composable
private fun LoadMoreItem(onMore: () -> Unit) {
    // Centres a single button across the list width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(onClick = onMore) { Text("Загрузить ещё", color = TextSecondary) }
    }
}

/** Badge and title of an event type; an unknown type shows as it is. */
private fun eventLabel(type: String): Pair<String, String> = when (type) {
    "MEETING" -> "Собрание" to "Собрание жителей"
    "SUBBOTNIK" -> "Субботник" to "Благоустройство территории"
    else -> type to "Событие ТОС"
}

/** 5400 seconds read "1 ч 30 мин". */
private fun durationLabel(sec: Int): String =
    if (sec >= 3600) "${sec / 3600} ч ${sec % 3600 / 60} мин" else "${sec / 60} мин"

/** A labelled value that a tap copies to the clipboard. */
@Composable
private fun CopyableValue(label: String, value: String, monospace: Boolean = false) {
    // The clipboard gets the bare value, without the label shown in the text.
    val clipboard = LocalClipboardManager.current
    Text(
        "$label: $value",
        modifier = Modifier.clickable { clipboard.setText(AnnotatedString(value)) },
        fontFamily = if (monospace) FontFamily.Monospace else null,
        color = AppTheme.colors.secondaryText,
    )
}

@Composable
private fun FooterRow(time: String, counter: String, sha: String?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(time, color = AppTheme.colors.mutedText, fontSize = 12.sp)
        Text(counter, color = AppTheme.colors.mutedText, fontSize = 12.sp)
        // Only the first twelve characters of the hash are shown. A null hash leaves the footer
        // with the date and counter only.
        sha?.let { Text(it.take(12), color = AppTheme.colors.mutedText, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    }
}
