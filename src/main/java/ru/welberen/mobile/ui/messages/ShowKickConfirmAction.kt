/*
 * Invoking this callback stores its member in confirmKick and replaces any previous value; it
 * never clears that state or calls the API.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.ChatMemberInfo

internal class ShowKickConfirmAction(
    private val member: ChatMemberInfo,
    private val confirmKick: MutableState<ChatMemberInfo?>,
) : () -> Unit {
    override fun invoke() {
        confirmKick.value = member
    }
}
