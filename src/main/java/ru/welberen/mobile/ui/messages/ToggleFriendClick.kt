/*
 * Click handler that flips one friend's id in the shared selection set, removing it if the row was
 * checked and adding it otherwise.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.FriendUser

internal class ToggleFriendClick(
    private val checked: Boolean,
    private val friend: FriendUser,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (checked) selected.value - friend.id else selected.value + friend.id
    }
}
