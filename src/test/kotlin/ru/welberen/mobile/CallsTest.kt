package ru.welberen.mobile

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.network.RealtimeHub
import ru.welberen.mobile.ui.calls.CallRingingService
import ru.welberen.mobile.ui.calls.CallSession
import ru.welberen.mobile.ui.calls.IncomingCallActivity
import ru.welberen.mobile.ui.calls.IncomingCallCoordinator

/**
 * Incoming calls: Ivan's app is open; Maria rings him through the stand-in (the app has no mutation
 * that starts a call), and hangs up through the app's own Api. The system's part (running the ringing
 * service, showing the screen the app starts, handing MainActivity its new intent) is played here.
 */
class CallsTest : AppTest() {
    private val app get() = shadowOf(rule.context as Application)
    private val notifications get() = rule.context.getSystemService(NotificationManager::class.java)!!
    private val screens = mutableListOf<ActivityScenario<IncomingCallActivity>>()
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * Robolectric installs no content providers, so androidx.startup never ties the process lifecycle
     * (one per JVM) to the activities: the test says when the app is in the foreground.
     */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @After
    fun hangUp() {
        screens.forEach { it.close() }
        IncomingCallCoordinator.stop(rule.context)
        CallSession.end()
        process.currentState = Lifecycle.State.CREATED
    }

    @Test
    fun aCallRingsOnTheCallsChannelAndOpensTheIncomingScreen() {
        ivanOnline()
        rule.portal.call(MARIA, IVAN)
        runRingingService()
        val ring = shadowOf(notifications).allNotifications.single { it.channelId == CHANNEL }
        assertEquals("Мария Смирнова", ring.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, notifications.getNotificationChannel(CHANNEL).sound)
        showIncomingScreen()
        waitFor("Входящий звонок")
    }

    @Test
    fun anotherCallerRingingAfterAVideoCallRingsWithHisOwnKind() {
        ivanOnline()
        rule.portal.call(DMITRY, IVAN, video = true)
        val dmitry = awaitIntent(CallRingingService::class.java.name, { app.nextStartedService }) { it.getBooleanExtra(IncomingCallCoordinator.EXTRA_VIDEO, false) }
            .getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID)
        rule.portal.call(MARIA, IVAN)
        // Maria's first ring, told by her id: her name comes later, with her profile, on another thread.
        val ring = awaitIntent(CallRingingService::class.java.name, { app.nextStartedService }) { it.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID) != dmitry }
        assertFalse(ring.getBooleanExtra(IncomingCallCoordinator.EXTRA_VIDEO, true))
    }

    @Test
    fun decliningStopsTheRingAndTellsTheCaller() {
        val ivan = ivanOnline()
        // Maria's side: her app's realtime hub, waiting for the answer to her call.
        val (maria, token) = asUser(MARIA, MARIA_PASSWORD) { AuthStore.getUserId(rule.context)!! to AuthStore.getToken(rule.context)!! }
        val ended = mutableListOf<String>()
        val mariaHub = RealtimeHub({ token }, { maria })
        mariaHub.start(object : RealtimeHub.Events {
            override fun onNotificationCreated(title: String?, message: String?) {}
            override fun onFriendRequestChanged() {}
            override fun onMessageActivity() {}
            override fun onNewsAdded(newsId: String?, title: String?, lead: String?, imageUrl: String?) {}
            override fun onUnreadCountChanged(conversationId: String, unreadCount: Int) {}
            override fun onCallEnded(fromUserId: String) {
                ended += fromUserId
            }
        })
        until { rule.portal.realtime.isSubscribed(maria, "callSignal") }
        rule.portal.call(MARIA, IVAN)
        val service = runRingingService()
        val screen = showIncomingScreen()

        compose.onNodeWithContentDescription("Отклонить").performClick()
        assertTrue(screen.isFinishing)
        awaitIntent(CallRingingService::class.java.name, { app.nextStoppedService })
        service.destroy()
        assertTrue(shadowOf(notifications).allNotifications.none { it.channelId == CHANNEL })
        // rejectCall reached the portal, which told Maria.
        until { ended.isNotEmpty() }
        assertEquals(listOf(ivan), ended)
        mariaHub.stop()
    }

    @Test
    fun anUnansweredCallIsDeclinedAfterAMinute() {
        ivanOnline()
        rule.portal.call(MARIA, IVAN)
        val screen = showIncomingScreen()
        compose.mainClock.advanceTimeBy(59_000)
        assertFalse(screen.isFinishing)
        compose.mainClock.advanceTimeBy(1_000)
        until { screen.isFinishing }
        awaitIntent(CallRingingService::class.java.name, { app.nextStoppedService })
    }

    @Test
    fun whenTheCallerHangsUpTheIncomingScreenCloses() {
        val ivan = ivanOnline()
        rule.portal.call(MARIA, IVAN)
        val screen = showIncomingScreen()
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { Api.endCall(ivan) })
        until { screen.isFinishing }
        awaitIntent(CallRingingService::class.java.name, { app.nextStoppedService })
    }

    @Test
    fun acceptingMarksTheCallAndOpensTheChatWithTheCaller() {
        ivanOnline()
        val maria = asUser(MARIA, MARIA_PASSWORD) { AuthStore.getUserId(rule.context)!! }
        rule.portal.call(MARIA, IVAN)
        accept()
        assertTrue(CallSession.isActive)
        assertEquals(maria, CallSession.activePeerUserId)
        // The chat with her takes the place of the home and its bar.
        waitUntilGone("Сообщения")
        waitFor("Иван, добрый день! Собрание ТОС в субботу в 11:00.")
    }

    @Test
    fun aSecondCallDuringACallIsIgnored() {
        val ivan = ivanOnline()
        rule.portal.call(MARIA, IVAN)
        accept()
        // What the first call started is left behind.
        generateSequence { app.nextStartedService }.count()
        generateSequence { app.nextStartedActivity }.count()
        rule.portal.call(DMITRY, IVAN)
        // Maria's end comes after Dmitry's offer on the same subscription, so the offer has been seen.
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { Api.endCall(ivan) })
        until { !CallSession.isActive }
        assertTrue(generateSequence { app.nextStartedService }.none { it.component?.className == CallRingingService::class.java.name })
        assertTrue(generateSequence { app.nextStartedActivity }.none { it.component?.className == IncomingCallActivity::class.java.name })
    }

    /** Ivan signed in, his app listening for call signals; returns his id. */
    private fun ivanOnline(): String {
        main = launchSignedIn(IVAN, IVAN_PASSWORD)
        process.currentState = Lifecycle.State.RESUMED
        val ivan = AuthStore.getUserId(rule.context)!!
        until { rule.portal.realtime.isSubscribed(ivan, "callSignal") }
        return ivan
    }

    /** Waits for an intent for [className] from [next] (started or stopped services, started activities) that [matches]. */
    private fun awaitIntent(className: String, next: () -> Intent?, matches: (Intent) -> Boolean = { true }): Intent {
        var found: Intent? = null
        until {
            generateSequence(next).lastOrNull { it.component?.className == className && matches(it) }?.let { found = it }
            found != null
        }
        return found!!
    }

    /** Waits for [condition], running what the realtime socket posts to the main thread meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The caller's name arrives with her profile (Api.getUser), after a first ring under a placeholder. */
    private fun namesMaria(intent: Intent) = intent.getStringExtra("peerName") == "Мария Смирнова"

    /** Runs the ringing service the app started, as the system would. */
    private fun runRingingService() =
        Robolectric.buildService(
            CallRingingService::class.java,
            awaitIntent(CallRingingService::class.java.name, { app.nextStartedService }, ::namesMaria),
        ).create().startCommand(0, 1)

    /** Shows the incoming-call screen the app started, as the system would. */
    private fun showIncomingScreen(): IncomingCallActivity {
        val intent = awaitIntent(IncomingCallActivity::class.java.name, { app.nextStartedActivity }, ::namesMaria)
        var activity: IncomingCallActivity? = null
        screens += ActivityScenario.launch<IncomingCallActivity>(intent).onActivity { activity = it }
        waitFor("Мария Смирнова")
        return activity!!
    }

    /** Accepts the ringing call and hands MainActivity the intent the incoming screen started. */
    private fun accept() {
        showIncomingScreen()
        // The phone is locked, as the screen is made for (Robolectric's unlocked keyguard refuses a null callback).
        shadowOf(rule.context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        compose.onNodeWithContentDescription("Принять").performClick()
        awaitIntent(CallRingingService::class.java.name, { app.nextStoppedService })
        val answered = awaitIntent(MainActivity::class.java.name, { app.nextStartedActivity }) {
            it.getBooleanExtra("answeredFromIncomingUi", false)
        }
        main.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, answered) }
    }

    companion object {
        const val CHANNEL = "welberen_calls_incoming"
    }
}
