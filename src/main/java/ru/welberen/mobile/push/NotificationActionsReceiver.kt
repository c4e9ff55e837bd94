package ru.welberen.mobile.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread
import ru.welberen.mobile.SimpleGraphQl
import ru.welberen.mobile.data.Api

/**
 * Кнопки уведомления о сообщении из [LocalPushNotifier.showMessage]: «Ответить» и «Прочитано».
 *
 * The network call runs on its own thread under goAsync, and the notification is cancelled once
 * it has finished, whether it succeeded or not.
 */
class NotificationActionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val notificationId = intent.getIntExtra("notificationId", 0)
        val conversationId = intent.getStringExtra("conversationId").orEmpty()
        val chatId = intent.getStringExtra("chatId").orEmpty()
        val senderId = intent.getStringExtra("senderId").orEmpty()
        val replyText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
        val pending = goAsync()
        thread {
            try {
                // The process may have been started for this broadcast alone, so the client is
                // initialised here, as IncomingCallActivity does before its own background call.
                SimpleGraphQl.init(app)
                when (intent.action) {
                    // A group message carries its chatId; a direct one only the sender.
                    ACTION_REPLY -> when {
                        replyText.isBlank() -> Unit
                        chatId.isNotBlank() -> Api.sendChatMessage(chatId, replyText)
                        senderId.isNotBlank() -> Api.sendDirectMessage(senderId, replyText)
                    }
                    ACTION_MARK_READ -> Api.markConversationAsRead(conversationId)
                }
            } catch (e: Exception) {
                Log.w(TAG, "notification action ${intent.action} failed: ${e.message}")
            } finally {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(notificationId)
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "NotifyActions"
        const val ACTION_REPLY = "ru.welberen.mobile.NOTIFY_REPLY"
        const val ACTION_MARK_READ = "ru.welberen.mobile.NOTIFY_MARK_READ"
        const val KEY_REPLY_TEXT = "reply_text"
    }
}
