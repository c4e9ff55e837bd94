// Stand-in for the device: starts the portal stand-in on 127.0.0.1, points the app at it, runs
// MainActivity under Robolectric (Android 15), prints the text on the screen and saves a screenshot
// to target/start.png. With -Dstart.email=… -Dstart.password=… it signs in first.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package ru.welberen.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.welberen.mobile.MainActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val portal = PortalStandIn()
        System.setProperty("welberen.portal", portal.start())
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(15_000) { compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
                val email = System.getProperty("start.email")
                if (email != null) {
                    compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
                    compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(System.getProperty("start.password").orEmpty())
                    compose.onNodeWithText("Войти").performClick()
                    compose.waitUntil(15_000) { compose.onAllNodes(hasText("Вход")).fetchSemanticsNodes().isEmpty() }
                    // The first section's content comes from the portal: give it a moment beyond the bars.
                    runCatching { compose.waitUntil(10_000) { screenText().size > 10 } }
                }
                compose.waitForIdle()
                println("---- screen text ----")
                screenText().forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("---- screenshot: target/start.png ----")
            }
        } finally {
            portal.stop()
        }
    }

    private fun screenText() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts)

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
