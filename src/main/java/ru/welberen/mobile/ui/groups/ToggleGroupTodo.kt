package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupTodo

internal fun toggleGroupTodo(
    todo: GroupTodo,
    scope: CoroutineScope,
    todos: MutableState<List<GroupTodo>>,
    snackbar: SnackbarHostState,
) {
    val next = if (todo.isDone) "PENDING" else "COMPLETED"
    scope.launch {
        runCatching {
            // Only the entry whose id matches the reply is replaced. If no entry matches, the list
            // keeps the same contents.
            withContext(Dispatchers.IO) { Api.updateGroupTodoStatus(todo.id, next) }
        }.onSuccess { updated ->
            todos.value = todos.value.map { if (it.id == updated.id) updated else it }
        }.onFailure {
            snackbar.showSnackbar(it.message ?: "Не удалось обновить")
        }
    }
}
