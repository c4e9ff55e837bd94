/*
 * Renders the group tab chips inside a lazy list item, highlighting the more chip whenever the
 * current tab is one of secondaryTabs.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.GroupTabsItem(tabState: MutableState<GroupTab>, showMoreSheetState: MutableState<Boolean>) {
    // Choosing a chip writes it straight into tabState, while the more chip only raises the sheet
    // flag and leaves the tab unchanged.
    GroupTabChips(
        current = tabState.value,
        moreSelected = tabState.value in secondaryTabs,
        onSelect = { tabState.value = it },
        onMore = { showMoreSheetState.value = true },
    )
}
