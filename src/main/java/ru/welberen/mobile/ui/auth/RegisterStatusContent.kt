/*
 * Shows a centered confirmation panel: an icon, a title, a message and one button, spaced 16 dp
 * apart. The inviteCompleted flag picks both texts, one pair for a completed invite registration
 * and one for a submitted request. The panel keeps no state, and its only output is the onGoLogin
 * callback.
 */
package ru.welberen.mobile.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Declared on ColumnScope, so it can only be called inside a Column or another ColumnScope lambda.
 */
@Composable
fun ColumnScope.RegisterStatusContent(
    inviteCompleted: Boolean,
    onGoLogin: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the title below
        // has to carry the meaning.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = blue800,
        )
        // Switches on the same flag as the message below, so the title and message always match.
        Text(
            if (inviteCompleted) "Регистрация завершена" else "Заявка отправлена",
            color = AppTheme.colors.authInk,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            if (inviteCompleted) {
                "На указанный email отправлена ссылка для установки пароля. После установки можно войти в приложение."
            } else {
                "Мы рассмотрим заявку и отправим письмо на указанный email."
            },
            color = AppTheme.colors.authMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each tap calls onGoLogin directly, because the panel has no loading or disabled state.
        GlassPrimaryButton("Перейти ко входу", onGoLogin)
    }
}
