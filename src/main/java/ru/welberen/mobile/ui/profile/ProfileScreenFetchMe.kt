/*
 * Suspends while Api.getMe returns the User, so it must be called from a coroutine.
 */
package ru.welberen.mobile.ui.profile

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User

internal suspend fun fetchMe(): User = Api.getMe()
