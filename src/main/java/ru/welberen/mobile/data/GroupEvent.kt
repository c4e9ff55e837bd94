package ru.welberen.mobile.data

/** Мероприятие группы. */
data class GroupEvent(
    val id: String,
    val title: String,
    val description: String?,
    val startTime: String?,
    val endTime: String?,
    val location: String?,
    val attendeesCount: Int,
    val viewerGoing: Boolean,
)
