/*
 * Renders the user's contact and role rows. Reading current.value during composition makes these
 * rows recompose whenever that state changes.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.User

@Composable
internal fun ColumnScope.ProfileScreenInfoRows(
    profileTypeLabel: String,
    current: MutableState<User?>,
) {
    val user = current.value
    // Skips the email row and its divider when the user is null or the email is null or blank. The
    // safe calls keep a null user from throwing.
    if (!user?.email.isNullOrBlank()) {
        InfoRow(Icons.Outlined.MailOutline, "Email", user?.email.orEmpty())
        SoftDivider()
    }
    // The phone row is always shown. For example, a phone of "" or null shows "Не указан" with
    // muted = true.
    InfoRow(Icons.Outlined.Phone, "Телефон", user?.phone?.takeIf { it.isNotBlank() } ?: "Не указан", muted = user?.phone.isNullOrBlank())
    SoftDivider()
    // The role comes from the caller, so it appears even when no user is loaded.
    InfoRow(Icons.Outlined.PersonOutline, "Роль", profileTypeLabel)
}
