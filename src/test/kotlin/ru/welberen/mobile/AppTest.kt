package ru.welberen.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import java.io.File
import java.util.Base64
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welberen.mobile.data.Api

/**
 * MainActivity against the portal stand-in, driven as a user would: the rules and the moves every
 * area's test shares (start, sign in, wait for a text, type into a field, act as another user).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    instrumentedPackages = ["androidx.compose.ui.test.ApplyingContinuationInterceptor"],
    shadows = [MainThreadResume::class],
)
abstract class AppTest {
    @get:Rule(order = 0)
    val rule = PortalRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(rule.context, MainActivity::class.java).apply { if (link != null) data = Uri.parse(link) },
    ).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { count(text, substring) > 0 }
        return compose.onAllNodes(hasText(text, substring = substring))[0]
    }

    fun waitUntilGone(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { count(text, substring) == 0 }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    fun signIn(email: String, password: String) {
        waitFor("Войти")
        field("E-mail").performTextInput(email)
        field("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /** Starts the app, signs in through the sign-in screen and waits for the home (the feed). */
    fun launchSignedIn(email: String, password: String): ActivityScenario<MainActivity> =
        launch().also {
            signIn(email, password)
            waitFor("Лента")
        }

    /** Deletes the own post showing [text] through its menu and the confirmation, as a user would. */
    fun deleteOwnPost(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        compose.onNode(hasContentDescription("Ещё") and hasAnyAncestor(hasText(text, substring = true))).performClick()
        waitFor("Удалить").performClick()
        waitFor("Удалить пост?")
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitUntilGone(text, substring = true)
    }

    /** Writes the 1×1 [PNG] into the app's cache as [name]: the photo a picker hands back. */
    fun pngFile(name: String): File = File(rule.context.cacheDir, name).apply { writeBytes(PNG) }

    /** Answers the picker the app has just opened with [result], as the system picker would; returns its request. */
    fun answerPicker(app: ActivityScenario<MainActivity>, result: Intent): Intent {
        compose.waitForIdle()
        lateinit var request: Intent
        app.onActivity {
            val shadow = shadowOf(it)
            request = shadow.nextStartedActivityForResult.intent
            shadow.receiveResult(request, Activity.RESULT_OK, result)
        }
        return request
    }

    /**
     * Runs [block] through the app's own Api as another user (the other side of a chat, a friend request,
     * a call), then puts the app's own session back.
     */
    fun <T> asUser(email: String, password: String, block: () -> T): T {
        val ctx = rule.context
        SimpleGraphQl.init(ctx)
        val token = AuthStore.getToken(ctx)
        val refresh = AuthStore.getRefreshToken(ctx)
        val userId = AuthStore.getUserId(ctx)
        return try {
            val resp = Api.login(email, password)
            AuthStore.saveTokens(ctx, resp.getString("token"), resp.getString("refreshToken"), false, resp.getString("userId"))
            block()
        } finally {
            if (token != null) AuthStore.saveTokens(ctx, token, refresh.orEmpty(), true, userId) else AuthStore.clear(ctx)
        }
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    }
}
