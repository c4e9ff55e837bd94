/*
 * Renders a tappable banner that shows how many join requests are pending and switches the group
 * screen to the requests tab when tapped. The tab and the request list are MutableState objects
 * passed in by the caller. So the count follows whatever list the caller stores, and a tap writes
 * straight into the caller's tab state.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.GroupJoinRequest
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800
import ru.welberen.mobile.ui.theme.warningOrange

/**
 * Holds state references rather than plain values, so reading joinRequests.value inside Content
 * makes the banner recompose whenever the list is replaced.
 */
internal class JoinRequestsHeader(
    private val tab: MutableState<GroupTab>,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
) {
    @Composable
    fun LazyItemScope.Content() {
                // Modifier order matters here. The outer padding spaces the banner from its
                // neighbours, and clip plus background draw the rounded warning fill. Clickable
                // comes after the clip, so its ripple stays rounded. The inner padding keeps the
                // content off the edges while the whole fill stays tappable.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(AppTheme.colors.warningBg)
                        .clickable { tab.value = GroupTab.Requests }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A null content description marks the icon as decorative beside the title
                    // text.
                    Icon(Icons.Filled.HowToReg, null, tint = warningOrange)
                    // Weight 1f gives the text column the remaining width, which pushes the open
                    // label to the right end.
                    Column(Modifier.weight(1f)) {
                        Text("Заявки на вступление", fontWeight = FontWeight.SemiBold)
                        // The count is the list size, so three pending requests read as 3, and an
                        // empty list shows 0.
                        Text(
                            "${joinRequests.value.size} ожидают решения",
                            color = AppTheme.colors.secondaryText,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Only a label; the tap is handled by the row's clickable.
                    Text("Открыть", color = blue800, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                }
    }
}
