/*
 * Builds the whole chat view from local state. One message list is fed by the first load, by
 * realtime ticks and by each send, edit or reaction. Below the list, exactly one bottom panel is
 * shown, chosen from forward targets, edit, reaction details, message actions or the normal input.
 * The row list is rebuilt from the messages, with day separators added and duplicate ids removed.
 * In a group chat, group info and members load separately and decide the header buttons and the
 * panels shown over the list. Recording ties together the record gesture, the permission launcher,
 * a MediaRecorder state and, for circles, a locked camera.
 */
package ru.welberen.mobile.ui.messages

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMemberInfo
import ru.welberen.mobile.data.ChatMemberRole
import ru.welberen.mobile.data.ChatMessage
import ru.welberen.mobile.data.GroupChatInfo
import ru.welberen.mobile.data.OnlineStore
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.ReplyPreview
import ru.welberen.mobile.data.StickerContent
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.formatChatDayLabel
import ru.welberen.mobile.ui.components.formatLastSeenSubtitle
import ru.welberen.mobile.ui.components.formatMessageClock
import ru.welberen.mobile.ui.feed.MediaViewerDialog
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Переписка (личная или групповая): история с разделителями дней, отметка о прочтении, отправка
 * текста, ответа, смайлов, стикеров и фото, правка своих сообщений, реакции, выбор и пересылка.
 * Шапка показывает присутствие собеседника или число участников группы и мою роль; в группе — участники,
 * настройки, выход и удаление чата, как позволяет роль. В личном чате — запись голосового и видеокружка.
 * Новые сообщения приходят по realtime-тику [refreshTick].
 */
@Composable
fun ChatScreen(
    chat: ChatListItem,
    myUserId: String,
    refreshTick: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isGroup = chat.kind == ChatKind.GROUP
    // The single source of the shown history. Loading, sending, editing and reacting all replace
    // this list rather than change it in place.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val replyingTo = remember { mutableStateOf<ReplyPreview?>(null) }
    // selectionMode and selectedIds collect messages to forward. selectedMessage opens the actions
    // panel for one message. They are separate states.
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val editDraft = remember { mutableStateOf("") }
    var editTarget by remember { mutableStateOf<ChatMessage?>(null) }
    var reactionsOf by remember { mutableStateOf<ChatMessage?>(null) }
    // Non-null ids open the forward panel; forwarding is true while the forward request runs.
    val forwardIds = remember { mutableStateOf<List<String>?>(null) }
    val forwarding = remember { mutableStateOf(false) }
    var forwardChoices by remember { mutableStateOf<List<ChatListItem>>(emptyList()) }
    // Both start from the list item's values and are updated when the chat is marked read.
    val peerLastSeen = remember { mutableStateOf(chat.lastSeen) }
    val peerAvatar = remember { mutableStateOf(chat.avatarUrl.orEmpty()) }
    var groupMeta by remember { mutableStateOf<Pair<GroupChatInfo, List<ChatMemberInfo>>?>(null) }
    // Full-screen attachments, shown by the feed's MediaViewerDialog.
    val mediaViewer = remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    var text by remember { mutableStateOf("") }
    var pickerOpen by remember { mutableStateOf(false) }
    var pickerTab by remember { mutableStateOf(ChatPickerTab.Emoji) }
    // The set of online user ids, used for the peer's presence subtitle.
    val onlineIds by OnlineStore.onlineIds.collectAsState()
    // The tick value at opening, remembered once. It lets the tick effect skip its first run,
    // because the first load already covers it.
    val openedAtTick = remember { refreshTick }
    // "settings", "members" or "add": a group panel shown in place of the messages.
    var groupPanel by remember { mutableStateOf<String?>(null) }
    // Recording: "voice" or "circle" (a tap on the record button switches), the recorder while it runs.
    val recordMode = remember { mutableStateOf("voice") }
    // The recorder is non-null only while recording. previewCamera is the camera the circle
    // preview opened. lockedCameraState holds it while a circle recording uses it, so it can be
    // locked back afterwards.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    val lockedCameraState = remember { mutableStateOf<Camera?>(null) }
    val previewCamera = remember { mutableStateOf<Camera?>(null) }
    var recordFile by remember { mutableStateOf<File?>(null) }
    var recordSeconds by remember { mutableIntStateOf(0) }
    var recordDragX by remember { mutableFloatStateOf(0f) }
    var recordCancelHint by remember { mutableStateOf(false) }
    // Counts answers from the permission dialog, and serves as a key that rebuilds the circle
    // preview.
    var permissionsAsked by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionsAsked++
    }
    // Hands the effect scope and both states to RecorderCameraDisposable, whose result is this
    // effect's dispose action. Keyed on Unit, it is set up once for the screen.
    DisposableEffect(Unit) { RecorderCameraDisposable(this, recorderState, lockedCameraState) }
    // Keyed on whether a recording runs. When recording starts, the count goes to 0 and rises once
    // a second. When it stops, the effect runs again, resets to 0 and leaves the loop at once.
    LaunchedEffect(recorderState.value != null) {
        recordSeconds = 0
        while (recorderState.value != null) {
            delay(1000)
            recordSeconds++
        }
    }

    // The first load runs once per chat id: the history, then the read mark and presence, then
    // group info for groups. A failed history load shows its message. A failed group info load
    // leaves meta null, which hides the group controls.
    LaunchedEffect(chat.id) {
        runCatching { withContext(Dispatchers.IO) { loadChatMessages(chat, myUserId) } }
            .onSuccess { messages.value = it }
            .onFailure { error.value = it.message }
        withContext(Dispatchers.IO) {
            markReadAndLoadPresence(chat, chat.isSavedMessages, myUserId, peerLastSeen, peerAvatar)
        }
        if (isGroup) {
            runCatching { withContext(Dispatchers.IO) { loadGroupMeta(chat) } }.onSuccess { groupMeta = it }
        }
    }

    // A realtime tick (a message sent or received anywhere) brings in the chat's latest messages,
    // keeping the order shown. New ones from others are marked read while the chat is open; the
    // read mark's own unread event ticks again, but then nothing new comes.
    LaunchedEffect(refreshTick) {
        // Skips the first run, when the tick still equals its opening value.
        if (refreshTick == openedAtTick) return@LaunchedEffect
        val fresh = withContext(Dispatchers.IO) { loadFreshMessages(chat, myUserId) }
        val shown = messages.value.map { it.id }.toSet()
        val added = fresh.filter { it.id !in shown }
        // Shown messages are swapped for their fresh copies, which brings in edits and reactions.
        // New ids go at the end in the order loaded. For example, shown [a, b] with fresh [b', c]
        // becomes [a, b', c].
        messages.value = messages.value.map { old -> fresh.firstOrNull { it.id == old.id } ?: old } + added
        if (added.any { !it.isFromMe }) {
            withContext(Dispatchers.IO) {
                markReadAndLoadPresence(chat, chat.isSavedMessages, myUserId, peerLastSeen, peerAvatar)
            }
        }
    }

    // The peer is told when the draft becomes non-empty and again when it is emptied.
    LaunchedEffect(chat.id) {
        // drop(1) skips the value present at start, so opening a chat sends no typing state.
        // snapshotFlow emits only when the value changes, so only flips between blank and
        // non-blank are sent.
        snapshotFlow { text.isNotBlank() }.drop(1).collect { typing ->
            withContext(Dispatchers.IO) { sendTypingState(chat, chat.conversationKey(myUserId), typing) }
        }
    }

    // Keyed on whether the forward panel is open. The targets load once when it opens, not on
    // every selection change.
    LaunchedEffect(forwardIds.value != null) {
        if (forwardIds.value != null) {
            runCatching { withContext(Dispatchers.IO) { forwardTargets(myUserId, chat) } }
                .onSuccess { forwardChoices = it }
                .onFailure { error.value = it.message }
        }
    }

    // A cancelled pick gives null and sends nothing. sendPickedPhoto gets the current reply both
    // as an id and as a preview, plus the states it updates.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                sendPickedPhoto(sending, context, uri, chat, replyingTo.value?.id, replyingTo.value, messages, replyingTo, error)
            }
        }
    }

    // Shared by text, sticker and recorded sends. The reply is captured before the launch, so
    // clearing it during the request does not change what is sent. On success the returned message
    // is appended and the reply cleared; on failure the error line shows the message.
    fun send(request: (replyId: String?) -> ChatMessage) {
        val reply = replyingTo.value
        sending.value = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { request(reply?.id) } }
                .onSuccess {
                    messages.value = messages.value + it
                    replyingTo.value = null
                }
                .onFailure { error.value = it.message }
            // Released after either outcome, so the photo and send buttons work again.
            sending.value = false
        }
    }

    // True only when every named permission is granted.
    fun granted(vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    // Voice needs the microphone, and a circle needs the microphone and the camera. If they are
    // missing, the dialog opens and this press records nothing; the user must press again after
    // answering.
    fun startRecording() {
        val circle = recordMode.value == "circle"
        val needed = if (circle) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!granted(*needed)) {
            permissionLauncher.launch(needed)
            return
        }
        // A throw from startRecorder goes to the error line, and no recording state is set.
        runCatching { startRecorder(context, recordMode.value, previewCamera.value) }
            .onSuccess { (recorder, file) ->
                recordFile = file
                // For a circle, the preview camera is recorded as locked, so finishRecording can
                // lock it back.
                if (circle) lockedCameraState.value = previewCamera.value
                recorderState.value = recorder
            }
            .onFailure { error.value = it.message ?: "Не удалось начать запись" }
    }

    // A recording slid away to the left is thrown out; a finished one goes to the peer.
    fun finishRecording(cancelled: Boolean) {
        // With no running recorder or no file there is nothing to finish, so a release without a
        // started recording does nothing.
        val recorder = recorderState.value ?: return
        val file = recordFile ?: return
        val mode = recordMode.value
        // The duration is read before the recorder state is cleared, because clearing it resets
        // the timer to 0.
        val seconds = recordSeconds
        // Clearing the state first ends the timer loop and hides the recording hint before the
        // recorder is stopped.
        recorderState.value = null
        // MediaRecorder.stop throws when no valid data was recorded, for example after a very
        // short press. Such a take is handled like a cancel, and its file is removed.
        val stopped = runCatching { recorder.stop() }.isSuccess
        runCatching { recorder.release() }
        // Camera.lock takes the camera back from the recorder for this app.
        lockedCameraState.value?.let { runCatching { it.lock() } }
        lockedCameraState.value = null
        if (cancelled || !stopped) {
            file.delete()
            return
        }
        // A circle is sent as MP4 video and a voice note as MP4 audio.
        val mime = if (mode == "circle") "video/mp4" else "audio/mp4"
        // Goes through send, so the reply, the appending and the error handling match text
        // messages. The file is deleted once the upload call returns.
        send { replyId ->
            sendRecordedMedia(mode, chat.peerUserId.orEmpty(), file, mime, seconds, replyId).also { file.delete() }
        }
    }

    // Reads group info and members again after a change in the members or add panels; a failure
    // keeps the old data.
    fun reloadGroupMeta() {
        scope.launch { runCatching { withContext(Dispatchers.IO) { loadGroupMeta(chat) } }.onSuccess { groupMeta = it } }
    }

    // The screen closes through onBack only when the server accepts the leave or delete; otherwise
    // the error line shows the message.
    fun leaveOrDelete(delete: Boolean) {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { if (delete) Api.deleteChat(chat.id) else Api.leaveChat(chat.id) } }
                .onSuccess { onBack() }
                .onFailure { error.value = it.message }
        }
    }

    // Blank drafts are not sent. The field is cleared before the request starts, and a failed send
    // does not put the text back.
    fun sendText() {
        val body = text.trim()
        if (body.isEmpty()) return
        text = ""
        send { replyId -> sendTextMessage(chat, body, replyId) }
    }

    // A message can come in twice, by the realtime refresh and as the answer to its own send.
    val rows = remember(messages.value) {
        // A day row is added whenever the day label differs from the previous message's, keyed by
        // that day's first message. For example, two messages yesterday and one today give Day,
        // Msg, Msg, Day, Msg.
        buildList {
            var day: String? = null
            // distinctBy keeps the first copy of each id, so the row keys in the lazy list stay
            // unique.
            messages.value.distinctBy { it.id }.forEach { m ->
                val label = formatChatDayLabel(m.createdAt)
                if (label != day) {
                    add(ChatRow.Day(label, "day:${m.id}"))
                    day = label
                }
                add(ChatRow.Msg(m))
            }
        }
    }
    val listState = rememberLazyListState()
    // Jumps to the newest row whenever the number of rows changes, including after the first load.
    LaunchedEffect(rows.size) {
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
    }

    val meta = groupMeta
    // The role comes from my member entry, with the chat's creator also considered. It stays null
    // until group info loads, and a null role hides every group control.
    val myRole = meta?.let { (info, members) ->
        resolveMyChatRole(members.firstOrNull { it.userId == myUserId }?.role?.name, info.createdBy, myUserId)
    }
    val c = AppTheme.colors
    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            // In selection mode the whole header becomes a count with forward and cancel.
            if (selectionMode.value) {
                GlassScreenHeader(
                    title = "Выбрано: ${selectedIds.value.size}",
                    belowTitleContent = {
                        Row(Modifier.padding(horizontal = 8.dp)) {
                            // Forward copies the selected ids; the selection is cleared only after
                            // a target is picked.
                            TextButton(
                                onClick = { forwardIds.value = selectedIds.value.toList() },
                                enabled = selectedIds.value.isNotEmpty() && !forwarding.value,
                            ) { Text("Переслать") }
                            TextButton(onClick = {
                                selectionMode.value = false
                                selectedIds.value = emptySet()
                            }) { Text("Отмена") }
                        }
                    },
                )
            } else {
                GlassScreenHeader(
                    title = meta?.first?.title ?: chat.title,
                    onBack = onBack,
                    subtitle = when {
                        // The subtitle shows the member count and role once the group has loaded.
                        // It is empty for a group still loading and for saved messages. Otherwise
                        // it shows presence from the online set and the last seen time.
                        meta != null && myRole != null -> "Участников: ${meta.first.memberCount} · ${myRole.labelRu}"
                        isGroup || chat.isSavedMessages -> null
                        else -> formatLastSeenSubtitle(chat.peerUserId in onlineIds, peerLastSeen.value)
                    },
                    leadingContent = {
                        AvatarView(PostAuthor(chat.id, chat.title, "", peerAvatar.value.ifBlank { null }), 36.dp)
                    },
                    belowTitleContent = if (myRole == null) null else {
                        {
                            Row(Modifier.padding(horizontal = 8.dp)) {
                                TextButton(onClick = { groupPanel = "members" }) { Text("Участники") }
                                // Settings need admin or higher and deleting the chat needs the
                                // owner role. Any member can open the members panel or leave.
                                if (myRole.isAdminOrAbove) TextButton(onClick = { groupPanel = "settings" }) { Text("Настройки") }
                                TextButton(onClick = { leaveOrDelete(delete = false) }) { Text("Покинуть") }
                                if (myRole == ChatMemberRole.OWNER) {
                                    TextButton(onClick = { leaveOrDelete(delete = true) }) { Text("Удалить чат") }
                                }
                            }
                        }
                    },
                )
            }
            // The error line stays until it is tapped.
            error.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { error.value = null }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            val panel = groupPanel
            // A group panel replaces the message list and the input until it is closed.
            // return@Column skips the rest of the column.
            if (panel != null && meta != null && myRole != null) {
                val (info, members) = meta
                // Any value other than settings and members opens the add sheet, which returns to
                // members when dismissed. The add button exists only for admins, or when the group
                // lets members add others.
                when (panel) {
                    "settings" -> GroupChatSettingsSheet(
                        info = info,
                        onUpdated = { groupMeta = it to members },
                        onDismiss = { groupPanel = null },
                    )
                    "members" -> GroupChatMembersSheet(
                        info = info,
                        myRole = myRole,
                        myUserId = myUserId,
                        onChanged = ::reloadGroupMeta,
                        onAddMembers = if (myRole.isAdminOrAbove || info.settings.allowAddMembers) {
                            { groupPanel = "add" }
                        } else {
                            null
                        },
                        onDismiss = { groupPanel = null },
                    )
                    else -> AddChatMembersSheet(
                        chatId = info.id,
                        memberIds = members.map { it.userId }.toSet(),
                        onAdded = ::reloadGroupMeta,
                        onDismiss = { groupPanel = "members" },
                    )
                }
                return@Column
            }

            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // Day rows have their own keys, so they never clash with message ids. A long press
                // turns on selection mode and selects the pressed message.
                items(rows, key = { row ->
                    when (row) {
                        is ChatRow.Day -> row.key
                        is ChatRow.Msg -> row.message.id
                    }
                }) { row ->
                    when (row) {
                        is ChatRow.Day -> Text(
                            row.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = c.secondaryText,
                            textAlign = TextAlign.Center,
                        )
                        is ChatRow.Msg -> MessageBubble(
                            message = row.message,
                            selected = row.message.id in selectedIds.value,
                            onTap = MessageTapHandler(selectionMode, selectedIds, error, selectedMessage),
                            onLongPress = { msg ->
                                selectionMode.value = true
                                SelectMessageHandler(selectedIds, error, selectionMode)(msg)
                            },
                            onOpenMedia = MediaViewerOpener(mediaViewer),
                        )
                    }
                }
            }

            // One modifier shared by every bottom panel: background, insets for the navigation bar
            // and the keyboard, then padding.
            val bottom = Modifier
                .fillMaxWidth()
                .background(c.chatInputBg)
                .navigationBarsPadding()
                .imePadding()
                .padding(8.dp)
            val target = editTarget
            val actionsFor = selectedMessage.value
            val details = reactionsOf
            // Only one bottom panel shows, in this priority: forward targets, edit, reaction
            // details, message actions, then the normal input.
            when {
                forwardIds.value != null -> Column(bottom) {
                    Text("Куда переслать", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(8.dp))
                    Column(
                        Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Tapping a target is blocked while a forward runs. The ids are captured
                        // at the tap and handed to forwardSelected.
                        forwardChoices.forEach { choice ->
                            Text(
                                choice.title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        enabled = !forwarding.value,
                                        onClick = PickTargetAction({ picked ->
                                            val ids = forwardIds.value.orEmpty()
                                            // Selection is cleared at once, before the forward
                                            // request finishes.
                                            forwarding.value = true
                                            selectionMode.value = false
                                            selectedIds.value = emptySet()
                                            scope.launch { forwardSelected(ids, picked, forwarding, forwardIds, error) }
                                        }, choice),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 12.dp),
                            )
                        }
                    }
                    // Cancel closes the panel and keeps the selection as it was.
                    TextButton(onClick = { forwardIds.value = null }) { Text("Отмена") }
                }
                target != null -> Column(bottom) {
                    EditDraftField(editDraft)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { editTarget = null }) { Text("Отмена") }
                        // The edit panel closes at once. When the server answers, the edited
                        // message replaces the old one by id.
                        TextButton(onClick = {
                            val newText = editDraft.value.trim()
                            editTarget = null
                            scope.launch {
                                runCatching { withContext(Dispatchers.IO) { submitEditMessage(target, newText, chat) } }
                                    .onSuccess { updated ->
                                        messages.value = messages.value.map { if (it.id == target.id) updated else it }
                                    }
                                    .onFailure { error.value = it.message }
                            }
                        }) { Text("Сохранить") }
                    }
                }
                details != null -> Column(bottom) {
                    // ReactionDetailsContent returns a composable, which is called right away with
                    // ().
                    ReactionDetailsContent(
                        reactionDetails = details.reactions.entries.toList(),
                        myUserId = myUserId,
                        isGroup = isGroup,
                        peerUserId = chat.peerUserId.orEmpty(),
                        peerTitle = chat.title,
                    )()
                    TextButton(onClick = { reactionsOf = null }) { Text("Закрыть") }
                }
                actionsFor != null -> Column(bottom) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The quick reactions are read from Api.getCommonReactionEmojis each time
                        // this panel recomposes.
                        Api.getCommonReactionEmojis().forEach { emoji ->
                            Text(
                                emoji,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable {
                                        // The toggler is built with the screen's state and then
                                        // called with the message and the emoji.
                                        ReactionToggler(myUserId, scope, messages, selectedMessage, error)(actionsFor, emoji)
                                    }
                                    .padding(6.dp),
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                    // Reply stores a preview of the message and closes the actions, so the input
                    // returns with the reply bar.
                    TextButton(onClick = {
                        replyingTo.value = actionsFor.asReplyPreview()
                        selectedMessage.value = null
                    }) { Text("Ответить") }
                    // Only one's own messages can be edited.
                    if (actionsFor.isFromMe) {
                        // The draft starts from the message's current text, or empty when the
                        // message has none.
                        TextButton(onClick = {
                            editDraft.value = actionsFor.content.orEmpty()
                            editTarget = actionsFor
                            selectedMessage.value = null
                        }) { Text("Изменить") }
                    }
                    // The who-reacted entry appears only when the message has reactions.
                    if (actionsFor.reactions.isNotEmpty()) {
                        TextButton(onClick = {
                            reactionsOf = actionsFor
                            selectedMessage.value = null
                        }) { Text("Кто отреагировал") }
                    }
                    TextButton(onClick = { selectedMessage.value = null }) { Text("Закрыть") }
                }
                else -> Column(bottom) {
                    replyingTo.value?.let { reply ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Ответ: ${reply.previewText()}",
                                modifier = Modifier.weight(1f),
                                color = blue800,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            IconButton(onClick = { replyingTo.value = null }) {
                                Icon(Icons.Filled.Close, contentDescription = "Отменить ответ")
                            }
                        }
                    }
                    // While recording, the hint follows the finger left through recordDragX and
                    // turns red past the cancel threshold.
                    if (recorderState.value != null) {
                        Text(
                            if (recordCancelHint) "Отпустите, чтобы отменить" else "Запись ${formatVoiceClock(recordSeconds)} · влево — отмена",
                            modifier = Modifier
                                .offset { IntOffset(recordDragX.roundToInt(), 0) }
                                .padding(8.dp),
                            color = if (recordCancelHint) MaterialTheme.colorScheme.error else blue800,
                        )
                    }
                    // Voice and circles go to a direct peer only (sendRecordedMedia has no group path).
                    if (!isGroup && recordMode.value == "circle") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Made again once the permission dialog answers, so the camera opens then.
                            key(permissionsAsked) { CirclePreview(previewCamera, error) }
                        }
                    }
                    if (pickerOpen) {
                        // An emoji is added to the draft. A sticker is sent at once as encoded
                        // sticker content and closes the panel.
                        ChatEmojiStickerPanel(
                            tab = pickerTab,
                            onTabChange = { pickerTab = it },
                            onEmoji = { text += it },
                            onSticker = { sticker ->
                                pickerOpen = false
                                send { replyId -> sendStickerMessage(chat, StickerContent.encode(sticker.url), replyId) }
                            },
                            onClose = { pickerOpen = false },
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled while a send runs.
                        IconButton(onClick = { photoPicker.launch("image/*") }, enabled = !sending.value) {
                            Icon(Icons.Outlined.Image, contentDescription = "Фото")
                        }
                        IconButton(onClick = { pickerOpen = !pickerOpen }) {
                            Icon(Icons.Outlined.EmojiEmotions, contentDescription = "Смайлы и стикеры")
                        }
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Сообщение") },
                            maxLines = 4,
                        )
                        // The record button appears only in direct chats.
                        if (!isGroup) {
                            val circle = recordMode.value == "circle"
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .pointerInput(Unit) {
                                        // 100 dp to the left, in pixels; releasing beyond this
                                        // cancels the recording.
                                        val threshold = -100.dp.toPx()
                                        awaitEachGesture {
                                            // Each gesture goes to awaitRecordGesture with
                                            // callbacks for the mode switch, dragging, the cancel
                                            // hint, press and release. Switching to circle without
                                            // the camera permission asks for the camera and the
                                            // microphone.
                                            awaitRecordGesture(
                                                onToggleMode = {
                                                    recordMode.value = if (recordMode.value == "circle") "voice" else "circle"
                                                    if (recordMode.value == "circle" && !granted(Manifest.permission.CAMERA)) {
                                                        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                                                    }
                                                },
                                                onDragX = { recordDragX = it },
                                                onCancelHintChange = { recordCancelHint = it },
                                                onPressRecord = ::startRecording,
                                                cancelThreshold = threshold,
                                                onReleaseRecord = ::finishRecording,
                                            )
                                        }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    if (circle) Icons.Outlined.Videocam else Icons.Outlined.Mic,
                                    contentDescription = if (circle) "Записать кружок" else "Записать голосовое",
                                    tint = if (recorderState.value != null) MaterialTheme.colorScheme.error else blue800,
                                )
                            }
                        }
                        // Send is enabled only for a non-blank draft while no other send runs.
                        IconButton(onClick = ::sendText, enabled = text.isNotBlank() && !sending.value) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = blue800)
                        }
                    }
                }
            }
        }
    }
    // Shown whenever the viewer state is set; closing the viewer clears it.
    mediaViewer.value?.let { (media, index) ->
        MediaViewerDialog(media, index) { mediaViewer.value = null }
    }
}

/**
 * Draws one message, aligned right for mine and left for others, at most 300 dp wide, with tap and
 * long press on the whole bubble. The content is one of: a sticker, a video circle, a voice note,
 * or images followed by text. Reactions and the time follow.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: ChatMessage,
    selected: Boolean,
    onTap: (ChatMessage) -> Unit,
    onLongPress: (ChatMessage) -> Unit,
    onOpenMedia: (List<String>, Int) -> Unit,
) {
    val c = AppTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        contentAlignment = if (message.isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    when {
                        // The selected colour takes precedence over the mine and other colours.
                        selected -> blue800.copy(alpha = 0.25f)
                        message.isFromMe -> c.bubbleMine
                        else -> c.bubbleOther
                    },
                )
                .combinedClickable(onClick = { onTap(message) }, onLongClick = { onLongPress(message) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (message.isForwarded) {
                Text("Пересланное сообщение", style = MaterialTheme.typography.labelSmall, color = c.secondaryText)
            }
            message.replyTo?.let { reply ->
                Text(
                    reply.previewText(),
                    style = MaterialTheme.typography.bodySmall,
                    color = blue800,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val sticker = message.stickerUrl
            if (sticker != null) {
                AsyncImage(model = sticker, contentDescription = "Стикер", modifier = Modifier.size(120.dp))
            } else if (message.isVideoCircle) {
                CircleMessageBubble(message)
            } else if (message.isVoice) {
                VoiceMessageBubble(message)
            } else {
                // Attachments whose address contains "/voice/" are left out of the images. The
                // index passed on refers to this filtered list.
                val media = message.attachmentUrls.filterNot { it.contains("/voice/") }
                media.forEachIndexed { index, url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "Вложение",
                        modifier = Modifier
                            .size(200.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenMedia(media, index) },
                        contentScale = ContentScale.Crop,
                    )
                }
                if (!message.content.isNullOrBlank()) Text(message.content, color = c.onSurface)
            }
            if (message.reactions.isNotEmpty()) {
                // Each reaction shows its emoji and user count. For example, {A: [u1, u2], B:
                // [u3]} gives "A 2  B 1".
                Text(
                    message.reactions.entries.joinToString("  ") { (emoji, users) -> "$emoji ${users.size}" },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The time, with "изменено" added when the message has an edit time.
            Text(
                listOfNotNull(formatMessageClock(message.createdAt), "изменено".takeIf { message.editedAt != null })
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = c.secondaryText,
            )
        }
    }
}
