package ru.welberen.mobile.ui.calls

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build

/** Мелодия входящих звонков и разрешение на полноэкранные уведомления. */
object CallRingtonePrefs {

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences("welberen_call_ringtone", Context.MODE_PRIVATE)

  /** The ringtone the user picked; null means the system default. */
  fun getUri(ctx: Context): Uri? = prefs(ctx).getString("uri", null)?.let(Uri::parse)

  /** From Android 14 the user may withdraw the full-screen-intent permission. */
  fun canUseFullScreenIntent(ctx: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.canUseFullScreenIntent()
  }

  /** Whether the user was already asked to allow full-screen calls. */
  fun wasFsiPrompted(ctx: Context): Boolean = prefs(ctx).getBoolean("fsiPrompted", false)
}
