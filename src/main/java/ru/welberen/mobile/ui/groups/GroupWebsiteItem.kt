/*
 * Renders the group's website section from the current website state and passes the viewer's admin
 * status along. The create action sets the showCreateWebsite flag, and opening a site hands its
 * URL to an external viewer.
 */
package ru.welberen.mobile.ui.groups

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.data.GroupWebsite

@Composable
internal fun GroupWebsiteItem(
    g: GroupItem,
    context: Context,
    websiteState: MutableState<GroupWebsite?>,
    showCreateWebsite: MutableState<Boolean>,
) {
    // runCatching around startActivity swallows failures, such as no app being able to handle the
    // URL, so a tap does nothing instead of crashing.
    WebsiteSection(
        website = websiteState.value,
        admin = g.isAdmin,
        onCreate = { showCreateWebsite.value = true },
        onOpen = { url ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        },
    )
}
