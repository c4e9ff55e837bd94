/*
 * Shows a full-screen incoming-call screen over the lock screen, built from intent extras that
 * name the caller, and closes it on accept, decline, a 60-second timeout or a dismiss broadcast.
 * onCreate reads the extras, finishes at once when there is no peer id, registers a receiver for
 * update and dismiss broadcasts, then sets Compose content that reads the activity's mutable state
 * fields, so receiver writes redraw the screen. The handled flag lets only the first of accept,
 * decline or dismiss act. Every animation on the screen takes its phase from one infinite
 * transition.
 */
package ru.welberen.mobile.ui.calls

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.compose.AsyncImage
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import ru.welberen.mobile.SimpleGraphQl
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.resolveUrl
import ru.welberen.mobile.ui.theme.WelberenTheme

class IncomingCallActivity : ComponentActivity() {
  /**
   * Filled once in onCreate; a blank value ends the activity before anything is registered, and
   * later broadcasts are matched against it.
   */
  private var peerUserId: String = ""
  /**
   * Held as Compose state and read inside setContent, so the receiver can change the caller's
   * name, avatar and mode while the screen is showing.
   */
  private val peerNameState = mutableStateOf("Входящий звонок")
  private val peerAvatarState = mutableStateOf<String?>(null)
  private val videoState = mutableStateOf(false)
  /**
   * Set by whichever of accept, decline or dismiss runs first; the others then return without
   * doing anything, so a late button tap after a dismiss does nothing.
   */
  private var handled = false

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    hideSystemBars()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // From API 27 the activity methods let it show over the keyguard and wake the screen; older
    // versions need the equivalent window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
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

    peerUserId = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID).orEmpty()
    peerNameState.value = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_NAME).orEmpty().ifBlank { "Входящий звонок" }
    peerAvatarState.value = resolveUrl(intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_AVATAR))
    // Video is on if either the mode string says video or the boolean extra is true; a false
    // boolean cannot turn off a video mode string.
    videoState.value =
      CallIntents.isVideoMode(intent.getStringExtra("mode").orEmpty()) ||
        intent.getBooleanExtra(IncomingCallCoordinator.EXTRA_VIDEO, false)
    // This exit happens before registerReceiver, which is why onDestroy wraps unregisterReceiver
    // in runCatching.
    if (peerUserId.isBlank()) {
      finish()
      return
    }

    val filter =
      IntentFilter().apply {
        addAction(IncomingCallCoordinator.ACTION_DISMISS_INCOMING)
        addAction(IncomingCallCoordinator.ACTION_UPDATE_INCOMING)
      }
    // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED means
    // only broadcasts from this app reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(callEventsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(callEventsReceiver, filter)
    }

    // The lambdas read the state values at composition time, so every change to those fields
    // recomposes IncomingCallScreen with the new arguments.
    setContent {
      WelberenTheme(darkTheme = true) {
        IncomingCallScreen(
          name = peerNameState.value,
          avatarUrl = peerAvatarState.value,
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
    window.statusBarColor = AndroidColor.TRANSPARENT
    window.navigationBarColor = AndroidColor.TRANSPARENT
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
    // A swipe brings the bars back only for a short time, after which they hide again by
    // themselves.
    controller.systemBarsBehavior =
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Focus can come back with the bars visible, for example after a dialog or the notification
    // shade, so the immersive setup is applied again each time.
    if (hasFocus) hideSystemBars()
  }

  override fun onDestroy() {
    // The receiver is not registered when onCreate finished early on a blank peer id, and
    // unregistering it then would throw.
    runCatching { unregisterReceiver(callEventsReceiver) }
    super.onDestroy()
  }

  private val callEventsReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
          IncomingCallCoordinator.ACTION_UPDATE_INCOMING -> {
            val id = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID).orEmpty()
            // An update for another caller is ignored; an update with no id is taken to be for
            // this call.
            if (id.isNotBlank() && id != peerUserId) return
            val name = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_NAME).orEmpty()
            val avatar = resolveUrl(intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_AVATAR))
            // A generic placeholder name never replaces a real one: if the screen shows "Bob" and
            // the update brings "входящий звонок" in any letter case, "Bob" stays.
            if (name.isNotBlank() && !name.equals("Входящий звонок", ignoreCase = true)) {
              peerNameState.value = name
            }
            if (!avatar.isNullOrBlank()) peerAvatarState.value = avatar
            // With no video extra the current value is passed as the default, so the mode stays as
            // it is.
            videoState.value = intent.getBooleanExtra(IncomingCallCoordinator.EXTRA_VIDEO, videoState.value)
          }
          IncomingCallCoordinator.ACTION_DISMISS_INCOMING -> {
            val id = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID).orEmpty()
            // A dismiss with no id closes any incoming screen; one with an id closes only the
            // matching call. It also sets handled, so neither accept nor decline can run
            // afterwards.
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
    // The keyguard is asked to go away so the call activity started next can be used on a locked
    // device; the null callback means the result is not watched.
    val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    keyguard.requestDismissKeyguard(this, null)
    // The coordinator is told first, then the call activity gets the current name, avatar and
    // mode, including any changes made by update broadcasts. The extra marks that the answer came
    // from this screen.
    val activityIntent =
      CallIntents.answeredCall(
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
    // The id is copied before the thread starts, so the background work does not read the field of
    // an activity that is finishing.
    val id = peerUserId
    // The reject request runs off the main thread, and runCatching swallows any failure. The
    // activity finishes right away without waiting for the server's reply.
    thread {
      runCatching {
        // The application context is used because this activity is finishing while the request is
        // still running.
        SimpleGraphQl.init(applicationContext)
        Api.rejectCall(id)
      }
    }
    finish()
  }
}

/** Полноэкранный входящий звонок. */
@Composable
fun IncomingCallScreen(
    name: String,
    avatarUrl: String?,
    video: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Через минуту без ответа звонок отклоняется.
    LaunchedEffect(Unit) { delay(60_000); onDecline() }
    // Один бесконечный цикл раздаёт фазу всем анимациям экрана.
    val transition = rememberInfiniteTransition(label = "incoming")
    // Goes from 0 to 1 every 2.2 s and jumps back to 0. It drives the expanding rings, the size of
    // the glows and the fading of the particles.
    val pulse by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )
    // A rotation angle in degrees, going round once every 28 s; the particle canvas turns it into
    // radians.
    val drift by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(28_000, easing = LinearEasing), RepeatMode.Restart),
        label = "drift",
    )
    // Reverse mode makes the avatar grow to 104% and shrink back, 1.4 s each way.
    val avatarPulse by transition.animateFloat(
        1f, 1.04f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "avatarPulse",
    )
    val display = name.ifBlank { "Входящий звонок" }
    // Example: the name " bob" becomes "B", which is shown in the avatar circle when there is no
    // avatar URL.
    val initial = display.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF080E18)),
    ) {
        // Фон: увеличенный аватар или градиент, поверх — затемнение.
        if (!avatarUrl.isNullOrBlank()) {
            // Scaling by 1.2 enlarges the cropped photo beyond the screen edges for a close-up
            // backdrop, and the scrim on top keeps the text readable over it.
            AsyncImage(
                model = avatarUrl, contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().scale(1.2f),
            )
            // The scrim is most opaque at the bottom, a little less at the top, and lightest in
            // the middle.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xCC080E18),
                            Color(0xB30F1A2A),
                            Color(0xE6080E18),
                        )
                    )
                )
            )
        } else {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color(0xFF0B1220), Color(0xFF152033), Color(0xFF0B1220)))
                )
            )
        }

        // Лёгкие частицы в фоновом цикле.
        IncomingAmbientParticles(drift = drift, pulse = pulse)

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp)
                .padding(top = 72.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (video) "Входящий видеозвонок" else "Входящий звонок",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.titleMedium,
                letterSpacing = 0.5.sp,
            )
            Spacer(Modifier.height(36.dp))

            // The 280 dp box sets the ring canvas size. The rings are drawn first, so they sit
            // behind the 156 dp avatar circle.
            Box(
                Modifier.size(280.dp),
                contentAlignment = Alignment.Center,
            ) {
                IncomingPulseRings(progress = pulse)
                // The scale is applied before clip and background, so the circular clip and its
                // tinted fill grow along with the avatar.
                Box(
                    Modifier
                        .size(156.dp)
                        .scale(avatarPulse)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!avatarUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = avatarUrl, contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Text(
                            initial,
                            color = Color.White,
                            fontSize = 58.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            Text(
                display,
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (video) "Видеосвязь ОАТОС" else "Аудиозвонок ОАТОС",
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyLarge,
            )

            // The weighted spacer takes all remaining height, which pins the button row to the
            // bottom padding.
            Spacer(Modifier.weight(1f))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CallActionButton(
                    label = "Отклонить",
                    color = Color(0xFFE53935),
                    onClick = onDecline,
                    icon = {
                        Icon(
                            Icons.Filled.CallEnd,
                            contentDescription = "Отклонить",
                            tint = Color.White,
                            modifier = Modifier.size(34.dp),
                        )
                    },
                )
                CallActionButton(
                    label = "Принять",
                    color = Color(0xFF43A047),
                    onClick = onAccept,
                    icon = {
                        Icon(
                            if (video) Icons.Filled.Videocam else Icons.Filled.Call,
                            contentDescription = "Принять",
                            tint = Color.White,
                            modifier = Modifier.size(34.dp),
                        )
                    },
                )
            }
        }
    }
}

@Composable
private fun CallActionButton(
    label: String,
    color: Color,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping comes before background, so the colour fill and the touch ripple stay inside
        // the 76 dp circle.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(color),
        ) { icon() }
        Spacer(Modifier.height(10.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun IncomingPulseRings(progress: Float) {
    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // With the 280 dp box this is about 78 dp, close to the 78 dp radius of the avatar circle,
        // so each ring starts at the avatar's edge.
        val base = size.minDimension * 0.28f
        for (i in 0 until 3) {
            // The three rings are spaced a third of a cycle apart. With progress 0.8, p is 0.8,
            // about 0.133 and about 0.467, so one ring is always near the start of its cycle.
            val p = (progress + i / 3f) % 1f
            // The radius grows from base to twice base as p goes from 0 to 1.
            val r = base + size.minDimension * 0.28f * p
            // Alpha fades from 0.45 to 0 and the stroke thins from 3 px to 1.5 px as each ring
            // widens, so a ring has faded out by the time it wraps back to the centre.
            val a = (1f - p) * 0.45f
            drawCircle(
                color = Color(0xFF2AABEE).copy(alpha = a),
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = 3f * (1f - 0.5f * p)),
            )
        }
    }
}

@Composable
private fun IncomingAmbientParticles(drift: Float, pulse: Float) {
    val density = LocalDensity.current
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val t = Math.toRadians(drift.toDouble())
        // Несколько мягких световых сгустков.
        val orbs = listOf(
            Triple(0.2f, 0.25f, 0.22f),
            Triple(0.78f, 0.30f, 0.18f),
            Triple(0.55f, 0.72f, 0.26f),
            Triple(0.15f, 0.70f, 0.14f),
        )
        orbs.forEachIndexed { i, (nx, ny, nr) ->
            val ox = (cos(t + i) * 0.04f).toFloat()
            val oy = (sin(t * 0.7 + i) * 0.05f).toFloat()
            val cx = (nx + ox) * w
            val cy = (ny + oy) * h
            // The glow radius swings between 85% and 100% of its base radius with pulse.
            val r = w * nr * (0.85f + 0.15f * pulse)
            val core = Color(0xFF2AABEE).copy(alpha = 0.18f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(core, Color.Transparent),
                    center = Offset(cx, cy),
                    radius = r,
                ),
                radius = r,
                center = Offset(cx, cy),
            )
        }
        // Частицы.
        for (i in 0 until 18) {
            // Each particle gets a further 0.35 rad of phase by index, so the 18 dots are spread
            // around their paths.
            val a = (t + i * 0.35)
            // (i % 3) / 2 gives 0, 0.5 or 1, so the horizontal reach is 0.6, 0.8 or 1.0 times 42%
            // of the width around the centre.
            val x = (0.5f + 0.42f * cos(a + i).toFloat() * (0.6f + 0.4f * ((i % 3) / 2f)))
            val y = (0.45f + 0.38f * sin(a * 0.9 + i).toFloat())
            // The dot radius cycles through 1.5, 2.5 and 3.5 dp, converted to pixels for the
            // current density.
            val dot = with(density) { (1.5f + (i % 3)).dp.toPx() }
            // Dots run opposite to pulse: alpha 0.18 at the start of a pulse falls to 0.08 at its
            // end, then jumps back when the pulse restarts.
            val alpha = 0.08f + 0.10f * (1f - pulse)
            drawCircle(
                color = Color.White.copy(alpha = alpha),
                radius = dot,
                center = Offset(x * w, y * h),
            )
        }
    }
}
