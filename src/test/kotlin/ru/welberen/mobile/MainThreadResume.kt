package ru.welberen.mobile

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.coroutines.Continuation
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The compose test rule runs the app's effects on an unconfined test dispatcher, so code after a
 * `withContext(Dispatchers.IO)` in an effect would go on, and even recompose, on the IO thread. On a
 * device the effect returns to the main thread; this shadow of the rule's continuation wrapper does
 * the same: a resumption from another thread is posted to the main looper.
 */
@Implements(className = "androidx.compose.ui.test.ApplyingContinuationInterceptor\$SendApplyContinuation", isInAndroidSdk = false)
class MainThreadResume {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun resumeWith(result: Any?) {
        val continuation = ReflectionHelpers.getField<Continuation<*>>(real, "continuation")
        val resume = {
            RESUME_WITH.invoke(continuation, result)
            Snapshot.sendApplyNotifications()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) resume() else Handler(Looper.getMainLooper()).post(resume)
    }

    private companion object {
        val RESUME_WITH = Continuation::class.java.getMethod("resumeWith", Any::class.java)
    }
}
