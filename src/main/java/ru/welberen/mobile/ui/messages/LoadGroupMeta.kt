/*
 * Fetches a group chat's info and then its member list, one call after the other, and returns both
 * as a pair.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMemberInfo
import ru.welberen.mobile.data.GroupChatInfo

internal suspend fun loadGroupMeta(chat: ChatListItem): Pair<GroupChatInfo, List<ChatMemberInfo>> {
    val info = Api.getGroupChat(chat.id)
    val members = Api.getChatMembers(chat.id)
    return info to members
}
