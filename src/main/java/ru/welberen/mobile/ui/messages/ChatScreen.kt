package ru.welberen.mobile.ui.messages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMemberInfo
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
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Переписка (личная или групповая): история с разделителями дней, отметка о прочтении, отправка
 * текста, ответа, смайлов, стикеров и фото, правка своих сообщений, реакции, выбор и пересылка.
 * Шапка показывает присутствие собеседника или число участников группы и мою роль.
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
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val replyingTo = remember { mutableStateOf<ReplyPreview?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val editDraft = remember { mutableStateOf("") }
    var editTarget by remember { mutableStateOf<ChatMessage?>(null) }
    var reactionsOf by remember { mutableStateOf<ChatMessage?>(null) }
    val forwardIds = remember { mutableStateOf<List<String>?>(null) }
    val forwarding = remember { mutableStateOf(false) }
    var forwardChoices by remember { mutableStateOf<List<ChatListItem>>(emptyList()) }
    val peerLastSeen = remember { mutableStateOf(chat.lastSeen) }
    val peerAvatar = remember { mutableStateOf(chat.avatarUrl.orEmpty()) }
    var groupMeta by remember { mutableStateOf<Pair<GroupChatInfo, List<ChatMemberInfo>>?>(null) }
    // Full-screen attachments (M18): the feed's MediaViewerDialog is to show this state.
    val mediaViewer = remember { mutableStateOf<Pair<List<PostMedia>, Int>?>(null) }
    var text by remember { mutableStateOf("") }
    var pickerOpen by remember { mutableStateOf(false) }
    var pickerTab by remember { mutableStateOf(ChatPickerTab.Emoji) }
    val onlineIds by OnlineStore.onlineIds.collectAsState()
    val openedAtTick = remember { refreshTick }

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
        if (refreshTick == openedAtTick) return@LaunchedEffect
        val fresh = withContext(Dispatchers.IO) { loadFreshMessages(chat, myUserId) }
        val shown = messages.value.map { it.id }.toSet()
        val added = fresh.filter { it.id !in shown }
        messages.value = messages.value.map { old -> fresh.firstOrNull { it.id == old.id } ?: old } + added
        if (added.any { !it.isFromMe }) {
            withContext(Dispatchers.IO) {
                markReadAndLoadPresence(chat, chat.isSavedMessages, myUserId, peerLastSeen, peerAvatar)
            }
        }
    }

    // The peer is told when the draft becomes non-empty and again when it is emptied.
    LaunchedEffect(chat.id) {
        snapshotFlow { text.isNotBlank() }.drop(1).collect { typing ->
            withContext(Dispatchers.IO) { sendTypingState(chat, chat.conversationKey(myUserId), typing) }
        }
    }

    LaunchedEffect(forwardIds.value != null) {
        if (forwardIds.value != null) {
            runCatching { withContext(Dispatchers.IO) { forwardTargets(myUserId, chat) } }
                .onSuccess { forwardChoices = it }
                .onFailure { error.value = it.message }
        }
    }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                sendPickedPhoto(sending, context, uri, chat, replyingTo.value?.id, replyingTo.value, messages, replyingTo, error)
            }
        }
    }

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
            sending.value = false
        }
    }

    fun sendText() {
        val body = text.trim()
        if (body.isEmpty()) return
        text = ""
        send { replyId -> sendTextMessage(chat, body, replyId) }
    }

    // A message can come in twice, by the realtime refresh and as the answer to its own send.
    val rows = remember(messages.value) {
        buildList {
            var day: String? = null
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
    LaunchedEffect(rows.size) {
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
    }

    val c = AppTheme.colors
    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            if (selectionMode.value) {
                GlassScreenHeader(
                    title = "Выбрано: ${selectedIds.value.size}",
                    belowTitleContent = {
                        Row(Modifier.padding(horizontal = 8.dp)) {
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
                val meta = groupMeta
                GlassScreenHeader(
                    title = meta?.first?.title ?: chat.title,
                    onBack = onBack,
                    subtitle = when {
                        meta != null -> {
                            val (info, members) = meta
                            val myRole = resolveMyChatRole(
                                members.firstOrNull { it.userId == myUserId }?.role?.name,
                                info.createdBy,
                                myUserId,
                            )
                            "Участников: ${info.memberCount} · ${myRole.labelRu}"
                        }
                        isGroup || chat.isSavedMessages -> null
                        else -> formatLastSeenSubtitle(chat.peerUserId in onlineIds, peerLastSeen.value)
                    },
                    leadingContent = {
                        AvatarView(PostAuthor(chat.id, chat.title, "", peerAvatar.value.ifBlank { null }), 36.dp)
                    },
                )
            }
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

            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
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

            val bottom = Modifier
                .fillMaxWidth()
                .background(c.chatInputBg)
                .navigationBarsPadding()
                .imePadding()
                .padding(8.dp)
            val target = editTarget
            val actionsFor = selectedMessage.value
            val details = reactionsOf
            when {
                forwardIds.value != null -> Column(bottom) {
                    Text("Куда переслать", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(8.dp))
                    Column(
                        Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        forwardChoices.forEach { choice ->
                            Text(
                                choice.title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        enabled = !forwarding.value,
                                        onClick = PickTargetAction({ picked ->
                                            val ids = forwardIds.value.orEmpty()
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
                    TextButton(onClick = { forwardIds.value = null }) { Text("Отмена") }
                }
                target != null -> Column(bottom) {
                    EditDraftField(editDraft)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { editTarget = null }) { Text("Отмена") }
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
                        Api.getCommonReactionEmojis().forEach { emoji ->
                            Text(
                                emoji,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable {
                                        ReactionToggler(myUserId, scope, messages, selectedMessage, error)(actionsFor, emoji)
                                    }
                                    .padding(6.dp),
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                    TextButton(onClick = {
                        replyingTo.value = actionsFor.asReplyPreview()
                        selectedMessage.value = null
                    }) { Text("Ответить") }
                    // Only one's own messages can be edited.
                    if (actionsFor.isFromMe) {
                        TextButton(onClick = {
                            editDraft.value = actionsFor.content.orEmpty()
                            editTarget = actionsFor
                            selectedMessage.value = null
                        }) { Text("Изменить") }
                    }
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
                    if (pickerOpen) {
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
                        IconButton(onClick = ::sendText, enabled = text.isNotBlank() && !sending.value) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = blue800)
                        }
                    }
                }
            }
        }
    }
}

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
            } else {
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
                Text(
                    message.reactions.entries.joinToString("  ") { (emoji, users) -> "$emoji ${users.size}" },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                listOfNotNull(formatMessageClock(message.createdAt), "изменено".takeIf { message.editedAt != null })
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = c.secondaryText,
            )
        }
    }
}
