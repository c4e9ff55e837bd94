package ru.welberen.mobile.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import ru.welberen.mobile.AuthStore
import ru.welberen.mobile.network.RealtimeHub

/**
 * Доставка уведомлений без FCM (нет Google Play Services или токена): foreground-сервис держит
 * realtime-подключение к порталу и показывает события локальными уведомлениями через
 * [LocalPushNotifier]. Пока приложение на экране, уведомления о сообщениях там и пропускаются.
 */
class RealtimePushService : Service() {
    private var hub: RealtimeHub? = null

    private val events = object : RealtimeHub.Events {
        override fun onNotificationCreated(title: String?, message: String?) {
            LocalPushNotifier.showSimple(this@RealtimePushService, title ?: "Уведомление", message.orEmpty())
        }

        override fun onFriendRequestChanged() {}

        override fun onMessageActivity() {}

        override fun onNewsAdded(newsId: String?, title: String?, lead: String?, imageUrl: String?) {
            LocalPushNotifier.showNews(this@RealtimePushService, newsId.orEmpty(), title.orEmpty(), lead, imageUrl)
        }

        override fun onMessageReceived(
            title: String,
            body: String,
            conversationId: String,
            chatId: String,
            senderId: String,
            messageId: String,
            senderAvatar: String?,
        ) {
            LocalPushNotifier.showMessage(
                this@RealtimePushService, title, body, conversationId, chatId, senderId, messageId, senderAvatar,
            )
        }

        override fun onUnreadCountChanged(conversationId: String, unreadCount: Int) {}
    }

    override fun onCreate() {
        super.onCreate()
        LocalPushNotifier.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, LocalPushNotifier.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Подключено к порталу")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        startForeground(FOREGROUND_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (hub == null) {
            val app = applicationContext
            hub = RealtimeHub(
                tokenProvider = { AuthStore.getToken(app) },
                userIdProvider = { AuthStore.getUserId(app) },
            ).also { it.start(events) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        hub?.stop()
        hub = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val FOREGROUND_ID = 7001

        /** Запускает сервис, если есть сохранённая сессия; повторный запуск ничего не меняет. */
        fun startIfNeeded(context: Context) {
            if (AuthStore.getToken(context).isNullOrBlank()) return
            context.startForegroundService(Intent(context, RealtimePushService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimePushService::class.java))
        }
    }
}
