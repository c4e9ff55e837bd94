package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupItem

// Запрос вступления в группу.
internal suspend fun joinGroupRequest(item: GroupItem): String = Api.joinGroup(item.id)
