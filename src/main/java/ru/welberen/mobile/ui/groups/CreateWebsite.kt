/*
 * Creates the group's website for a subdomain on the IO dispatcher, stores it as the single
 * current website, opens the Website tab and confirms it in a snackbar. A failure only shows the
 * message or a fallback.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.GroupWebsite

suspend fun createWebsite(
    groupId: String,
    subdomain: String,
    snackbar: SnackbarHostState,
    websiteState: MutableState<GroupWebsite?>,
    tabState: MutableState<GroupTab>,
) {
    runCatching { withContext(Dispatchers.IO) { createWebsiteIo(groupId, subdomain) } }
        .onSuccess { website ->
            websiteState.value = website
            tabState.value = GroupTab.Website
            snackbar.showSnackbar("Сайт создан")
        }
        .onFailure { e -> snackbar.showSnackbar(e.message ?: "Не удалось создать сайт") }
}
