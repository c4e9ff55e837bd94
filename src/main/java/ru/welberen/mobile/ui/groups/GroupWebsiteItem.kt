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
    val website = websiteState.value
    val admin = g.isAdmin
    // onCreate only raises showCreateWebsite; nothing is created here.
    WebsiteSection(
        website = website,
        admin = admin,
        onCreate = { showCreateWebsite.value = true },
        onOpen = { url ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        },
    )
}
