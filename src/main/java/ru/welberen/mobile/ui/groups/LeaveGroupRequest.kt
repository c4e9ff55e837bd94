package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupItem

// Запрос выхода из группы.
internal suspend fun leaveGroupRequest(item: GroupItem): Boolean = Api.leaveGroup(item.id)
