package it.oblania.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.oblania.stubs.StubServer
import org.junit.After
import org.junit.Rule

/** Starts MainActivity the way the launcher does, and finds, scrolls to and clicks texts on its screen. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The launcher's intent, as the manifest declares it. */
    fun mainIntent(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    /** Starts the app; the welcome pages are marked seen unless asked for. */
    fun start(intent: Intent = mainIntent(), welcome: Boolean = false): ActivityScenario<MainActivity> {
        StubServer.start()
        if (!welcome) WelcomeStore.complete(context)
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it; compose.waitForIdle() }
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** The first node showing the text, scrolled into view in the first list that holds it. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitForIdle()
        if (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes()
            for (index in lists.indices) {
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText(text, substring)) }
                if (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) break
            }
        }
        return compose.onAllNodesWithText(text, substring).onFirst().also { runCatching { it.performScrollTo() } }
    }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        compose.waitForIdle()
    }

    /** Clicks the last node showing the text: the button of an open dialog over the screen's own. */
    fun clickLast(text: String) {
        compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun shown(text: String, substring: Boolean = false): Boolean = runCatching { node(text, substring).assertExists() }.isSuccess

    /** Types into the field whose label holds the text, scrolled into view first. */
    fun type(label: String, text: String) {
        val field = hasSetTextAction() and hasText(label, substring = true)
        if (compose.onAllNodes(field).fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(field)
        compose.onNode(field).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
        compose.waitForIdle()
    }
}
