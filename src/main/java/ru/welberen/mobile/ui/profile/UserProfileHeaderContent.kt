/*
 * Draws the centred top of a user profile: avatar, full name and role label, plus a row with a
 * message button and a friend-request button when the profile belongs to someone other than the
 * viewer. All state is hoisted. The caller owns the user, busy and requested flags, and this
 * composable reads them on each recomposition and writes the two flags from the friend-request
 * coroutine. The message button hands the loaded user to the caller's callback. The friend request
 * runs on the supplied scope, calls the API on the IO dispatcher and reports the outcome in a
 * snackbar.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.glassShapeSm
import ru.welberen.mobile.ui.theme.AppColors
import ru.welberen.mobile.ui.theme.blue800

@Composable
internal fun UserProfileHeaderContent(
    colors: AppColors,
    roleLabel: String,
    isSelf: Boolean,
    userState: MutableState<User?>,
    onOpenChat: ((ChatListItem) -> Unit)?,
    scope: CoroutineScope,
    userId: String,
    friendBusyState: MutableState<Boolean>,
    friendRequestedState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The author is null while userState holds no user; otherwise it is built from the user's
        // id, names and profile photo.
        AvatarView(
            author = userState.value?.let { PostAuthor(it.id, it.firstName, it.lastName, it.profilePhoto) },
            size = 92.dp,
        )
        Spacer(Modifier.height(14.dp))
        // Shows an empty string until the user is loaded; a long name wraps to two lines and then
        // ends in an ellipsis.
        Text(
            userState.value?.fullName ?: "",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = colors.onSurface,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            roleLabel,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Medium,
            color = colors.secondaryText,
        )
        if (!isSelf) {
            Spacer(Modifier.height(16.dp))
            // Both buttons take weight 1f, so they split the row's width equally after the 10 dp
            // gap.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                Button(
                    onClick = {
                        val u = userState.value
                        if (u != null) {
                            // A tap before the user has loaded does nothing, and with no callback
                            // the button is disabled outright.
                            onOpenChat?.invoke(u.toChatListItem())
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = onOpenChat != null,
                    shape = glassShapeSm,
                    colors = ButtonDefaults.buttonColors(containerColor = blue800),
                ) { Text("Сообщение") }
                OutlinedButton(
                    onClick = {
                        if (!friendRequestedState.value && !friendBusyState.value) {
                            // Set before the coroutine starts, so a second tap that lands before
                            // recomposition disables the button fails the check above and sends
                            // nothing.
                            friendBusyState.value = true
                            scope.launch {
                                try {
                                    // runCatching turns a thrown error into a failed Result, so
                                    // getOrDefault below yields false and the exception's message
                                    // can feed the snackbar.
                                    val sent = runCatching { withContext(Dispatchers.IO) { Api.sendFriendRequest(userId) } }
                                    // Marked before the snackbar so the label switches at once and
                                    // a request can't be repeated after the busy flag clears; a
                                    // refused request leaves the button as it was.
                                    friendRequestedState.value = sent.getOrDefault(false)
                                    // showSnackbar suspends until the snackbar is dismissed, so
                                    // the button stays disabled for that whole time. For example,
                                    // a false result with no exception shows the fallback text,
                                    // while a thrown error with a message shows that message.
                                    snackbarHostState.showSnackbar(
                                        if (friendRequestedState.value) "Заявка отправлена"
                                        else sent.exceptionOrNull()?.message ?: "Не удалось отправить заявку"
                                    )
                                } finally {
                                    // Placed in finally so the busy flag clears even when the API
                                    // call or the snackbar throws or is cancelled with the scope.
                                    friendBusyState.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !friendBusyState.value && !friendRequestedState.value,
                    shape = glassShapeSm,
                ) { Text(if (friendRequestedState.value) "Запрос отправлен" else "В друзья") }
            }
        }
    }
}
