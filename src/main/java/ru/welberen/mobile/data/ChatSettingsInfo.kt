/*
 * Holds one chat's permission and mode flags as immutable booleans.
 */
package ru.welberen.mobile.data

/**
 * Every flag defaults to true except allowDeleteMessages and silentMode, which default to false.
 */
data class ChatSettingsInfo(
    val allowSendMessages: Boolean = true,
    val allowSendMedia: Boolean = true,
    val allowSendPolls: Boolean = true,
    val allowAddMembers: Boolean = true,
    val allowEditMessages: Boolean = true,
    val allowDeleteMessages: Boolean = false,
    val silentMode: Boolean = false,
    val historyVisible: Boolean = true,
)
