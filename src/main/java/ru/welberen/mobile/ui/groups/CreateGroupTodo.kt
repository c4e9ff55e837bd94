package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupTodo

/**
 * No dispatcher switch or catching here, so exceptions reach the caller.
 */
internal suspend fun createTodoIo(groupId: String, title: String, desc: String, priority: String): GroupTodo =
    Api.createGroupTodo(groupId, title, desc, priority)
