package ru.welberen.mobile.ui.tos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.TosDetail
import ru.welberen.mobile.data.TosDocumentItem
import ru.welberen.mobile.data.TosEventItem
import ru.welberen.mobile.data.TosNewsItem
import ru.welberen.mobile.data.TosVotingItem

// State readers and writers for the detail screen, plus the two loaders that fetch
// the detail and its tabs in the background.

private fun readDetail(state: MutableState<TosDetail?>): TosDetail? = state.value

private fun writeDetail(state: MutableState<TosDetail?>, detail: TosDetail?) {
    state.value = detail
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readError(state: MutableState<String?>): String? = state.value

private fun writeError(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun readTabIndex(state: MutableIntState): Int = state.intValue

internal fun writeTabIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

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

private fun readNewsMore(state: MutableState<Boolean>): Boolean = state.value

internal fun writeNewsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDocsMore(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDocsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVotesMore(state: MutableState<Boolean>): Boolean = state.value

internal fun writeVotesMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEventsMore(state: MutableState<Boolean>): Boolean = state.value

internal fun writeEventsMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTabLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeTabLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun loadDetail(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    slug: String?,
    detail: MutableState<TosDetail?>
) {
    // Loading is raised and any earlier error cleared before the coroutine starts, so the screen
    // switches to the loading state straight away.
    writeLoading(loading, true)
    writeError(error, null)
    scope.launch {
        // The fetch runs on the IO dispatcher; its result comes back to the scope's own context,
        // so the writes below happen there.
        val result = runCatching { withContext(Dispatchers.IO) { loadDetailBody(slug) } }
        result.onSuccess { writeDetail(detail, it) }
        // On failure the previous detail is kept; the fallback text is used only when the
        // exception has no message.
        result.exceptionOrNull()?.let {
            writeError(error, it.message ?: "Не удалось открыть ТОС")
        }
        // Reached on success and failure alike, so loading never stays raised after the attempt
        // finishes.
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
    // Returns before tabLoading is touched when no detail or no id is present yet. The id is read
    // once here, so a detail that changes later does not redirect a load already started.
    val tosId = readDetail(detail)?.id ?: return
    writeTabLoading(tabLoading, true)
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                loadTabBody(
                    tab, append, tosId,
                    newsPage, news, newsMore,
                    docsPage, docs, docsMore,
                    votesPage, votes, votesMore,
                    eventsPage, events, eventsMore
                )
            }
        }
        // Tab failures go to onStatus, not to the detail error state, so the lists keep whatever
        // they held before.
        result.exceptionOrNull()?.let { onStatus(it.message ?: "Ошибка загрузки") }
        // Cleared on both outcomes, the same way as the detail loader.
        writeTabLoading(tabLoading, false)
    }
}
