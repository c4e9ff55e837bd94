/*
 * Uploads a picked image and sends it as a photo message, then appends the message the server
 * returns to the local list. On the IO dispatcher, the image is copied from its content URI into a
 * temporary cache file and uploaded. The result is then sent as a direct or a group message,
 * depending on the chat kind. Success appends the message and clears the reply state, and any
 * failure puts its message in the error state. The sending flag is set before the work and cleared
 * after either outcome.
 */
package ru.welberen.mobile.ui.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage
import ru.welberen.mobile.data.ReplyPreview

internal suspend fun sendPickedPhoto(
    sendingState: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    chat: ChatListItem,
    replyId: String?,
    replySnapshot: ReplyPreview?,
    messagesState: MutableState<List<ChatMessage>>,
    replyingToState: MutableState<ReplyPreview?>,
    errorState: MutableState<String?>,
) {
    sendingState.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // The millisecond timestamp gives each copy its own name in the cache directory.
            val tmp = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { out ->
                    input.copyTo(out)
                }
            } ?: error("Не удалось прочитать файл")
            // The copy is deleted whether the upload succeeds or throws.
            val uploaded = try { Api.uploadMessageAttachments(listOf("image/jpeg" to tmp)) } finally { tmp.delete() }
            // Direct messages get the upload result as a JSON string, while group messages get it
            // unchanged.
            when (chat.kind) {
                ChatKind.DIRECT -> Api.sendDirectMessage(
                    receiverId = chat.peerUserId ?: error("Нет peer"),
                    text = "📷 Фото",
                    attachmentsJson = uploaded.toString(),
                    replyToId = replyId,
                )
                ChatKind.GROUP -> Api.sendChatMessage(
                    chatId = chat.id,
                    text = "📷 Фото",
                    attachments = uploaded,
                    replyToId = replyId,
                )
            }
        }
    }.onSuccess { msg ->
        // Keep the reply shown locally when the server response omits it
        val withReply = if (msg.replyTo == null && replySnapshot != null) {
            msg.copy(isFromMe = true, replyToId = replySnapshot.id, replyTo = replySnapshot)
        } else {
            msg.copy(isFromMe = true)
        }
        messagesState.value = messagesState.value + withReply
        replyingToState.value = null
    }.onFailure { errorState.value = it.message }
    sendingState.value = false
}
