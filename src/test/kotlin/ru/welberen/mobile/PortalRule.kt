package ru.welberen.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.welberen.standin.PortalStandIn

/** Starts the portal stand-in for one test, points the app at it and drops any session left in memory. */
class PortalRule : ExternalResource() {
    lateinit var portal: PortalStandIn
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        portal = PortalStandIn()
        System.setProperty("welberen.portal", portal.start())
        AuthStore.clear(context)
        reviveUiDispatcher()
    }

    /**
     * Compose's `AndroidUiDispatcher.Main` is one per JVM and posts its callback to the main looper once, until the
     * callback runs. A callback posted as the last test ended (a write from another thread) is dropped when
     * Robolectric clears the main looper, and the dispatcher then never runs again: Compose's global snapshot is no
     * longer applied, and every later test hangs on "Compose did not get idle". Posting the callback again drains it.
     */
    private fun reviveUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        Handler(Looper.getMainLooper()).post(callback.get(dispatcher) as Runnable)
    }

    override fun after() {
        portal.stop()
        System.clearProperty("welberen.portal")
    }

    companion object {
        const val IVAN = "ivan.petrov@example.com"
        const val IVAN_PASSWORD = "Petrov2024!"
        const val ALEXEY = "alexey.kuznetsov@example.com"
        const val ALEXEY_PASSWORD = "Kuznetsov2024!"
        const val ALEXEY_CODE = "482913"
        const val OLGA = "olga.vasilieva@example.com"
        const val OLGA_PASSWORD = "Vasilieva2024!"
        const val MARIA = "maria.smirnova@example.com"
        const val MARIA_PASSWORD = "Smirnova2024!"
        const val DMITRY = "dmitry.sokolov@example.com"
        const val DMITRY_PASSWORD = "Sokolov2024!"
    }
}
