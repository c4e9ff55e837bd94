package ru.welberen.mobile.data

/**
 * maxParticipants may be null while currentParticipants never is; startDate and endDate stay
 * unparsed strings.
 */
data class TosEventItem(
    val id: String,
    val title: String,
    val description: String?,
    val type: String?,
    val status: String?,
    val startDate: String?,
    val endDate: String?,
    val location: String?,
    val currentParticipants: Int,
    val maxParticipants: Int?,
)
