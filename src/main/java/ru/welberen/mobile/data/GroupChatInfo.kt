package ru.welberen.mobile.data

/**
 * Групповой чат: заголовок, описание и права участников.
 */
data class GroupChatInfo(
    val id: String,
    val title: String,
    val description: String?,
    val avatarUrl: String?,
    val createdBy: String?,
    val memberCount: Int,
    val settings: ChatSettingsInfo,
)
