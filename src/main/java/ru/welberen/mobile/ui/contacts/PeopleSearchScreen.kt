/*
 * Shows a people search in which typed text becomes a debounced user search, and the matches are
 * listed with friend relations and online status. Each keystroke changes query. That restarts the
 * query-keyed effect, which waits, calls searchUsers on the IO dispatcher and then writes results,
 * isLoading and loadError. The when block picks exactly one view from that state. A one-time
 * effect loads friend relations for the rows. The retry path changes the screen's state through
 * setter lambdas and the rows through the state holders handed to them, so every piece of state
 * stays owned here.
 */
package ru.welberen.mobile.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.FriendRelationIds
import ru.welberen.mobile.data.OnlineStore
import ru.welberen.mobile.data.SearchUserItem
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppListRow
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.glassOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

@Composable
fun PeopleSearchScreen(
    myUserId: String,
    onBack: () -> Unit,
    onOpenChat: (ChatListItem) -> Unit
) {
    // This scope runs retry and row actions started from click callbacks. It is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Presence is collected as state, so rows recompose when someone goes online or offline.
    val onlineIds by OnlineStore.onlineIds.collectAsState()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<SearchUserItem>>(emptyList()) }
    // Relations start as empty sets so rows can render before loading finishes. If loading fails
    // they stay empty, because the failure is swallowed below.
    val relations = remember { mutableStateOf(FriendRelationIds(emptySet(), emptySet(), emptySet())) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var retryJob by remember { mutableStateOf<Job?>(null) }
    // This is set and cleared by rows and handed back to every row.
    val requestBusyId = remember { mutableStateOf<String?>(null) }
    // Rows write this. It is shown under the search field while it is non-blank.
    val requestStatus = remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once per entry into composition. Only success updates relations.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadRelations() } }
            .onSuccess { relations.value = it }
    }

    // Debounced search; queries shorter than 2 characters clear the results
    LaunchedEffect(query) {
        // A retry of the earlier query must not land over this one.
        retryJob?.cancel()
        val q = query.trim()
        // Checking the trimmed length means " a " becomes "a", of length 1. That clears the state
        // and returns at once, with no delay or network call.
        if (q.length < 2) {
            results = emptyList()
            loadError = null
            isLoading = false
            return@LaunchedEffect
        }
        // A query change cancels this coroutine during the wait. Typing within 350 ms therefore
        // drops the earlier query, and only the last one reaches searchUsers.
        delay(350)
        isLoading = true
        loadError = null
        runCatching {
            withContext(Dispatchers.IO) {
                searchUsers(q)
            }
        }.onSuccess { loaded ->
            results = loaded.filter { it.id != myUserId }
            loadError = null
        }.onFailure { error ->
            // A query typed meanwhile cancels this search; its own search fills the screen.
            if (error is CancellationException) throw error
            loadError = error.message ?: "Не удалось выполнить поиск"
            // Results are cleared on failure because the error view is only chosen when results
            // are empty.
            results = emptyList()
        }
        // The loading flag is reset after either outcome, so the when block can leave the spinner.
        isLoading = false
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            GlassScreenHeader(
                title = "Поиск людей",
                onBack = onBack
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = { Text("Поиск по имени") },
                singleLine = true,
                shape = glassFieldShape,
                colors = glassOutlinedTextFieldColors()
            )
            if (!requestStatus.value.isNullOrBlank()) {
                Text(
                    requestStatus.value ?: "",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = blue800,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            when {
                // Branch order matters. The short-query check comes first so stale results or
                // errors never show for short input. isLoading comes before the error check so the
                // spinner replaces an old error during a new search.
                query.trim().length < 2 -> {
                    AppEmptyState(
                        title = "Найдите людей",
                        subtitle = "Введите минимум 2 символа",
                        icon = Icons.Filled.PersonSearch
                    )
                }
                isLoading -> AppLoadingState()
                loadError != null && results.isEmpty() -> {
                    AppErrorState(
                        message = loadError,
                        onRetry = {
                            val q = query.trim()
                            if (q.length >= 2) {
                                // The flag is set before launching so the spinner appears at once.
                                // Retry calls runSearch directly because the query, and so the
                                // effect key, has not changed, and the effect would not rerun.
                                isLoading = true
                                retryJob = scope.launch {
                                    runSearch(
                                        query = q,
                                        myUserId = myUserId,
                                        setResults = { list -> results = list },
                                        setErrorText = { loadError = it },
                                        setLoading = { isLoading = it }
                                    )
                                }
                            }
                        },
                    )
                }
                // This is reached after a successful search with no matches, including when the
                // only match was the current user.
                results.isEmpty() -> {
                    AppEmptyState(
                        title = "Никого не нашли",
                        subtitle = "Попробуйте другое имя",
                        icon = Icons.Filled.PersonSearch
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp)
                    ) {
                        // Keying rows by id keeps each row's composition state tied to its user
                        // when results change. LazyColumn requires these ids to be unique.
                        items(results, key = { it.id }) { user ->
                            SearchResultItem(
                                user = user,
                                relations = relations,
                                onlineIds = onlineIds,
                                onOpenChat = onOpenChat,
                                requestBusyId = requestBusyId,
                                requestStatus = requestStatus,
                                scope = scope
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun loadRelations(): FriendRelationIds = Api.getFriendRelationIds()

private fun searchUsers(q: String): List<SearchUserItem> = Api.searchUsers(q)

// The same search as the query effect, for the retry button: IO search, self left out, the error
// set or cleared, loading ended.
private suspend fun runSearch(
    query: String,
    myUserId: String,
    setResults: (List<SearchUserItem>) -> Unit,
    setErrorText: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    runCatching { withContext(Dispatchers.IO) { searchUsers(query) } }
        .onSuccess { loaded ->
            setResults(loaded.filter { it.id != myUserId })
            setErrorText(null)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            setErrorText(error.message ?: "Не удалось выполнить поиск")
            setResults(emptyList())
        }
    setLoading(false)
}

/** Строка найденного человека: аватар с точкой «в сети», имя и регион, отношение и кнопки. */
@Composable
private fun SearchResultItem(
    user: SearchUserItem,
    relations: MutableState<FriendRelationIds>,
    onlineIds: Set<String>,
    onOpenChat: (ChatListItem) -> Unit,
    requestBusyId: MutableState<String?>,
    requestStatus: MutableState<String?>,
    scope: CoroutineScope,
) {
    val isOnline = user.id in onlineIds
    val r = relations.value
    AppListRow(
        modifier = Modifier.background(AppTheme.colors.card),
        leading = { AvatarWithOnline(name = user.fullName, photo = user.profilePhoto, isOnline = isOnline) },
        trailing = {
            Row {
                UserRowActions(
                    isFriend = user.id in r.friendIds,
                    isOutgoing = user.id in r.outgoingToIds,
                    isIncoming = user.id in r.incomingFromIds,
                    user = user,
                    scope = scope,
                    onOpenChat = onOpenChat,
                    busyUserId = requestBusyId,
                    relations = relations,
                    status = requestStatus,
                )
            }
        },
    ) {
        UserRowDetails(user, isOnline)
    }
}
