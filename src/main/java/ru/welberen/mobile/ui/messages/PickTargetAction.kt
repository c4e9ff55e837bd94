/*
 * A no-argument function that calls onPick with its fixed target chat.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.ChatListItem

internal class PickTargetAction(
  private val onPick: (ChatListItem) -> Unit,
  private val target: ChatListItem,
) : () -> Unit {
  override fun invoke() = onPick(target)
}
