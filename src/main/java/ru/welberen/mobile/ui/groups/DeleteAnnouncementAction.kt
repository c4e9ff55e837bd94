package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.GroupAnnouncement

// Удаление объявления с обновлением списка.
internal suspend fun deleteAnnouncementAction(
    id: String,
    snackbar: SnackbarHostState,
    announcements: MutableState<List<GroupAnnouncement>>,
) {
    runCatching {
        // The network call runs on the IO dispatcher, and any exception it throws, or a refusal
        // answered as false, goes to onFailure.
        withContext(Dispatchers.IO) { deleteGroupAnnouncement(id) }.also { deleted -> check(deleted) { "Не удалось удалить" } }
    }.onSuccess {
        // Removes every entry with this id from the local list instead of refetching it.
        announcements.value = announcements.value.filterNot { a -> a.id == id }
        snackbar.showSnackbar("Объявление удалено")
    }.onFailure { error ->
        snackbar.showSnackbar(error.message ?: "Не удалось удалить")
    }
}
