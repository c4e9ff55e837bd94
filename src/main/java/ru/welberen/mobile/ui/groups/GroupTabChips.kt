/*
 * Draws a wrapping row of section chips: one per GroupTab entry outside secondaryTabs, selected
 * when it equals current, followed by an «Ещё» chip whose selection comes from the caller's
 * moreSelected flag.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Разделы группы за чипом «Ещё». */
internal val secondaryTabs: Collection<GroupTab> =
    listOf(GroupTab.Members, GroupTab.Website, GroupTab.Requests, GroupTab.Settings)

/** Чипы основных разделов группы и «Ещё», открывающий остальные ([secondaryTabs]). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GroupTabChips(current: GroupTab, moreSelected: Boolean, onSelect: (GroupTab) -> Unit, onMore: () -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the declaration order of GroupTab.entries; when current is one of the
        // secondary tabs, none of these chips is selected.
        GroupTab.entries.filter { it !in secondaryTabs }.forEach { t ->
            FilterChip(selected = t == current, onClick = { onSelect(t) }, label = { Text(t.label) })
        }
        // Only calls onMore; picking a secondary tab is left to the caller.
        FilterChip(selected = moreSelected, onClick = onMore, label = { Text("Ещё") })
    }
}
