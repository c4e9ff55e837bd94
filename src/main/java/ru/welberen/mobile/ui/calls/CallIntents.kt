package ru.welberen.mobile.ui.calls

import android.content.Context
import android.content.Intent
import ru.welberen.mobile.MainActivity

/** Интенты звонка: экран входящего и продолжение принятого звонка. */
object CallIntents {

  fun isVideoMode(mode: String): Boolean = mode.equals("video", ignoreCase = true)

  /**
   * The incoming-call screen. It is started from the application context (or from the ringing
   * notification), hence the new task.
   */
  fun incomingScreen(
    ctx: Context,
    peerUserId: String,
    peerName: String,
    video: Boolean,
    fromFullScreenIntent: Boolean,
    callerAvatar: String?,
  ): Intent =
    Intent(ctx, IncomingCallActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID, peerUserId)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_NAME, peerName)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_AVATAR, callerAvatar)
      .putExtra(IncomingCallCoordinator.EXTRA_VIDEO, video)
      .putExtra("mode", if (video) "video" else "audio")
      .putExtra("fromFullScreenIntent", fromFullScreenIntent)

  /**
   * The call after it is answered. The app has no in-call screen (its media would be WebRTC), so
   * the call goes on in MainActivity, brought back to the top, which opens the chat with the peer.
   */
  fun answeredCall(
    ctx: Context,
    peerUserId: String,
    peerName: String,
    video: Boolean,
    answered: Boolean,
    avatar: String?,
  ): Intent =
    Intent(ctx, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID, peerUserId)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_NAME, peerName)
      .putExtra(IncomingCallCoordinator.EXTRA_PEER_AVATAR, avatar)
      .putExtra(IncomingCallCoordinator.EXTRA_VIDEO, video)
      .putExtra("answered", answered)
}
