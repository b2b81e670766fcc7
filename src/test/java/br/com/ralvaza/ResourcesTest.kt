/*
 * Checks the compiled resources under Robolectric. Every id in R's string, plurals, drawable and
 * xml classes resolves to an entry of the same name, and every string is non-empty. Plural and
 * format arguments reach the text, the quick widget layout inflates with the ids its code looks
 * up, and the note fonts open from the assets.
 */
package br.com.ralvaza

import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyIdOfRJavaNamesItsResourceInTheCompiledTable() {
        for (type in listOf(R.string::class.java, R.plurals::class.java, R.drawable::class.java, R.xml::class.java)) {
            // Only the int fields, one per resource id, are checked.
            for (f in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                assertEquals(f.name, app.resources.getResourceEntryName(f.getInt(null)))
            }
        }
        for (f in R.string::class.java.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
            // The field name is the failure message, so a failure names the empty string.
            assertTrue(f.name, app.getString(f.getInt(null)).isNotEmpty())
        }
    }

    @Test
    fun formatArgumentsAndPluralsFollowTheCalls() {
        // The quantity picks "day" for 1 and "days" for 5.
        assertEquals("Deleted forever in 1 day", app.resources.getQuantityString(R.plurals.trash_expires_days, 1, 1))
        assertEquals("Deleted forever in 5 days", app.resources.getQuantityString(R.plurals.trash_expires_days, 5, 5))
        assertTrue(app.getString(R.string.trashed_from_n_folder, 1, "Trips").contains("Trips"))
    }

    @Test
    fun widgetLayoutHasTheViewsItsIdsName() {
        val v = LayoutInflater.from(app).inflate(R.layout.widget_quick, null)
        // The last task row and box are number 5 and the last pin is number 3.
        for (id in listOf(R.id.widget_today, R.id.widget_capture, R.id.widget_task_5, R.id.widget_box_5, R.id.widget_pin_3)) {
            assertNotNull(v.findViewById(id))
        }
        assertEquals(app.getString(R.string.widget_pending), v.findViewById<TextView>(R.id.widget_tasks_title).text.toString())
    }

    @Test
    fun noteFontsAreInTheAssets() {
        for (f in listOf("fonts/inter/Inter-Regular.ttf", "fonts/cascadia-mono/CascadiaMono-BoldItalic.ttf")) {
            // One readable byte shows the file is present.
            app.assets.open(f).use { assertTrue(it.read() >= 0) }
        }
    }
}
