package ru.welberen.mobile.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.AppNotification
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.theme.AppTheme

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
