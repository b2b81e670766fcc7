package br.com.ralvaza

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** The file viewers reached by tapping a file on Home: canvas (J22), notebook and desktop files (J23),
 *  table documents (J24), image, PDF, CSV and code (J25), and secure notes made from Home's menu (J28). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewersTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault = File(RuntimeEnvironment.getApplication().filesDir, "vault").apply { mkdirs() }
    private lateinit var app: AppDriver

    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    private fun put(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T> find(): T = views(app.activity.window.decorView).filterIsInstance<T>().first()

    /** The HTML the screen's WebView shows. */
    private fun page(): String = shadowOf(find<WebView>()).lastLoadDataWithBaseURL.data

    /** A tap on [url] in the page, as the WebView hands it to its client. */
    private fun tapLink(url: String) {
        val wv = find<WebView>()
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        settle()
    }

    /** Lets the debounced saves and the screen's loads run. */
    private fun settle(waitMs: Long = 0) {
        Thread.sleep(waitMs)
        app.idle(40)
    }

    private fun start() {
        app = AppDriver()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        settle(300)
    }

    /** Scrolls Home's list until [label] shows, then taps it. */
    private fun open(label: String) {
        repeat(20) {
            if (label in app.texts()) { app.tap(label); settle(); return }
            app.nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f)
            app.idle(3)
        }
        error("no $label in ${app.texts()}")
    }

    private fun shot(name: String) = app.screenshot(File("target/viewers-$name.png"))

    @Test
    fun aCanvasFromHomeIsDrawnOpensItsFileNodeAndShowsAsText() {
        put("Plano.canvas", """{"nodes":[{"id":"a","type":"text","text":"# Ideia\nprimeira","x":0,"y":0,"width":200,"height":100},
            {"id":"b","type":"file","file":"Bolo.md","x":300,"y":0,"width":200,"height":100}],
            "edges":[{"id":"e","fromNode":"a","toNode":"b","label":"leva"}]}""")
        put("Bolo.md", "# Bolo\n\nfarinha\n")
        start()
        open("Plano")
        shot("canvas")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Plano", "View as text")))
        // The fitted drawing puts the file node on the right half of the screen, level with the middle.
        val root = app.activity.window.decorView
        val (x, y) = root.width * 0.75f to root.height * 0.56f
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
        assertTrue(page(), "farinha" in page())
        app.back()
        app.tap("View as text")
        settle()
        assertTrue(app.texts().containsAll(listOf("Plano", "CANVAS", "Edit")))
        assertTrue(page(), "fromNode" in page() && "leva" in page())
    }
}
