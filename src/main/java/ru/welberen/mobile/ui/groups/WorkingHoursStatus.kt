package ru.welberen.mobile.ui.groups

/**
 * Статус рабочего времени.
 * summary — краткая строка; detail — опциональная вторая строка.
 */
data class WorkingHoursStatus(
    val isOpenNow: Boolean,
    val summary: String,
    val detail: String?,
)
