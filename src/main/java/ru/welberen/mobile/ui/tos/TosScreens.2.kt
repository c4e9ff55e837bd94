package ru.welberen.mobile.ui.tos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.TosListItem

private fun readQuery(state: MutableState<String>): String = state.value

private fun writeQuery(
    state: MutableState<String>,
    s: String,
) {
    state.value = s
}

private fun readItems(state: MutableState<List<TosListItem>>): List<TosListItem> = state.value

private fun writeItems(
    state: MutableState<List<TosListItem>>,
    list: List<TosListItem>,
) {
    state.value = list
}

private fun readPage(state: MutableIntState): Int = state.intValue

private fun writePage(
    state: MutableIntState,
    i: Int,
) {
    state.intValue = i
}

private fun readTotalPages(state: MutableIntState): Int = state.intValue

private fun writeTotalPages(
    state: MutableIntState,
    i: Int,
) {
    state.intValue = i
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingMore(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

fun readError(state: MutableState<String?>): String? = state.value

private fun writeError(
    state: MutableState<String?>,
    s: String?,
) {
    state.value = s
}

private fun readSearchJob(state: MutableState<Job?>): Job? = state.value

private fun writeSearchJob(
    state: MutableState<Job?>,
    job: Job?,
) {
    state.value = job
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
    if (reset) {
        loading.value = true
        error.value = null
        page.intValue = 1
    } else {
        loadingMore.value = true
    }
    // On reset this is 1; otherwise it is the next page, e.g. page 3 requests page 4.
    val targetPage = if (reset) 1 else page.intValue + 1
    scope.launch {
        // search is read from query when the call is made, so later edits to the query do not
        // change a request already in flight.
        runCatching { withContext(Dispatchers.IO) { fetchTosPage(targetPage, search) } }
            .onSuccess { tosPage ->
                items.value = if (reset) tosPage.items else items.value + tosPage.items
                // The page number comes from the response, not from targetPage.
                page.intValue = tosPage.page
                // A reported total of 0 is stored as 1.
                totalPages.intValue = tosPage.totalPages.coerceAtLeast(1)
            }.onFailure { e ->
                if (reset) {
                    error.value = e.message ?: "Не удалось загрузить ТОС"
                } else {
                    // A failed append keeps the current items and page, so the next call asks for
                    // the same page again.
                    onStatus(e.message ?: "Ошибка подгрузки")
                }
            }
        // Both flags are cleared after success or failure, so whichever one this call set is
        // always reset.
        loading.value = false
        loadingMore.value = false
    }
}
