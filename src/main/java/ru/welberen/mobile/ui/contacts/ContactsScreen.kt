/*
 * Shows the user's contacts: friends, incoming friend requests and sent requests, with each
 * person's online state. ContactsScreen keeps the loaded bundle, the loading flag, the error text
 * and the request being handled in remembered state. It passes setter lambdas for that state to
 * reloadContacts, which fetches the bundle through Api on the IO dispatcher, replaces
 * OnlineStore's id set and clears or records the error. Online dots and the header count come from
 * OnlineStore's collected ids, so they update when that set changes, even without a reload.
 * Accepting or rejecting a request disables that row, calls Api, then reloads everything.
 */
package ru.welberen.mobile.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ContactsBundle
import ru.welberen.mobile.data.FriendRequestItem
import ru.welberen.mobile.data.FriendUser
import ru.welberen.mobile.data.OnlineStore
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.AppListRow
import ru.welberen.mobile.ui.components.AppListTitle
import ru.welberen.mobile.ui.components.AppListSubtitle
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.OnlineDot
import ru.welberen.mobile.ui.components.formatLastSeenSubtitle
import ru.welberen.mobile.ui.theme.AppDimens
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * The root screen. It switches between loading, error, empty and list layouts using the branch
 * order in the when block below.
 */
@Composable
fun ContactsScreen(
    onBack: () -> Unit,
    onOpenChat: (ChatListItem) -> Unit,
    onSearchPeople: () -> Unit,
    refreshTick: Int = 0,
) {
    // This scope belongs to the composition. Loads and request actions launched in it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Any change to the online id set recomposes the header count and every row's online dot.
    val onlineIds by OnlineStore.onlineIds.collectAsState()
    // Stays null until the first successful load. Later failures only set the error, so the last
    // good bundle keeps being shown.
    var bundle by remember { mutableStateOf<ContactsBundle?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the id of the request whose accept or reject is in progress. Only one id is tracked,
    // so that request row's buttons are the ones disabled.
    var busyRequestId by remember { mutableStateOf<String?>(null) }

    // Runs once on entry. This load is not silent, so the loading state shows while the bundle is
    // still null.
    LaunchedEffect(Unit) {
        reloadContacts(scope, { loading = it }, { bundle = it }, { error = it }, refreshSilent = false)
    }
    // The parent bumps refreshTick to ask for a silent reload. The value 0 is skipped, so the
    // default value does not add a second load to the entry effect above.
    LaunchedEffect(refreshTick) {
        if (refreshTick > 0) {
            reloadContacts(scope, { loading = it }, { bundle = it }, { error = it }, refreshSilent = true)
        }
    }

    // A missing bundle becomes empty lists, so the code below never has to check for null.
    val friends = bundle?.friends.orEmpty()
    val incoming = bundle?.incoming.orEmpty()
    val outgoing = bundle?.outgoing.orEmpty()

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            // In the subtitle, only online ids that belong to friends are counted. For example, 5
            // friends with online ids {a, b, x}, where only a and b are friends, gives "5 друзей ·
            // 2 в сети".
            GlassScreenHeader(
                title = "Контакты",
                onRefresh = {
                    reloadContacts(scope, { loading = it }, { bundle = it }, { error = it })
                },
                onBack = onBack,
                onSearch = onSearchPeople,
                subtitle = if (friends.isEmpty()) null
                else "${friends.size} друзей · ${onlineIds.intersect(friends.map { it.id }.toSet()).size} в сети",
            )

            // Branch order matters. The loading and error states appear only while no bundle
            // exists. Once a bundle is loaded, reloads keep the list on screen whatever happens to
            // loading or error.
            when {
                loading && bundle == null -> AppLoadingState()
                error != null && bundle == null -> AppErrorState(
                    error,
                    onRetry = {
                        reloadContacts(scope, { loading = it }, { bundle = it }, { error = it })
                    },
                    glass = true,
                )

                // The empty state needs all three lists to be empty. If there are requests but no
                // friends, the list is shown with a placeholder under the friends label.
                friends.isEmpty() && incoming.isEmpty() && outgoing.isEmpty() -> AppEmptyState(
                    title = "Пока нет контактов",
                    subtitle = "Найдите людей через поиск и отправьте заявку",
                    icon = Icons.Filled.PeopleOutline,
                    actionLabel = "Найти людей",
                    onAction = onSearchPeople,
                )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    if (incoming.isNotEmpty()) {
                        item { ContactsSectionLabel("ВХОДЯЩИЕ ЗАЯВКИ · ${incoming.size}") }
                        // The "in_" and "out_" prefixes keep request keys apart from each other
                        // and from the plain friend ids. LazyColumn requires keys to be unique.
                        items(incoming.size, key = { "in_${incoming[it].id}" }) { index ->
                            val req = incoming[index]
                            FriendRequestRow(
                                request = req,
                                isOnline = req.user.id in onlineIds,
                                busy = busyRequestId == req.id,
                                onAccept = {
                                    scope.launch {
                                        // The busy id is set before the network call and cleared
                                        // whatever the outcome, because runCatching absorbs the
                                        // failure. The failure message reaches the screen only
                                        // when no bundle is loaded.
                                        busyRequestId = req.id
                                        runCatching { withContext(Dispatchers.IO) { acceptContactRequest(req.id) } }
                                            .onFailure { error = it.message }
                                        busyRequestId = null
                                        // This non-silent reload sets loading, but the bundle is
                                        // already present, so the list stays visible until the
                                        // fresh bundle replaces it.
                                        reloadContacts(scope, { loading = it }, { bundle = it }, { error = it })
                                    }
                                },
                                onReject = {
                                    scope.launch {
                                        // Same sequence as accept: mark the row busy, call Api on
                                        // IO, clear busy, reload.
                                        busyRequestId = req.id
                                        runCatching { withContext(Dispatchers.IO) { rejectContactRequest(req.id) } }
                                            .onFailure { error = it.message }
                                        busyRequestId = null
                                        reloadContacts(scope, { loading = it }, { bundle = it }, { error = it })
                                    }
                                },
                            )
                        }
                    }

                    if (outgoing.isNotEmpty()) {
                        item { ContactsSectionLabel("ОТПРАВЛЕННЫЕ · ${outgoing.size}") }
                        // Sent requests are still pending. Tapping one opens a chat with the
                        // person who was asked.
                        items(outgoing.size, key = { "out_${outgoing[it].id}" }) { index ->
                            val req = outgoing[index]
                            ContactUserRow(
                                user = req.user,
                                isOnline = req.user.id in onlineIds,
                                trailingLabel = "Ожидание",
                                onClick = { onOpenChat(req.user.toChatListItem()) },
                            )
                        }
                    }

                    // The friends label is always shown in the list branch. If requests exist but
                    // there are no friends, it reads "ДРУЗЬЯ · 0" and a hint follows.
                    item { ContactsSectionLabel("ДРУЗЬЯ · ${friends.size}") }
                    if (friends.isEmpty()) {
                        item {
                            Text(
                                "Добавьте друзей через поиск",
                                modifier = Modifier.padding(16.dp),
                                color = AppTheme.colors.secondaryText,
                            )
                        }
                    } else {
                        items(friends.size, key = { friends[it].id }) { index ->
                            val friend = friends[index]
                            ContactUserRow(
                                user = friend,
                                isOnline = friend.id in onlineIds,
                                onClick = { onOpenChat(friend.toChatListItem()) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The text is uppercased here as well, so callers may pass labels in any case.
 */
@Composable
private fun ContactsSectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        style = MaterialTheme.typography.labelMedium,
        color = AppTheme.colors.secondaryText,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ContactUserRow(
    user: FriendUser,
    isOnline: Boolean,
    trailingLabel: String? = null,
    onClick: () -> Unit,
) {
    // The whole row is clickable. The trailing label is drawn only when it is non-blank, and
    // friend rows pass none.
    AppListRow(
        modifier = Modifier
            .background(AppTheme.colors.card)
            .clickable(onClick = onClick),
        leading = {
            AvatarWithOnline(
                name = user.fullName,
                photo = user.profilePhoto,
                isOnline = isOnline,
            )
        },
        trailing = {
            if (!trailingLabel.isNullOrBlank()) {
                Text(
                    trailingLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = AppTheme.colors.secondaryText,
                )
            }
        },
    ) {
        // A blank name shows a generic placeholder. The subtitle is built from the online flag and
        // the lastSeen ISO string.
        AppListTitle(user.fullName.ifBlank { "Пользователь" })
        AppListSubtitle(
            formatLastSeenSubtitle(
                isOnline = isOnline,
                lastSeenIso = user.lastSeen,
            ),
        )
    }
}

@Composable
private fun FriendRequestRow(
    request: FriendRequestItem,
    isOnline: Boolean,
    busy: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // Request rows have no row click. Only the two buttons act, and both are disabled while this
    // request is busy.
    AppListRow(
        modifier = Modifier.background(AppTheme.colors.card),
        leading = {
            AvatarWithOnline(
                name = request.user.fullName,
                photo = request.user.profilePhoto,
                isOnline = isOnline,
            )
        },
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                TextButton(onClick = onReject, enabled = !busy) {
                    Text("Отклонить", color = MaterialTheme.colorScheme.error)
                }
                TextButton(onClick = onAccept, enabled = !busy) {
                    Text("Принять")
                }
            }
        },
    ) {
        AppListTitle(request.user.fullName.ifBlank { "Пользователь" })
        AppListSubtitle("Хочет добавить вас в друзья")
    }
}

/**
 * A public avatar used by both row types. The outer box aligns to BottomEnd, so the online dot
 * sits on the avatar's lower-right corner.
 */
@Composable
fun AvatarWithOnline(name: String, photo: String?, isOnline: Boolean) {
    // The inner circle's blue800 background shows behind the initial, and behind an image until it
    // loads.
    Box(modifier = Modifier.size(AppDimens.listAvatar), contentAlignment = Alignment.BottomEnd) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(blue800),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank photo URL falls back to the first letter of the name.
            if (!photo.isNullOrBlank()) {
                AsyncImage(
                    model = photo,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // For an empty name, take(1) gives "", so "?" is shown. For a name starting with a
                // space, " " is blank and also becomes "?".
                Text(
                    text = name.take(1).uppercase().ifBlank { "?" },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // The dot is emitted after the circle, so it is drawn on top of it.
        if (isOnline) {
            OnlineDot(size = 12.dp, modifier = Modifier.padding(1.dp))
        }
    }
}

// A silent refresh keeps the current content instead of showing the loading state.
private fun reloadContacts(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setBundle: (ContactsBundle?) -> Unit,
    setError: (String?) -> Unit,
    refreshSilent: Boolean = false,
) {
    // Loading is set before the coroutine starts, so the UI can switch at once. Silent refreshes
    // skip this step.
    if (!refreshSilent) {
        setLoading(true)
    }
    scope.launch {
        // loadContacts calls Api, so it runs on the IO dispatcher. Any thrown error becomes the
        // Result's failure.
        runCatching { withContext(Dispatchers.IO) { loadContacts() } }
            .onSuccess {
                // On success the bundle is replaced, OnlineStore's ids are replaced with the
                // server's list, and any earlier error is cleared. On failure the previous bundle
                // is kept.
                setBundle(it)
                OnlineStore.replaceAll(it.onlineUserIds)
                setError(null)
            }
            .onFailure { setError(it.message) }
        // Loading is reset after both outcomes, including after silent refreshes that never set
        // it.
        setLoading(false)
    }
}

/**
 * A thin wrapper over Api. Its only caller runs it inside withContext(Dispatchers.IO).
 */
private fun loadContacts(): ContactsBundle = Api.getContactsBundle()

/**
 * Sends the accept for the given request id. Errors propagate to the caller's runCatching.
 */
private fun acceptContactRequest(requestId: String) {
    Api.acceptFriendRequest(requestId)
}

/**
 * Sends the reject for the given request id. Errors propagate to the caller's runCatching.
 */
private fun rejectContactRequest(requestId: String) {
    Api.rejectFriendRequest(requestId)
}
