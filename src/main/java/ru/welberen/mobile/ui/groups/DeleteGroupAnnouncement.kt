package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api

// Запрос удаления объявления группы.
internal suspend fun deleteGroupAnnouncement(id: String): Boolean = Api.deleteGroupAnnouncement(id)
