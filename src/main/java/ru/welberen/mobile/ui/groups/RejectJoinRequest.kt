/*
 * Rejects a group join request by sending only its id to Api.
 */
package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupJoinRequest

internal suspend fun rejectJoinRequest(request: GroupJoinRequest) {
    Api.rejectJoinRequest(request.id)
}
