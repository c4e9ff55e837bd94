/*
 * Shows a logout row with the error color as its accent and no chevron. A tap only sets the shared
 * dialog flag to true, so confirmation and the logout itself happen wherever that flag is read.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LogoutRowContent(showLogoutDialog: MutableState<Boolean>) {
    ActionRow(
        Icons.AutoMirrored.Outlined.Logout,
        "Выйти из аккаунта",
        accent = MaterialTheme.colorScheme.error,
        showChevron = false,
    ) { showLogoutDialog.value = true }
}
