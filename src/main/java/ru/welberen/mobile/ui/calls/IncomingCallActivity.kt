package ru.welberen.mobile.ui.calls

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.concurrent.thread
import ru.welberen.mobile.SimpleGraphQl
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.resolveUrl
import ru.welberen.mobile.ui.theme.WelberenTheme

class IncomingCallActivity : ComponentActivity() {
  private var peerUserId: String = ""
  private val peerNameState = mutableStateOf("Входящий звонок")
  private val peerAvatarState = mutableStateOf<String?>(null)
  private val videoState = mutableStateOf(false)
  /**
   * Set once by accept, decline or dismiss, so only the first of them takes effect.
   */
  private var handled = false

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    hideSystemBars()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }

    peerUserId = intent.getStringExtra("peerUserId").orEmpty()
    peerNameState.value = intent.getStringExtra("peerName").orEmpty().ifBlank { "Входящий звонок" }
    peerAvatarState.value = resolveUrl(intent.getStringExtra("peerAvatar"))
    // Video is on if either the mode string or the boolean extra says so.
    videoState.value =
      CallIntents.isVideoMode(intent.getStringExtra("mode").orEmpty()) ||
        intent.getBooleanExtra("video", false)
    // Without a peer there is nothing to accept or decline.
    if (peerUserId.isBlank()) {
      finish()
      return
    }

    val filter =
      IntentFilter().apply {
        addAction("ru.welberen.mobile.DISMISS_INCOMING_CALL")
        addAction("ru.welberen.mobile.UPDATE_INCOMING_CALL")
      }
    if (Build.VERSION.SDK_INT >= 33) {
      // Not exported, so only this app can dismiss or update the call.
      registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(dismissReceiver, filter)
    }

    setContent {
      WelberenTheme(darkTheme = true) {
        IncomingCallScreen(
          peerName = peerNameState.value,
          peerAvatar = peerAvatarState.value,
          video = videoState.value,
          onAccept = { accept() },
          onDecline = { decline() },
        )
      }
    }
  }

  private fun hideSystemBars() {
    // Полноэкранный режим без системных панелей для входящего звонка.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes = window.attributes.apply {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isStatusBarContrastEnforced = false
      window.isNavigationBarContrastEnforced = false
    }
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.systemBarsBehavior =
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Swiped-in bars are transient; hiding again on focus restores full screen.
    if (hasFocus) hideSystemBars()
  }

  override fun onDestroy() {
    // The receiver is registered only after the blank-id check, so an early finish reaches here
    // unregistered; runCatching absorbs the exception that unregisterReceiver throws then.
    runCatching { unregisterReceiver(dismissReceiver) }
    super.onDestroy()
  }

  private val dismissReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
          "ru.welberen.mobile.UPDATE_INCOMING_CALL" -> {
            val id = intent.getStringExtra("peerUserId").orEmpty()
            // A blank id counts as "this call"; an update for another peer is ignored.
            if (id.isNotBlank() && id != peerUserId) return
            val name = intent.getStringExtra("peerName").orEmpty()
            val avatar = resolveUrl(intent.getStringExtra("peerAvatar"))
            // The placeholder title never overwrites a real name already shown.
            if (name.isNotBlank() && !name.equals("Входящий звонок", ignoreCase = true)) {
              peerNameState.value = name
            }
            if (!avatar.isNullOrBlank()) peerAvatarState.value = avatar
            // A missing "video" extra keeps the current mode.
            videoState.value = intent.getBooleanExtra("video", videoState.value)
          }
          "ru.welberen.mobile.DISMISS_INCOMING_CALL" -> {
            val id = intent.getStringExtra("peerUserId").orEmpty()
            // A blank id dismisses whatever call is shown. The handled flag keeps this from racing
            // with accept or decline.
            if (id.isBlank() || id == peerUserId) {
              if (!handled) {
                handled = true
                finish()
              }
            }
          }
        }
      }
    }

  private fun accept() {
    if (handled) return
    handled = true
    IncomingCallCoordinator.onAccepted(this)
    val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    keyguard.requestDismissKeyguard(this, null)
    val activityIntent =
      CallIntents.incoming(
        this,
        peerUserId,
        peerNameState.value,
        videoState.value,
        true,
        peerAvatarState.value,
      ).putExtra("answeredFromIncomingUi", true)
    startActivity(activityIntent)
    finish()
  }

  private fun decline() {
    if (handled) return
    handled = true
    IncomingCallCoordinator.onDeclined(this)
    val id = peerUserId
    // The rejection runs off the main thread and is not awaited; finish happens at once and any
    // failure is dropped.
    thread {
      runCatching {
        // Uses the application context because this activity is finishing.
        SimpleGraphQl.init(applicationContext)
        Api.rejectCall(id)
      }
    }
    finish()
  }
}
