package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.GroupTodo

suspend fun createTodo(
    groupId: String,
    title: String,
    desc: String,
    priority: String,
    snackbar: SnackbarHostState,
    todosState: MutableState<List<GroupTodo>>,
    tabState: MutableState<GroupTab>,
) {
    // Any exception from the IO call, including the server's, ends up in the snackbar, with a
    // fixed fallback when it has no message.
    runCatching { withContext(Dispatchers.IO) { createTodoIo(groupId, title, desc, priority) } }
        .onSuccess { created ->
            todosState.value = listOf(created) + todosState.value
            tabState.value = GroupTab.Todos
            // showSnackbar suspends until dismissed, so the list and tab are updated first and
            // show at once.
            snackbar.showSnackbar("Задача создана")
        }
        .onFailure { e -> snackbar.showSnackbar(e.message ?: "Не удалось создать задачу") }
}
