package br.com.ralvaza

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts MainActivity as the launcher does and reads or works what Compose shows in every window
 * (menus, dialogs and sheets are windows of their own, the top one last).
 */
class AppDriver(abrir: String? = null) {
    init {
        // Robolectric gives the app no native library folder; a device always has one.
        RuntimeEnvironment.getApplication().applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply {
            if (abrir != null) putExtra("abrir", abrir)
        },
    ).setup()
    val activity: MainActivity get() = controller.get()

    init {
        started += this
    }

    companion object {
        private val started = mutableListOf<AppDriver>()

        /** Starts the app with the clock a minute on, past the editor's one-second undo grouping, as a device's is. */
        fun startedLater(abrir: String? = null) = AppDriver(abrir).apply {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
            settle(300)
        }

        /** Finishes every app a test started (from @After): a frame left queued would stall the next test. */
        fun finishAll() {
            started.forEach { runCatching { it.finish() } }
            started.clear()
        }
    }

    /**
     * Lets the main looper, its clock and the app's background work run frame by frame (20 ms),
     * laying every window out as drawing would: [rounds] frames, or by default until the screen
     * has stayed the same for a while. Open menus animate without end under Robolectric, so each
     * frame runs a bounded number of tasks.
     */
    fun idle(rounds: Int = 0) {
        var same = 0
        var before: List<String>? = null
        for (round in 0 until if (rounds > 0) rounds else 200) {
            val looper = shadowOf(Looper.getMainLooper())
            var n = 0
            while (!looper.isIdle && n++ < 300) looper.runOneTask()
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(20)
            if (rounds > 0) continue
            val now = texts()
            same = if (now == before) same + 1 else 0
            if (round >= 10 && same >= 8) return
            before = now
        }
    }

    /** Ends the activity, runs out its queue and closes the vault, which outlives it as a static. */
    fun finish() {
        controller.pause().stop().destroy()
        idle(5)
        runBlocking { Vault.aberto?.close() }
    }

    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
    }

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun roots(): List<RootForTest> = (listOf(activity.window.decorView) + windows()).distinct().mapNotNull { root(it) }

    /** Every Compose node of every window, the top window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.tree() }

    /** Every text, content description and field content on screen. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /**
     * Whether the screen comes to satisfy [ok] within a minute of real time, frame by frame (background work, typing pauses).
     * While it waits, an exception from [ok] (a file not yet written, say) counts as not yet; the last try throws it.
     */
    fun shows(ok: (List<String>) -> Boolean): Boolean {
        val end = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < end) { if (runCatching { ok(texts()) }.getOrDefault(false)) return true; idle(1) }
        return ok(texts())
    }

    /** Runs the app until [actual] gives [expected], then asserts it: a failure names what it gave last. */
    fun <T> awaits(expected: T, actual: () -> T) {
        shows { actual() == expected }
        assertEquals(expected, actual())
    }

    /** Fails with what is on screen unless it comes to satisfy [ok] within [tries] waits of [shows]. */
    fun sees(tries: Int = 1, ok: (List<String>) -> Boolean) {
        if ((1..tries).none { shows(ok) }) throw AssertionError("on screen: " + texts())
    }

    /** Gives the app's background work (a debounced save, say) [waitMs], then lets 40 frames run. */
    fun settle(waitMs: Long = 0) {
        Thread.sleep(waitMs)
        idle(40)
    }

    /** Runs the app until [what] gives something other than null or false, as [shows] waits. */
    fun <T : Any> until(what: () -> T?): T {
        var got: T? = null
        shows { got = what()?.takeIf { it != false }; got != null }
        return got ?: error("still waiting, on ${texts()}")
    }

    private fun act(label: String, last: Boolean, key: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        shows { label in it } // what shows it may still be loading
        val target = nodes().filter { label in it.labels() }.let { if (last) it.reversed() else it }
            .firstNotNullOfOrNull { hit -> generateSequence(hit) { it.parent }.firstOrNull { it.config.getOrNull(key) != null } }
            ?: error("nothing to ${key.name} shows \"$label\" in ${texts()}")
        target.config[key].action!!.invoke()
        idle()
    }

    /** Taps the clickable that shows [label]: the first one, or with [last] the top window's. */
    fun tap(label: String, last: Boolean = false) = act(label, last, SemanticsActions.OnClick)

    fun longPress(label: String) = act(label, false, SemanticsActions.OnLongClick)

    /** Types [text] into the top field that is labelled [label] or holds it, or else the top field. */
    fun type(text: String, label: String? = null) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .lastOrNull { f -> label == null || f.tree().any { label in it.labels() } }
            ?: error("no field \"$label\" in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Scrolls the first scrollable list down until [label] shows. */
    fun scrollTo(label: String) = until {
        if (label in texts()) true
        else null.also { nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100f) }
    }

    /** Scrolls to [label] (a file on Home, say) and opens it. */
    fun open(label: String) {
        scrollTo(label)
        tap(label)
        settle()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The first view of type [T] in the activity (a screen's WebView, say). */
    inline fun <reified T> find(): T = views().filterIsInstance<T>().first()

    fun views(): List<View> = views(activity.window.decorView)

    /** A tap on [url] in the page the screen's WebView shows, as the WebView hands it to its client. */
    fun tapLink(url: String): Boolean {
        val wv = find<WebView>()
        return shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, webRequest(url)).also { idle() }
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    fun screenshot(out: File) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** This node and every node under it. */
fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

/** The node's texts, content descriptions and field content. */
fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** A request for [url] from a page, as a WebView hands it to its client. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
