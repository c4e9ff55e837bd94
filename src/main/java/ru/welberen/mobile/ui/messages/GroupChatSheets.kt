/*
 * Sheet content for group chats: editing the title, description and four member permissions;
 * listing members with promote, demote and a confirmed kick; picking friends to add; and creating
 * a new chat. Each sheet keeps its form fields, error text and busy flags in remembered
 * MutableState objects. Network work runs in a scope from rememberCoroutineScope, and the sheets
 * pass those states to suspend helpers. While a request runs, the button that started it is
 * disabled through a saving flag or busyId. SheetHeader, SheetError, FriendPicker and
 * rememberFriends are shared by the sheets.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMemberInfo
import ru.welberen.mobile.data.ChatMemberRole
import ru.welberen.mobile.data.FriendUser
import ru.welberen.mobile.data.GroupChatInfo
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.ui.components.AppListRow
import ru.welberen.mobile.ui.components.AppListSubtitle
import ru.welberen.mobile.ui.components.AppListTitle
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.theme.AppDimens

/*
 * Панели группового чата: настройки (название, описание, четыре права), участники (роль,
 * назначение и снятие админа, исключение после подтверждения), добавление друзей; и новый чат.
 */

@Composable
internal fun GroupChatSettingsSheet(info: GroupChatInfo, onUpdated: (GroupChatInfo) -> Unit, onDismiss: () -> Unit) {
    // The scope is tied to this sheet's composition, so a save still running is cancelled if the
    // sheet leaves.
    val scope = rememberCoroutineScope()
    // Fields are seeded from info once. remember has no key, so a new info passed while the sheet
    // stays on screen does not reset them.
    val title = remember { mutableStateOf(info.title) }
    // A null description is edited as an empty string.
    val description = remember { mutableStateOf(info.description.orEmpty()) }
    // Holds the whole permission settings object; each switch replaces it with a copy that has one
    // field changed.
    val settings = remember { mutableStateOf(info.settings) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Настройки чата", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = { Text("Название") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it },
            label = { Text("Описание") },
            modifier = Modifier.fillMaxWidth(),
        )
        // s is a snapshot for this composition. Each toggle writes s.copy with one field changed,
        // and the recomposition after that write refreshes s for the next switch.
        val s = settings.value
        PermissionSwitch("Участники могут писать", s.allowSendMessages) { settings.value = s.copy(allowSendMessages = it) }
        PermissionSwitch("Участники могут отправлять медиа", s.allowSendMedia) { settings.value = s.copy(allowSendMedia = it) }
        PermissionSwitch("Участники могут добавлять участников", s.allowAddMembers) { settings.value = s.copy(allowAddMembers = it) }
        PermissionSwitch("Участники могут изменять сообщения", s.allowEditMessages) { settings.value = s.copy(allowEditMessages = it) }
        // Shows the last save error, if any, below the switches.
        SheetError(error)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Отмена") }
            // saving is set before the coroutine starts, so a second tap is blocked at once.
            // saveGroupChatSettings receives the form states, both callbacks and the error and
            // saving flags.
            TextButton(
                onClick = {
                    saving.value = true
                    scope.launch { saveGroupChatSettings(info.id, title, description, settings, onUpdated, onDismiss, error, saving) }
                },
                enabled = !saving.value,
            ) { SaveButtonContent(saving) }
        }
    }
}

/**
 * The whole row toggles through toggleable. The Switch has a null onCheckedChange, so it only
 * shows the state and does not take the click.
 */
@Composable
private fun PermissionSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Участники чата. Управляют владелец и админы ([ChatMemberRole.isAdminOrAbove]); владельца и себя не
 * трогает никто. [onAddMembers] задан, если мне можно добавлять участников.
 */
@Composable
internal fun GroupChatMembersSheet(
    info: GroupChatInfo,
    myRole: ChatMemberRole,
    myUserId: String,
    onChanged: () -> Unit,
    onAddMembers: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts empty with loading true; reloadMembers fills it.
    val members = remember { mutableStateOf<List<ChatMemberInfo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the userId of the member with a request in flight. While it is non-null, every action
    // button in the list is disabled and that row shows a spinner.
    val busyId = remember { mutableStateOf<String?>(null) }
    // Holds the member awaiting kick confirmation; while it is non-null the dialog below is shown.
    val confirmKick = remember { mutableStateOf<ChatMemberInfo?>(null) }
    // Keyed on the chat id, so members load when the sheet first appears and again if it is shown
    // for another chat.
    LaunchedEffect(info.id) { reloadMembers(scope, loading, info.id, members, error) }

    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        // The count reflects the loaded list, so it reads 0 until the first load returns.
        SheetHeader("Участники: ${members.value.size}", onDismiss) {
            // The Add button exists only when the caller passed onAddMembers.
            if (onAddMembers != null) TextButton(onClick = onAddMembers) { Text("Добавить") }
        }
        SheetError(error)
        // The spinner shows only while loading with nothing to display. Reloads after an action
        // keep the old list visible.
        if (loading.value && members.value.isEmpty()) CircularProgressIndicator(Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by userId, so each row keeps its state when the list is reloaded.
            items(members.value, key = { it.userId }) { member ->
                val isOwner = memberIsOwner(member.role, member.userId, info.createdBy)
                AppListRow(
                    leading = { AvatarView(PostAuthor(member.userId, member.firstName, member.lastName, member.profilePhoto), AppDimens.listAvatar) },
                    trailing = { if (busyId.value == member.userId) CircularProgressIndicator(Modifier.size(16.dp)) },
                ) {
                    AppListTitle(member.fullName)
                    // The owner label comes from memberIsOwner, which also checks createdBy, not
                    // from the stored role alone.
                    AppListSubtitle(if (isOwner) ChatMemberRole.OWNER.labelRu else member.role.labelRu)
                    // Management buttons appear only for a viewer who is admin or above, and only
                    // on rows that are neither the owner nor the viewer.
                    if (myRole.isAdminOrAbove && !isOwner && member.userId != myUserId) {
                        Row {
                            // Existing admins get a demote button and everyone else gets promote.
                            // Both actions receive the states they need to mark busy, reload and
                            // report errors.
                            if (member.role == ChatMemberRole.ADMIN) {
                                TextButton(
                                    onClick = DemoteAdminAction(member, scope, busyId, info.id, onChanged, loading, members, error),
                                    enabled = busyId.value == null,
                                ) { Text("Снять админа") }
                            } else {
                                TextButton(
                                    onClick = PromoteAdminAction(member, scope, busyId, info.id, onChanged, loading, members, error),
                                    enabled = busyId.value == null,
                                ) { Text("Сделать админом") }
                            }
                            // No request is sent here. ShowKickConfirmAction receives confirmKick,
                            // which brings up the confirmation dialog below.
                            TextButton(onClick = ShowKickConfirmAction(member, confirmKick), enabled = busyId.value == null) {
                                Text("Исключить")
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only clears confirmKick. Confirming clears it, then sets busyId
    // before kickChatMember runs, which keeps every action disabled until that call clears busyId.
    confirmKick.value?.let { member ->
        AlertDialog(
            onDismissRequest = { confirmKick.value = null },
            text = { Text("Исключить из чата: ${member.fullName}?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmKick.value = null
                    busyId.value = member.userId
                    scope.launch { kickChatMember(info.id, member, onChanged, scope, loading, members, error, busyId) }
                }) { Text("Исключить") }
            },
            dismissButton = { TextButton(onClick = { confirmKick.value = null }) { Text("Отмена") } },
        )
    }
}

/** Друзья, которых ещё нет в чате, с отметками; «Готово» без отметок просто закрывает. */
@Composable
internal fun AddChatMembersSheet(chatId: String, memberIds: Set<String>, onAdded: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Ids of the checked friends, toggled by the FriendPicker rows.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Friends load once per sheet; a load failure goes to the same error state that submitting
    // uses.
    val friends = rememberFriends(error)
    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        SheetHeader("Добавить участников", onDismiss) {
            TextButton(
                onClick = {
                    if (selected.value.isEmpty()) {
                        // With nothing checked there is nothing to send, so Done just closes
                        // without a request.
                        onDismiss()
                    } else {
                        // Marked as saving before the launch, which blocks repeat taps while
                        // submitAddChatMembers runs.
                        saving.value = true
                        scope.launch { submitAddChatMembers(chatId, selected, onAdded, onDismiss, error, saving) }
                    }
                },
                enabled = !saving.value,
            ) { AddChatMembersButtonLabel(selected) }
        }
        SheetError(error)
        // Friends already in the chat are filtered out by id, so only newcomers can be picked.
        FriendPicker(friends.filter { it.id !in memberIds }, selected)
    }
}

/** Новый групповой чат: название и друзья; созданный чат открывается. */
@Composable
internal fun CreateGroupChatSheet(onCreated: (ChatListItem) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val error = remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val friends = rememberFriends(error)
    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        SheetHeader("Новый чат", onDismiss) {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // The title and checked ids go to Api.createChat on the IO dispatcher.
                        // Success passes the created chat to onCreated, and failure shows its
                        // message. An empty title or an empty selection is not checked here.
                        runCatching { withContext(Dispatchers.IO) { Api.createChat(title, selected.value.toList()) } }
                            .onSuccess(onCreated)
                            .onFailure { error.value = it.message }
                        // Cleared after success or failure, which enables the button again.
                        saving = false
                    }
                },
                enabled = !saving,
            ) { Text("Создать") }
        }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Название чата") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        SheetError(error)
        // Every friend is offered, since a new chat has no members to exclude.
        FriendPicker(friends, selected)
    }
}

@Composable
private fun rememberFriends(error: MutableState<String?>): List<FriendUser> {
    // Starts empty, so pickers show no rows until the fetch returns.
    var friends by remember { mutableStateOf<List<FriendUser>>(emptyList()) }
    // Keyed on Unit, so the fetch runs once when the calling sheet enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) {
        // fetchFriends runs on the IO dispatcher. On failure the list stays empty and the message
        // goes to the caller's error state.
        runCatching { withContext(Dispatchers.IO) { fetchFriends() } }
            .onSuccess { friends = it }
            .onFailure { error.value = it.message }
    }
    // The value is read from state, so callers recompose when the list arrives.
    return friends
}

@Composable
private fun ColumnScope.FriendPicker(friends: List<FriendUser>, selected: MutableState<Set<String>>) {
    LazyColumn(Modifier.weight(1f)) {
        items(friends, key = { it.id }) { friend ->
            val checked = friend.id in selected.value
            // The click covers the whole row. The Checkbox has a null onCheckedChange and only
            // reflects checked.
            AppListRow(
                modifier = Modifier.clickable(onClick = ToggleFriendClick(checked, friend, selected)),
                leading = { AvatarView(PostAuthor(friend.id, friend.firstName, friend.lastName, friend.profilePhoto), AppDimens.listAvatar) },
                trailing = { Checkbox(checked = checked, onCheckedChange = null) },
            ) {
                AppListTitle(friend.fullName)
            }
        }
    }
}

@Composable
private fun SheetHeader(title: String, onDismiss: () -> Unit, action: @Composable () -> Unit) {
    // Close sits on the left, the weighted title in the middle and the caller's action on the
    // right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onDismiss) { Text("Закрыть") }
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        action()
    }
}

@Composable
private fun SheetError(error: MutableState<String?>) {
    // Nothing is drawn while error is null. A message stays on screen until something sets error
    // back to null.
    error.value?.let {
        Text(
            it,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
