package ru.welberen.mobile.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.AppNotification
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppListRow
import ru.welberen.mobile.ui.components.AppListSubtitle
import ru.welberen.mobile.ui.components.AppListTitle
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onUnreadChanged: (Int) -> Unit = {},
    refreshTick: Int = 0,
) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    fun reload(silent: Boolean = false) {
        // Silent reloads keep the current list visible instead of swapping it for the spinner.
        if (!silent) loading = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchNotifications() } }
                .onSuccess {
                    items = it.first
                    // The second element of the pair is the unread count reported to the caller.
                    onUnreadChanged(it.second)
                    error = null
                }.onFailure { error = it.message }
            // Runs on both outcomes, so a failed first load leaves the spinner and shows the error
            // view.
            loading = false
        }
    }

    LaunchedEffect(Unit) { reload() }
    // The guard skips the initial tick of 0, which would otherwise repeat the first load started
    // just above.
    LaunchedEffect(refreshTick) { if (refreshTick > 0) reload(silent = true) }

    Column(Modifier.fillMaxSize().background(AppTheme.colors.card)) {
        GlassScreenHeader("Уведомления", onRefresh = { reload() }, onBack = onBack)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = {
                    scope.launch {
                        // A failure to mark all as read is ignored; the reload still runs so the
                        // list and unread count come back from the server.
                        runCatching { withContext(Dispatchers.IO) { markAllNotificationsRead() } }
                        reload(silent = true)
                    }
                },
            ) {
                Text("Прочитать всё")
            }
        }
        when {
            loading -> AppLoadingState()
            // A failed refresh keeps an existing list on screen and shows no error; the error view
            // appears only when there is nothing to show.
            error != null && items.isEmpty() -> AppErrorState(error, ::reload)
            items.isEmpty() -> AppEmptyState("Нет уведомлений", "Здесь появятся важные события", Icons.Filled.NotificationsNone)
            else -> LazyColumn {
                // Keys must be unique; LazyColumn throws on a duplicate id.
                items(items, key = { it.id }) { item ->
                    NotificationItem(item) { reload(silent = true) }
                }
            }
        }
    }
}

/** The list and the unread count, read together on the IO dispatcher. */
private fun fetchNotifications(): Pair<List<AppNotification>, Int> =
    Api.getNotifications() to Api.unreadNotificationsCount()

private fun markAllNotificationsRead() {
    Api.markAllNotificationsAsRead()
}

/** Строка уведомления: непрочитанное отмечено точкой, тап отмечает его прочитанным. */
@Composable
private fun NotificationItem(item: AppNotification, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    AppListRow(
        modifier = Modifier
            .background(AppTheme.colors.card)
            .clickable {
                // A read notification has nothing to mark; a failure leaves it unread.
                if (item.isRead) return@clickable
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Api.markNotificationAsRead(item.id) } }
                        .onSuccess { onChanged() }
                }
            },
        leading = {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(if (item.isRead) AppTheme.colors.card else blue800)
                    .semantics { if (!item.isRead) contentDescription = "Непрочитанное" },
            )
        },
        trailing = {
            Text(
                formatRelativeTime(item.createdAt),
                style = MaterialTheme.typography.labelMedium,
                color = AppTheme.colors.secondaryText,
            )
        },
    ) {
        AppListTitle(item.title ?: item.fromUserName ?: item.groupTitle ?: "Уведомление")
        item.message?.let { AppListSubtitle(it) }
    }
}
