package ru.welberen.mobile.ui.groups

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.GroupItem

/**
 * The header's join: a group open to all is joined at once (true); one that needs approval only
 * gets a request (false). A member has nothing to join, and a failed request joins nothing.
 */
internal suspend fun joinGroupFromHeader(item: GroupItem): Boolean {
    if (item.isMember) return false
    val sent = runCatching { withContext(Dispatchers.IO) { joinGroupRequest(item) } }.isSuccess
    return sent && !item.isPrivate
}
