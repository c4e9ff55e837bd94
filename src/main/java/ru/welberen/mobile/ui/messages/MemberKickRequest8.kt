package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.ChatMemberInfo

internal class MemberKickRequest8(
    private val member: ChatMemberInfo,
    private val confirmKick: MutableState<ChatMemberInfo?>,
) : () -> Unit {
    /**
     * Only records which member awaits kick confirmation; sends no request.
     */
    override fun invoke() {
        confirmKick.value = member
    }
}
