/*
 * Draws one icon-plus-two-lines row, used by the appearance card for the themes and the update
 * link; the whole row is the tap target.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * A settings row: the icon in [color], title and subtitle. While not [enabled] the row takes no
 * taps, e.g. the theme already chosen.
 */
@Composable
internal fun SettingsRow(
    vector: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area. With
    // enabled = false the modifier drops both the click and its ripple, while the row still draws
    // normally.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (null description); the title and subtitle carry the meaning for
        // screen readers.
        Icon(vector, contentDescription = null, tint = color)
        Column {
            Text(title, color = AppTheme.colors.onSurface, fontWeight = FontWeight.Medium)
            Text(subtitle, color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        }
    }
}
