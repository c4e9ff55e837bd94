package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.FriendUser

/**
 * Returns the friends list from Api.getContactsBundle() as is, without filtering.
 */
internal suspend fun fetchFriends(): List<FriendUser> = Api.getContactsBundle().friends
