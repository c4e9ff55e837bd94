/*
 * Posts Android tray notifications for chat messages, news and generic events on one
 * high-importance channel, which ensureChannel creates before each post if it is missing. Each
 * show method can first drop the post while the app is on screen. showMessage and showNews also
 * drop an id already seen within the last minute. Each then builds a PendingIntent to MainActivity
 * whose extras tell it what to open, and posts either at once or, when an image URL is given,
 * after a background download on the single io thread. Message notifications reuse one id per
 * conversation, group or sender, so a newer message replaces the older one in the tray.
 */
package ru.welberen.mobile.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.abs
import ru.welberen.mobile.MainActivity
import ru.welberen.mobile.data.resolveUrl

/**
 * Локальные уведомления в шторке.
 *
 * Аватарки и картинки проходят через `data.resolveUrl`.
 */
object LocalPushNotifier {
    /**
     * Shared by messages, news and simple notifications, so users control all of them with one
     * switch in system settings.
     */
    const val CHANNEL_ID = "welberen_default"
    private const val TAG = "LocalPush"

    /**
     * True only when the process lifecycle is STARTED or RESUMED, meaning some activity is
     * visible; any exception counts as background, so the notification is still shown.
     */
    fun isAppInForeground(): Boolean {
        return try {
            ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * One worker thread, so image downloads run one at a time in submission order and never block
     * the caller's thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Maps an id to the time it was first seen, in milliseconds; insertion order lets the size cap
     * drop the oldest entry first. It is only touched inside shouldSkipDuplicate under recentLock.
     */
    private val recentMessageIds = LinkedHashMap<String, Long>()
    private val recentLock = Any()

    /**
     * Returns true when the id was recorded in the last 60 s, otherwise records it and returns
     * false. A blank id is never stored or skipped. Example: id "42" at t=0 is recorded, at t=30
     * 000 it is skipped, and at t=61 000 it is pruned first, so it is shown again and recorded
     * anew.
     */
    private fun shouldSkipDuplicate(messageId: String): Boolean {
        if (messageId.isBlank()) return false
        val now = System.currentTimeMillis()
        synchronized(recentLock) {
            // Prune old entries (> 60 sec).
            val iterator = recentMessageIds.entries.iterator()
            while (iterator.hasNext()) {
                // Strictly greater than, so an entry exactly 60 000 ms old is still treated as a
                // duplicate.
                if (now - iterator.next().value > 60_000L) iterator.remove()
            }
            // A hit does not refresh the timestamp, so a repeated id still expires 60 s after it
            // was first seen and insertion order stays the same as age order.
            if (recentMessageIds.containsKey(messageId)) return true
            recentMessageIds[messageId] = now
            // Caps the map at 80 entries by removing the oldest key. An 81st new id within one
            // minute evicts the first one, which could then be shown again.
            while (recentMessageIds.size > 80) {
                val first = recentMessageIds.keys.firstOrNull() ?: break
                recentMessageIds.remove(first)
            }
            return false
        }
    }

    /**
     * Returns early when the channel already exists, so changing the name, description or
     * importance here does not alter a channel already created on the device.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Уведомления ОАТОС",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Сообщения, заявки и события портала"
            },
        )
    }

    /** Уведомление о сообщении: аватарка отправителя + inline-reply + «Прочитано». */
    fun showMessage(
        context: Context,
        title: String,
        body: String,
        conversationId: String = "",
        chatId: String = "",
        senderId: String = "",
        messageId: String = "",
        senderAvatar: String? = null,
        /** При true — не показывать в шторке, если портал на экране. */
        skipIfForeground: Boolean = true,
    ) {
        // The foreground check runs before the duplicate check, so a message skipped while the app
        // is visible is not recorded and is still shown if it arrives again after the app goes to
        // the background.
        if (skipIfForeground && isAppInForeground()) {
            Log.i(TAG, "skip message tray (app foreground)")
            return
        }
        if (shouldSkipDuplicate(messageId)) {
            Log.i(TAG, "skip duplicate messageId=$messageId")
            return
        }
        val app = context.applicationContext
        ensureChannel(app)
        // A blank avatar is turned into null before resolving. The resolved URL is used both for
        // the download and, as an empty string when absent, for the activity extra.
        val avatarUrl = resolveUrl(senderAvatar?.takeIf { it.isNotBlank() })
        // Used as the notification id and as the base for request codes: content uses it as is,
        // reply uses +1 and mark-read uses +2. FLAG_UPDATE_CURRENT then refreshes the extras of
        // the existing PendingIntents when the same conversation gets a new message.
        val notificationId = stableNotificationId(conversationId, chatId, senderId)
        val openIntent =
            Intent(app, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives the
                // intent in onNewIntent instead of being created again.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("type", "MESSAGE_RECEIVED")
                putExtra("conversationId", conversationId)
                putExtra("chatId", chatId)
                putExtra("senderId", senderId)
                putExtra("messageId", messageId)
                putExtra("title", title)
                putExtra("senderAvatar", avatarUrl.orEmpty())
            }
        val contentPending =
            PendingIntent.getActivity(
                app,
                notificationId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Called either on the caller's thread or on the io thread after the avatar download;
        // avatar is null when there is none or loading failed.
        fun buildAndNotify(avatar: Bitmap?) {
            // The notification title doubles as the sender's display name, and the avatar becomes
            // the person's icon when present.
            val senderPerson = Person.Builder().setName(title).also { if (avatar != null) it.setIcon(IconCompat.createWithBitmap(avatar)) }.build()
            // The style holds only the current message. Because the notification is replaced per
            // conversation, earlier messages are not kept in it.
            val messagingStyle =
                NotificationCompat.MessagingStyle(senderPerson)
                    .addMessage(body.ifBlank { "Новое сообщение" }, System.currentTimeMillis(), senderPerson)

            // The receiver must read the typed reply under this same key, "reply_text".
            val replyRemote =
                RemoteInput.Builder("reply_text").setLabel("Ответить").build()
            val replyIntent =
                Intent(app, NotificationActionsReceiver::class.java).apply {
                    action = "ru.welberen.mobile.NOTIFY_REPLY"
                    putExtra("notificationId", notificationId)
                    putExtra("conversationId", conversationId)
                    putExtra("chatId", chatId)
                    putExtra("senderId", senderId)
                    putExtra("messageId", messageId)
                }
            // Must be mutable because the system writes the RemoteInput result into this intent;
            // an immutable one would reach the receiver without the reply text.
            val replyPending =
                PendingIntent.getBroadcast(
                    app,
                    notificationId + 1,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
            val replyAction =
                NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_send,
                    "Ответить",
                    replyPending,
                ).addRemoteInput(replyRemote).build()

            val markIntent =
                Intent(app, NotificationActionsReceiver::class.java).apply {
                    action = "ru.welberen.mobile.NOTIFY_MARK_READ"
                    putExtra("notificationId", notificationId)
                    putExtra("conversationId", conversationId)
                    putExtra("chatId", chatId)
                    putExtra("senderId", senderId)
                    putExtra("messageId", messageId)
                }
            val markPending =
                PendingIntent.getBroadcast(
                    app,
                    notificationId + 2,
                    markIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val markAction =
                NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_view,
                    "Прочитано",
                    markPending,
                ).build()

            val builder =
                NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(messagingStyle)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(contentPending)
                    .addAction(replyAction)
                    .addAction(markAction)
            // The large icon is set only when a bitmap was actually loaded.
            if (avatar != null) builder.setLargeIcon(avatar)

            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting under the same per-conversation id replaces that conversation's previous
            // notification instead of adding another.
            nm.notify(notificationId, builder.build())
        }

        // With no avatar the post is synchronous. Otherwise it happens on the io thread, and a
        // failed download still posts, just without the picture.
        if (avatarUrl.isNullOrBlank()) {
            buildAndNotify(null)
        } else {
            io.execute {
                val bmp = loadBitmap(avatarUrl)
                buildAndNotify(bmp)
            }
        }
    }

    /**
     * Уведомление о новости. Клик — `type=NEWS` + `newsId`. Тот же channel, что и сообщения.
     */
    fun showNews(
        context: Context,
        newsId: String,
        title: String,
        lead: String?,
        imageUrl: String?,
        /** Не показывать в шторке, если портал на экране (как [showMessage]). */
        skipIfForeground: Boolean = false,
    ) {
        // Unlike messages, news is shown by default even while the app is visible.
        if (skipIfForeground && isAppInForeground()) {
            Log.i(TAG, "skip news tray (app foreground)")
            return
        }
        // The "news:" prefix keeps news ids apart from message ids in the shared dedup map. News
        // without an id is never taken for a duplicate.
        if (newsId.isNotBlank() && shouldSkipDuplicate("news:$newsId")) {
            Log.i(TAG, "skip duplicate newsId=$newsId")
            return
        }
        val app = context.applicationContext
        ensureChannel(app)
        // Uses the trimmed lead, or a fallback when it is null or blank. Text over 180 chars is
        // cut to 177 plus an ellipsis; a 200-char lead becomes 178 chars.
        var body = lead?.trim()?.ifBlank { null } ?: "Открыть новость"
        if (body.length > 180) {
            body = body.take(177) + "…"
        }
        val resolvedImage = resolveUrl(imageUrl?.takeIf { it.isNotBlank() })
        // Derived from newsId, or from the title when the id is blank, so the same news posted
        // twice replaces its own notification. It also serves as the PendingIntent request code.
        val notificationId = abs((newsId.ifBlank { title }).hashCode())
        val openIntent =
            Intent(app, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("type", "NEWS")
                putExtra("newsId", newsId)
                putExtra("title", title)
            }
        val contentPending =
            PendingIntent.getActivity(
                app,
                notificationId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        fun buildAndNotify(picture: Bitmap?) {
            val builder =
                NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_report_image)
                    .setContentTitle(title.ifBlank { "Новая новость" })
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(contentPending)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            // Passing null to bigLargeIcon hides the large icon in the expanded view so the
            // picture does not appear twice; the cast selects the Bitmap overload.
            if (picture != null) {
                // Превью в шторке (раскрытая).
                builder
                    .setLargeIcon(picture)
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(null as Bitmap?).setSummaryText(body))
            } else {
                // Without a picture, BigTextStyle lets the full trimmed body show when expanded.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId, builder.build())
        }
        if (resolvedImage.isNullOrBlank()) {
            buildAndNotify(null)
        } else {
            // Downloads with loadNewsBitmap, which keeps the aspect ratio, unlike the square
            // avatar loader.
            io.execute {
                val bmp = loadNewsBitmap(resolvedImage)
                buildAndNotify(bmp)
            }
        }
    }

    /**
     * Has no duplicate check, and each call uses a time-based id, so repeated calls stack as
     * separate notifications instead of replacing each other.
     */
    fun showSimple(
        context: Context,
        title: String,
        body: String,
        extras: Map<String, String> = emptyMap(),
        skipIfForeground: Boolean = true,
    ) {
        if (skipIfForeground && isAppInForeground()) {
            Log.i(TAG, "skip simple tray (app foreground)")
            return
        }
        val app = context.applicationContext
        ensureChannel(app)
        val intent =
            Intent(app, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Extras are copied as given; any routing keys such as "type" must come from the
                // caller.
                for ((k, v) in extras) putExtra(k, v)
            }
        // Milliseconds modulo Int.MAX_VALUE fit in an Int. A new request code keeps
        // FLAG_UPDATE_CURRENT from rewriting the extras of an earlier simple notification's
        // PendingIntent.
        val requestCode = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pending =
            PendingIntent.getActivity(
                app,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .build()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is taken from a second clock read, so it may differ from requestCode by a
        // millisecond.
        nm.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    /**
     * Turns message fields into short tray text. Non-text types get fixed labels; iv and authTag
     * are only checked for presence, as a sign that the content is encrypted.
     */
    fun previewBody(content: String?, messageType: String?, voiceDuration: Int?, iv: String?, authTag: String?): String {
        // A null type counts as text and matching ignores case; unknown types fall through to the
        // content handling below.
        val type = (messageType ?: "text").lowercase()
        when (type) {
            "group_invite" -> return "Приглашение в группу"
            "video_circle", "video" -> {
                // voiceDuration also carries the video length; null or 0 omits the seconds, so
                // type "video" with 12 gives "⭕ Видеосообщение (12 с)".
                val sec = voiceDuration ?: 0
                return if (sec > 0) "⭕ Видеосообщение ($sec с)" else "⭕ Видеосообщение"
            }
            "call" -> return "📞 Звонок"
            "file" -> return "📎 Файл"
            "audio", "voice" -> {
                val sec = voiceDuration ?: 0
                return if (sec > 0) "🎤 Голосовое сообщение ($sec с)" else "🎤 Голосовое сообщение"
            }
            "image" -> return "📷 Фото"
        }
        val raw = (content ?: "").trim()
        if (raw.isBlank()) return "Новое сообщение"

        // Зашифрованный контент (iv + authTag, hex-строка) не показываем.
        val hasCrypto = !iv.isNullOrBlank() && !authTag.isNullOrBlank()
        // Only when both iv and authTag are set. Example: "a1b2" gives the placeholder, while an
        // odd-length "a1b" falls through to the base64 attempt.
        if (hasCrypto && raw.length >= 2 && raw.length % 2 == 0 && raw.all { it in "0123456789abcdefABCDEF" }) {
            return "Новое сообщение"
        }

        // Иначе: попробовать вытащить читабельный текст из base64
        val decoded = tryDecodeBase64Utf8(raw)
        // Falls back to the raw text when it does not look like base64 or decodes to blank.
        val shown = decoded ?: raw

        // Управляющие символы/мусор — показываем заглушку
        val hasControlChars = shown.any { it.code < 9 || it.code in 14..31 }
        if (hasControlChars) return "Новое сообщение"

        // Capped at 140 chars: longer text becomes 137 chars plus an ellipsis.
        return if (shown.length > 140) shown.take(137) + "…" else shown
    }

    /**
     * Example: "SGk=" passes both checks and decodes to "Hi"; "Hello" has length 5 and returns
     * null.
     */
    private fun tryDecodeBase64Utf8(value: String): String? {
        // Простая эвристика: base64 часто длинный, без пробелов, делится на 4, содержит [A-Za-z0-9+/=]
        if (value.length < 4 || value.length % 4 != 0) return null
        if (!value.matches(Regex("^[A-Za-z0-9+/]+=*$"))) return null
        return runCatching {
            // Invalid base64 throws, and runCatching turns that into null. Malformed UTF-8 becomes
            // replacement characters instead of failing.
            val bytes = Base64.decode(value, Base64.DEFAULT)
            String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Runs on the io thread with 4 s connect and read timeouts. Any error, including HTTP error
     * codes that make inputStream throw, yields null. The image is stretched to 192×192 whatever
     * its aspect ratio.
     */
    private fun loadBitmap(url: String): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = true
            }
            conn.inputStream.use { stream ->
                val src = BitmapFactory.decodeStream(stream) ?: return null
                val size = 192
                Bitmap.createScaledBitmap(src, size, size, true)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "avatar load failed: ${e.message}")
            null
        }
    }

    /**
     * Allows longer timeouts than avatars and only shrinks images wider than 1024 px, keeping the
     * aspect ratio. For example, 2048×1536 becomes 1024×768.
     */
    private fun loadNewsBitmap(url: String): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 8000
                instanceFollowRedirects = true
            }
            conn.inputStream.use { stream ->
                var src = BitmapFactory.decodeStream(stream) ?: return null
                val maxW = 1024
                if (src.width > maxW) {
                    // Keeps very wide images valid: 5000×2 scales to a height of 0.4096, which
                    // truncates to 0 and is raised to 1.
                    val scaledHeight = (src.height * (maxW.toFloat() / src.width)).toInt().coerceAtLeast(1)
                    src = Bitmap.createScaledBitmap(src, maxW, scaledHeight, true)
                }
                src
            }
        } catch (e: Throwable) {
            Log.w(TAG, "news image load failed: ${e.message}")
            null
        }
    }

    /** Один id на диалог/группу/контакт. */
    fun stableNotificationId(conversationId: String, chatId: String, senderId: String): Int {
        // Uses the conversation id first, then chat, then sender; the prefixes keep equal ids of
        // different kinds apart. With none set, a time-based key gives each message its own
        // notification.
        val key =
            when {
                conversationId.isNotBlank() -> "c:$conversationId"
                chatId.isNotBlank() -> "g:$chatId"
                senderId.isNotBlank() -> "u:$senderId"
                else -> "msg:${System.currentTimeMillis()}"
            }
        // The absolute hash is raised to at least 1, so a zero hash still gives a positive id.
        return key.hashCode().let(Math::abs).coerceAtLeast(1)
    }
}
