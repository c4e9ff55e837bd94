/*
 * Shows a group's site as a card, or as an empty state when there is none. The empty state's hint
 * and create action appear only for admins. The card's open button hands the public address to the
 * caller's onOpen; this code does not navigate on its own.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.GroupWebsite
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/** Раздел «Мой сайт»: адрес и число страниц сайта группы, «Открыть сайт»; без сайта админу — «Создать сайт». */
@Composable
internal fun WebsiteSection(website: GroupWebsite?, admin: Boolean, onCreate: () -> Unit, onOpen: (String) -> Unit) {
    // With no site, non-admins see only the title and icon, because takeIf gives null for both the
    // hint and the action label.
    if (website == null) {
        AppEmptyState(
            "У группы нет сайта",
            "Сайт откроется на своём поддомене".takeIf { admin },
            Icons.Outlined.Language,
            actionLabel = "Создать сайт".takeIf { admin },
            onAction = onCreate,
        )
        // The early return keeps the card below from being built with a null site.
        return
    }
    val c = AppTheme.colors
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The heading falls back from the title to the subdomain, and to an empty string when
            // both are missing.
            Text(website.title ?: website.subdomain.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = c.onSurface)
            website.publicUrl?.let { Text(it, color = blue800, style = MaterialTheme.typography.bodyMedium) }
            // The page count is always shown, including zero.
            Text("Страниц: ${website.pagesCount}", color = c.secondaryText, style = MaterialTheme.typography.labelMedium)
            // Without a public address there is neither a link line nor an open button, so the
            // card shows only the heading and the page count.
            website.publicUrl?.let { url -> GlassPrimaryButton("Открыть сайт", onClick = { onOpen(url) }, modifier = Modifier.fillMaxWidth()) }
        }
    }
}
