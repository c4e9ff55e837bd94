/*
 * Wraps the profile header content in a full-width glass card with 16 dp horizontal padding, 10 dp
 * vertical padding and 20 dp corners, and passes every argument through unchanged. The user,
 * friend-busy and friend-requested values arrive as MutableState holders rather than plain values.
 * Any writes made through them therefore reach the caller that owns them. The scope and snackbar
 * host are passed down as they are, and the card itself keeps no state.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.theme.AppColors

/**
 * Шапка профиля пользователя в стеклянной карточке.
 */
@Composable
internal fun UserProfileHeader(
    colors: AppColors,
    roleLabel: String,
    isSelf: Boolean,
    userState: MutableState<User?>,
    onOpenChat: ((ChatListItem) -> Unit)?,
    scope: CoroutineScope,
    userId: String,
    friendBusyState: MutableState<Boolean>,
    friendRequestedState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), cornerRadius = 20.dp) {
            // Each parameter is forwarded by name with no defaults or changes, so adding one here
            // means changing UserProfileHeaderContent as well.
            UserProfileHeaderContent(
                    colors = colors,
                    roleLabel = roleLabel,
                    isSelf = isSelf,
                    userState = userState,
                    onOpenChat = onOpenChat,
                    scope = scope,
                    userId = userId,
                    friendBusyState = friendBusyState,
                    friendRequestedState = friendRequestedState,
                    snackbarHostState = snackbarHostState,
                )
        }
}
