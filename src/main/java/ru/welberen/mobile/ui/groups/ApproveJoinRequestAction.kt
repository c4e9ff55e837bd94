package ru.welberen.mobile.ui.groups

import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupJoinRequest

/**
 * Builds the block without calling the API; the request runs when a scope invokes it.
 */
private fun ApproveJoinRequestAction(req: GroupJoinRequest): suspend CoroutineScope.() -> Unit = {
    Api.approveJoinRequest(req.id)
}
