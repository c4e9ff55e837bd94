/*
 * Draws a single-row top bar with a back button, a one-line bold title and optional trailing
 * actions. The title's weight gives it all width the button and actions leave, so a long title
 * ends in an ellipsis rather than pushing the actions off the row.
 */
package ru.welberen.mobile.ui.portal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme

/** Верхняя панель портала: кнопка «назад», заголовок из [title] и необязательные действия. */
@Composable
fun PortalTopBar(
    title: String,
    onBack: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The onBack callback is passed straight through, and the bar keeps no navigation state of
        // its own.
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips to point right in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = AppTheme.colors.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // When actions is null nothing is drawn, and the weighted title then reaches the end of
        // the row.
        actions?.invoke()
    }
}
