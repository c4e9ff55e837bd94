/*
 * Draws the top of a group page as one surface-coloured column. The first part is a row with back,
 * the title, a chat button and an overflow menu. Below it are details: the type, member count and
 * role line, the optional description, and at most one main button. The composable keeps no state
 * of its own. Whether the menu is open is passed in, and every change goes out through
 * onMenuOpenChange, so the caller must feed the new value back. While busy is true, the chat
 * button and the main button are disabled and the main button shows its loading state.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Шапка страницы группы: назад, название, чат сообщества и меню; тип, число участников, роль,
 * описание и главная кнопка — вступить, подать заявку или (админу) управление.
 */
@Composable
internal fun ModernGroupHeader(
    group: GroupItem,
    busy: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    onPrimaryAction: () -> Unit,
    onChat: () -> Unit,
) {
    // Theme colours are read once and shared by every element below.
    val c = AppTheme.colors
    // statusBarsPadding comes after background, so the surface colour also fills behind the status
    // bar while the content starts below it.
    Column(Modifier.fillMaxWidth().background(c.surface).statusBarsPadding().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = c.onSurface) }
            // The weighted title takes all width left over by the fixed icon buttons, which pushes
            // chat and menu to the right edge. A long title wraps to two lines and then ends in an
            // ellipsis.
            Text(
                group.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = c.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the chat button follows busy; back and the menu stay usable during an action.
            IconButton(onClick = onChat, enabled = !busy) { Icon(Icons.Outlined.Forum, "Чат сообщества", tint = blue800) }
            Box {
                // Tapping only asks the caller to set menuOpen; the menu below opens from the
                // value passed back in.
                IconButton(onClick = { onMenuOpenChange(true) }) { Icon(Icons.Filled.MoreVert, "Меню группы", tint = c.onSurface) }
                // Tapping outside or pressing back asks the caller to close the menu.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { onMenuOpenChange(false) }) {
                    // The menu is closed before the refresh starts, so it does not stay open over
                    // the reloading page.
                    DropdownMenuItem(
                        text = { Text("Обновить") },
                        onClick = {
                            onMenuOpenChange(false)
                            onRefresh()
                        },
                    )
                }
            }
        }
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // listOfNotNull drops a missing type or role label, and the member count is always
            // present. For example, a null type, the role "Админ" and 12 members give "Участников:
            // 12 · Админ".
            Text(
                listOfNotNull(group.typeLabel, "Участников: ${group.membersCount}", group.roleLabel).joinToString(" · "),
                color = c.secondaryText,
                style = MaterialTheme.typography.labelMedium,
            )
            group.description?.let { Text(it, color = c.onSurface, style = MaterialTheme.typography.bodyMedium) }
            // A plain member has nothing to press here; leaving is on the members tab.
            val action = when {
                // The order matters. A non-member of a private group gets the request button, and
                // any other non-member gets the join button. Admin rights are checked only for
                // members.
                !group.isMember && group.isPrivate -> "Подать заявку"
                !group.isMember -> "Вступить"
                group.isAdmin -> "Управление"
                else -> null
            }
            if (action != null) {
                // The same busy flag disables the button and shows its spinner, so one press
                // cannot start a second action while the first runs.
                GlassPrimaryButton(action, onClick = onPrimaryAction, modifier = Modifier.fillMaxWidth(), enabled = !busy, loading = busy)
            }
        }
    }
}
