package ru.welberen.mobile.ui.calls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.provider.Settings

/**
 * Канал входящих звонков; show/cancel делегируют в [IncomingCallCoordinator].
 */
object IncomingCallNotifier {

  fun show(
    context: Context,
    fromUserId: String,
    callerName: String,
    video: Boolean,
    callerAvatar: String? = null,
  ) {
    IncomingCallCoordinator.ring(context, fromUserId, callerName, video, callerAvatar)
  }

  fun cancel(context: Context) {
    IncomingCallCoordinator.stop(context)
  }

  fun ensureIncomingChannel(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val id = incomingChannelId(context)
    // Sound, vibration and importance of an existing channel cannot be changed by the app, so an
    // existing channel is left as is.
    if (nm.getNotificationChannel(id) != null) return

    val uri = CallRingtonePrefs.getUri(context)
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    val ch = NotificationChannel(id, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Полноэкранные входящие звонки"
      enableVibration(true)
      setBypassDnd(true)
      // Without a saved choice, the system default ringtone is used.
      setSound(uri ?: Settings.System.DEFAULT_RINGTONE_URI, attrs)
      lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(ch)
  }

  fun recreateIncomingChannel(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Deleting and recreating the channel is the only way to apply a new ringtone, because the
    // sound of an existing channel cannot be changed. A channel created again under a deleted id
    // gets its old settings back, so the new one takes the id of the new ringtone.
    nm.notificationChannels.filter { it.id.startsWith("welberen_calls_incoming") }.forEach { nm.deleteNotificationChannel(it.id) }
    ensureIncomingChannel(context)
  }

  /** The incoming-call channel of the picked ringtone; without a picked one, the plain id. */
  fun incomingChannelId(context: Context): String =
    "welberen_calls_incoming" + (CallRingtonePrefs.getUri(context)?.let { "_${it.hashCode()}" } ?: "")

  @Deprecated("Use ensureIncomingChannel")
  fun ensureChannel(context: Context) = ensureIncomingChannel(context)
}
