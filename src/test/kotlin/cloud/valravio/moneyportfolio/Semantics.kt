/*
 * Test helpers that find an Activity's Compose root, flatten its semantics tree and drive nodes
 * picked by their text through their SetText and OnClick actions. Each action and each poll idles
 * Robolectric's main looper so that recomposition runs before the next lookup. waitUntil also
 * sleeps in real time between polls so that work on other threads can progress.
 */
package cloud.valravio.moneyportfolio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tiny stand-in for androidx.compose.ui:ui-test (not on Maven Central): drive Compose through its semantics tree. */
fun Activity.composeRoot(): ViewRootForTest {
    // Searches depth-first, checking a view before its children, so the first ViewRootForTest
    // found wins.
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView) ?: error("no Compose root")
}

fun idleMain(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun ViewRootForTest.nodes(merged: Boolean = true): List<SemanticsNode> {
    // The merged tree folds descendant texts into a clickable node, so a button node carries both
    // its label and its OnClick action.
    val root = if (merged) semanticsOwner.rootSemanticsNode else semanticsOwner.unmergedRootSemanticsNode
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return walk(root)
}

/**
 * Joins the Text entries and then the editable value with spaces: Text "Monthly income" with
 * EditableText "3000" gives "Monthly income 3000".
 */
fun SemanticsNode.text(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .joinToString(" ") { it.text }

fun ViewRootForTest.nodeWithText(text: String) = nodes().firstOrNull { it.text().contains(text) }

fun ViewRootForTest.typeInto(label: String, value: String) {
    // Matches by substring, so the first SetText node whose text contains label wins; if none
    // matches, first throws NoSuchElementException.
    val node = nodes().first { it.config.contains(SemanticsActions.SetText) && it.text().contains(label) }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idleMain()
}

fun ViewRootForTest.click(text: String) {
    val node = nodes().first { it.config.contains(SemanticsActions.OnClick) && it.text().contains(text) }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idleMain()
}

/** Pump the main looper until [text] shows (work may be running on Dispatchers.IO). */
fun ViewRootForTest.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNode {
    waitUntil(timeoutMs, { "text '$text' not found; nodes: " + nodes().map { it.text() } }) { nodeWithText(text) != null }
    return nodeWithText(text)!!
}

/** Pump the main looper until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, failure: () -> String = { "condition not met" }, condition: () -> Boolean) {
    // The deadline is wall-clock time. Each round idles the looper, checks the condition, then
    // sleeps 10 ms, and the failure message is built only on timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return
        Thread.sleep(10)
    }
    error(failure())
}
