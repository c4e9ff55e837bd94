/*
 * Places the profile music section and then an 8 dp spacer, and shows the section's text messages
 * as snackbars launched in the given scope.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Музыкальный раздел профиля с отступом снизу.
 */
@Composable
internal fun UserProfileMusicItem(
    userId: String,
    isSelf: Boolean,
    onOpenMusic: (() -> Unit)?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
        ProfileMusicSection(
                                    userId = userId,
                                    isSelf = isSelf,
                                    onOpenAll = onOpenMusic,
                                    onMessage = remember(scope) {
                                        { msg: String -> scope.launch { ShowSnackbarAction(snackbarHostState, msg).invoke() } }
                                    },
                                )
        Spacer(Modifier.height(8.dp))
}
