/*
 * Draws the trailing actions of a user search row: one relation label or an add-friend button,
 * then a chat button. The add button's handler is a SendFriendRequestAction, which sets
 * busyUserId, launches the request and later updates relations and status. The button stays
 * disabled while busyUserId holds this user's id. The chat button is shown on every row and opens
 * the chat through OpenChatAction.
 */
package ru.welberen.mobile.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.FriendRelationIds
import ru.welberen.mobile.data.SearchUserItem
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800
import ru.welberen.mobile.ui.theme.successGreen

@Composable
internal fun RowScope.UserRowActions(
    isFriend: Boolean,
    isOutgoing: Boolean,
    isIncoming: Boolean,
    user: SearchUserItem,
    scope: CoroutineScope,
    onOpenChat: (ChatListItem) -> Unit,
    busyUserId: MutableState<String?>,
    relations: MutableState<FriendRelationIds>,
    status: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first true flag wins. A user who is a friend and also has an outgoing request shows
        // only «Друг», and the add button appears only when all three flags are false.
        when {
            isFriend -> Text(
                "Друг",
                modifier = Modifier.padding(end = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = successGreen,
            )
            isOutgoing -> Text(
                "Заявка",
                modifier = Modifier.padding(end = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = AppTheme.colors.secondaryText,
            )
            isIncoming -> Text(
                "Входящая",
                modifier = Modifier.padding(end = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = blue800,
            )
            else -> TextButton(
                onClick = remember(user, scope) {
                    // The remember key is only user and scope. The three state holders are read
                    // when the action runs, so their current values are used, but passing
                    // different holder objects alone would not rebuild the action.
                    SendFriendRequestAction(user, scope, busyUserId, relations, status)
                },
                enabled = busyUserId.value != user.id,
            ) { Icon(Icons.Filled.PersonAdd, "Добавить в друзья") }
        }
        // This button does not depend on the relation flags.
        TextButton(
            onClick = remember(onOpenChat, user) { OpenChatAction(onOpenChat, user) },
        ) { Icon(Icons.Filled.ChatBubble, "Написать") }
    }
}
