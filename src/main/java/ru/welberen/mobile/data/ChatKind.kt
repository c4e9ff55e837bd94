/*
 * Two chat kinds; ChatListItem.conversationKey builds a different key for each.
 */
package ru.welberen.mobile.data

enum class ChatKind { DIRECT, GROUP }
