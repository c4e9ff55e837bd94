/*
 * Renders a Material 3 alert dialog that offers an over-the-air update described by an
 * OtaRemoteInfo, with a version line, optional release notes as bullets and a download indicator.
 * The composable keeps no state of its own. The caller owns downloading and decides when the
 * dialog is shown or removed, and both callbacks only report the user's choice. While downloading
 * is true, both buttons are disabled and outside dismissal is ignored, so the dialog changes only
 * when the caller recomposes it with new arguments.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ota.OtaRemoteInfo
import ru.welberen.mobile.ui.components.glassShape
import ru.welberen.mobile.ui.components.glassShapeSm
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Диалог «Доступно обновление».
 *
 * [onUpdateNow] — по кнопке подтверждения. [onLater] — по кнопке отказа и при
 * закрытии диалога, если загрузка не идёт.
 *
 * На время скачивания [downloading] = true — обе кнопки disabled, в тексте
 * диалога слабый спиннер + «Скачиваем…».
 */
@Composable
internal fun OtaUpdatePrompt(
    info: OtaRemoteInfo,
    downloading: Boolean,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
) {
    // Theme colours are read once and reused for the container and for every text colour below.
    val c = AppTheme.colors
    // Nothing here hides the dialog: onLater and onUpdateNow must lead the caller to stop
    // composing it or to set downloading, or it stays on screen.
    AlertDialog(
        onDismissRequest = { if (!downloading) onLater() },
        shape = glassShape,
        containerColor = c.glassDialog,
        icon = {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null,
                tint = blue800,
            )
        },
        title = {
            Text(
                text = "Доступно обновление",
                style = MaterialTheme.typography.titleMedium,
                color = c.authInk,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The left side is a fixed literal, so only the target side follows
                // info.versionName; for versionName "1.5.70" the line reads "1.5.66 → 1.5.70".
                Text(
                    text = "1.5.66 → ${info.versionName}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.authMuted,
                )
                // Null notes become an empty string, so the whole notes section, heading included,
                // is skipped when notes are null, blank, or exactly "debug OTA build" in any
                // letter case.
                val notesTrim = info.notes?.trim().orEmpty()
                if (notesTrim.isNotBlank() && !notesTrim.equals("debug OTA build", ignoreCase = true)) {
                    Text(
                        text = "Что нового",
                        style = MaterialTheme.typography.labelLarge,
                        color = c.authInk,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Каждая непустая строка заметок выводится как bullet; имеющиеся маркеры
                    // «•», «-» или «*» в начале строки заменяются на «• ».
                    notesTrim.lineSequence()
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .forEach { line ->
                            val prefixed = when {
                                // The markers are stripped in a fixed order, at most one of each:
                                // "•-x" becomes "• x", "**x" keeps one star as "• *x", and a line
                                // of just "-" yields "• ".
                                line.startsWith("•") || line.startsWith("-") || line.startsWith("*") ->
                                    "• " + line.removePrefix("•").removePrefix("-").removePrefix("*").trim()
                                else -> "• $line"
                            }
                            Text(
                                text = prefixed,
                                style = MaterialTheme.typography.bodySmall,
                                color = c.authMuted,
                            )
                        }
                }
                if (downloading) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.padding(top = 2.dp),
                    ) {
                        // No progress value is passed, so the indicator is indeterminate and shows
                        // activity, not the share downloaded.
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp),
                            color = blue800,
                        )
                        Text(
                            text = "Скачиваем…",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.authMuted,
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdateNow,
                enabled = !downloading,
                shape = glassShapeSm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = blue800,
                    contentColor = Color.White,
                ),
            ) {
                // While downloading, the same "Скачиваем…" text appears both on this disabled
                // button and in the row under the notes.
                Text(if (downloading) "Скачиваем…" else "Обновить сейчас")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onLater,
                enabled = !downloading,
            ) {
                // This button calls the same onLater as an outside dismissal, so the caller cannot
                // tell the two apart.
                Text(
                    text = "Позже",
                    color = c.authMuted,
                )
            }
        },
    )
}
