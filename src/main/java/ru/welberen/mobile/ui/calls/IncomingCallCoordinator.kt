/*
 * Keeps a single process-wide record of the caller now ringing and drives the ringing service and
 * incoming-call screen from it. ring() merges a repeated ring from the same caller with what is
 * already known, then restarts the ringing UI. If the name or avatar is still missing, it fetches
 * the profile on a background thread. If the same caller is still ringing, it restarts the UI on
 * the main thread and broadcasts an update. stop() and onAccepted() clear the record; only stop()
 * broadcasts a dismiss to the app's own receivers.
 */
package ru.welberen.mobile.ui.calls

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import ru.welberen.mobile.AuthStore
import ru.welberen.mobile.SimpleGraphQl
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User
import ru.welberen.mobile.data.resolveUrl

/**
 * Координатор входящего вызова: держит состояние кольца, запускает
 * [CallRingingService] и экран входящего вызова.
 */
object IncomingCallCoordinator {

  private const val TAG = "IncomingCall"

  const val ACTION_DISMISS_INCOMING = "ru.welberen.mobile.DISMISS_INCOMING_CALL"
  const val ACTION_UPDATE_INCOMING = "ru.welberen.mobile.UPDATE_INCOMING_CALL"
  const val EXTRA_PEER_USER_ID = "peerUserId"
  const val EXTRA_PEER_NAME = "peerName"
  const val EXTRA_PEER_AVATAR = "peerAvatar"
  const val EXTRA_VIDEO = "video"
  const val EXTRA_REASON = "reason"

  /**
   * Used to hand profile-fetch results back to the main thread before touching the UI.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * A non-null value means a call is ringing. The fields are volatile because the profile-fetch
   * thread reads and writes them.
   */
  @Volatile private var ringingFromUserId: String? = null
  @Volatile private var ringingName: String = ""
  @Volatile private var ringingAvatar: String? = null
  @Volatile private var ringingVideo: Boolean = false

  fun isRinging(): Boolean = ringingFromUserId != null

  fun ringingPeerId(): String? = ringingFromUserId

  /** Зазвонить по входящему вызову. */
  fun ring(
    context: Context,
    fromUserId: String,
    callerName: String,
    video: Boolean,
    callerAvatar: String? = null,
  ) {
    // A blank caller id is dropped without changing any state.
    if (fromUserId.isBlank()) return
    val app = context.applicationContext
    val myUserId = AuthStore.getUserId(app)
    if (CallSession.shouldIgnoreIncoming(fromUserId, myUserId)) {
      Log.i(TAG, "ignore incoming from=$fromUserId (self/active)")
      return
    }

    // Earlier values count only for the same caller. For example, a first ring named "Ann"
    // followed by a ring with a blank name keeps "Ann"; a different caller starts fresh.
    val mergedName = preferName(callerName, if (ringingFromUserId == fromUserId) ringingName else null)
    val mergedAvatar = preferAvatar(callerAvatar.resolveUrl(), ringingAvatar.takeIf { ringingFromUserId == fromUserId })
    // Repeated rings of the same caller can switch the call to video but never back; only stop and
    // onAccepted reset the flag.
    val mergedVideo = video || (ringingVideo && ringingFromUserId == fromUserId)
    ringingFromUserId = fromUserId
    ringingName = mergedName
    ringingAvatar = mergedAvatar
    ringingVideo = mergedVideo

    CallSession.markRinging(fromUserId)

    startRingUi(app, fromUserId, mergedName, ringingVideo, mergedAvatar)

    // Имя или аватар неизвестны — догрузить профиль в фоне.
    if (mergedName.isBlank() || mergedName.equals("Входящий звонок", ignoreCase = true) || mergedAvatar.isNullOrBlank()) {
      // Any failure in the fetch is swallowed, and a null user ends the thread silently.
      Thread {
        var user: User? = null
        try {
          SimpleGraphQl.init(app)
          user = Api.getUser(fromUserId)
        } catch (_: Throwable) {}
        val resolved = user ?: return@Thread
        // Drops the result if the call was stopped, accepted or replaced by another caller during
        // the fetch.
        if (ringingFromUserId != fromUserId) return@Thread

        val enrichedName = preferName(ringingName, resolved.fullName)
        val enrichedAvatar = preferAvatar(ringingAvatar, resolved.profilePhoto)
        // Skips restarting the UI when the profile adds nothing new.
        if (enrichedName == ringingName && enrichedAvatar == ringingAvatar) return@Thread
        ringingName = enrichedName
        ringingAvatar = enrichedAvatar
        mainHandler.post {
          // Checks again on the main thread, since stop() may run between the post and its
          // execution.
          if (ringingFromUserId != fromUserId) return@post
          startRingUi(app, fromUserId, enrichedName, ringingVideo, enrichedAvatar)
          notifyUpdate(app, fromUserId, enrichedName, enrichedAvatar, ringingVideo)
        }
      }.start()
    }
  }

  /** Остановить кольцо и оповестить экран входящего вызова. */
  fun stop(context: Context, reason: String = "remote_end") {
    // Captured before clearing so the dismiss broadcast can still name the peer.
    val peer = ringingFromUserId
    ringingFromUserId = null
    ringingName = ""
    ringingAvatar = null
    ringingVideo = false
    CallSession.clearRinging()
    CallRingingService.stop(context.applicationContext)
    notifyDismiss(context.applicationContext, peer, reason)
  }

  /** Пользователь принял вызов — сбросить состояние кольца. */
  fun onAccepted(context: Context) {
    // Unlike stop(), no dismiss broadcast is sent here.
    ringingFromUserId = null
    ringingName = ""
    ringingAvatar = null
    ringingVideo = false
    CallSession.clearRinging()
    CallRingingService.stop(context.applicationContext)
  }

  /** Пользователь отклонил — остановить кольцо. */
  fun onDeclined(context: Context) {
    stop(context, reason = "declined")
  }

  private fun startRingUi(
    app: Context,
    fromUserId: String,
    callerName: String,
    video: Boolean,
    callerAvatar: String?,
  ) {
    IncomingCallNotifier.ensureIncomingChannel(app)
    CallRingingService.start(
      app,
      peerUserId = fromUserId,
      peerName = callerName.ifBlank { "Входящий звонок" },
      video = video,
      callerAvatar = callerAvatar,
    )

    // Полноэкранный экран только если приложение на переднем плане.
    if (isAppInForeground()) {
      try {
        app.startActivity(
          CallIntents.incomingScreen(
            app,
            peerUserId = fromUserId,
            peerName = callerName.ifBlank { "Входящий звонок" },
            video = video,
            fromFullScreenIntent = false,
            callerAvatar = callerAvatar,
          ),
        )
      } catch (e: Throwable) {
        // A failed activity start is only logged; the ringing service started above keeps running.
        Log.w(TAG, "start IncomingCallActivity: ${e.message}")
      }
    } else if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        !CallRingtonePrefs.canUseFullScreenIntent(app) &&
        !CallRingtonePrefs.wasFsiPrompted(app)
    ) {
      // Only logs; no prompt is shown from here.
      Log.w(TAG, "fullScreenIntent not granted — enable in Profile")
    }
  }

  private fun notifyDismiss(app: Context, peerUserId: String?, reason: String) {
    val i = Intent(ACTION_DISMISS_INCOMING).apply {
      // Restricts delivery to receivers in this app's package.
      setPackage(app.packageName)
      // With no call ringing, the peer id goes out as an empty string.
      putExtra(EXTRA_PEER_USER_ID, peerUserId ?: "")
      putExtra(EXTRA_REASON, reason)
    }
    app.sendBroadcast(i)
  }

  private fun notifyUpdate(
    app: Context,
    peerUserId: String,
    name: String,
    avatar: String?,
    video: Boolean,
  ) {
    val i = Intent(ACTION_UPDATE_INCOMING).apply {
      setPackage(app.packageName)
      putExtra(EXTRA_PEER_USER_ID, peerUserId)
      putExtra(EXTRA_PEER_NAME, name)
      putExtra(EXTRA_PEER_AVATAR, avatar ?: "")
      putExtra(EXTRA_VIDEO, video)
    }
    app.sendBroadcast(i)
  }

  /**
   * A real name beats the placeholder on either side, and a placeholder beats a blank. For
   * example, ("Входящий звонок", " Ann ") gives "Ann", while ("Входящий звонок", "") keeps the
   * placeholder.
   */
  private fun preferName(primary: String?, secondary: String?): String {
    val a = primary?.trim().orEmpty()
    val b = secondary?.trim().orEmpty()
    return when {
      a.isUsableName() && b.isUsableName() -> a
      a.isUsableName() -> a
      b.isUsableName() -> b
      a.isNotBlank() -> a
      else -> b
    }
  }

  private fun String.isUsableName(): Boolean =
    isNotBlank() && !equals("Входящий звонок", ignoreCase = true)

  /**
   * Returns the first resolved, non-blank URL, or null when neither yields one.
   */
  private fun preferAvatar(primary: String?, secondary: String?): String? =
    primary.resolveUrl()?.takeIf { it.isNotBlank() } ?: secondary.resolveUrl()?.takeIf { it.isNotBlank() }

  private fun isAppInForeground(): Boolean {
    return try {
      ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(
        Lifecycle.State.STARTED,
      )
    } catch (_: Throwable) {
      // If the lifecycle cannot be read, the app is treated as in the background, so no screen is
      // launched directly.
      false
    }
  }
}
