/*
 * Sends a news draft to the server through createNewsIo on the IO dispatcher, puts the result into
 * the caller's Compose state and reports it in a snackbar. On failure no state changes, and only
 * the error message or a fallback text is shown.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.NewsItem

suspend fun createNews(
    draft: CreateNewsDraft,
    groupId: String,
    snackbar: SnackbarHostState,
    newsState: MutableState<List<NewsItem>>,
    newsErrorState: MutableState<String?>,
    tabState: MutableState<GroupTab>,
) {
    runCatching { withContext(Dispatchers.IO) { createNewsIo(draft, groupId) } }
        .onSuccess { created ->
            newsState.value = listOf(created) + newsState.value
            newsErrorState.value = null
            tabState.value = GroupTab.Content
            // Any status other than DRAFT or SCHEDULED is reported as published.
            val msg = when (draft.publishStatus) {
                "DRAFT" -> "Черновик сохранён"
                "SCHEDULED" -> "Новость запланирована"
                else -> "Новость опубликована"
            }
            snackbar.showSnackbar(msg)
        }
        .onFailure { e -> snackbar.showSnackbar(e.message ?: "Не удалось создать новость") }
}
