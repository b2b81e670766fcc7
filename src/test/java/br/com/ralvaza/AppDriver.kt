package br.com.ralvaza

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Starts MainActivity as the launcher does and reads or taps what Compose shows. */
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

    /**
     * Lets the main looper (with its frame clock) and the app's background work run until the
     * screen settles.
     */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Compose lays out again when it draws, and nothing draws here: lay out as a frame would.
            root()?.measureAndLayoutForTest()
            Thread.sleep(25)
        }
    }

    private fun root(v: View = activity.window.decorView): RootForTest? {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun all(): List<SemanticsNode> =
        nodes((root() ?: error("no Compose root")).semanticsOwner.unmergedRootSemanticsNode)

    /** Every text and content description on screen. */
    fun texts(): List<String> = all().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Taps the first clickable node that shows [label] (as text or description). */
    fun tap(label: String) {
        val hits = all().filter { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
        }
        val target = hits.firstNotNullOfOrNull { hit ->
            generateSequence(hit) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        } ?: error("nothing clickable shows \"$label\" in ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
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
