/*
 * Checks under Robolectric that the resource ids aapt produced match the generated R classes, and
 * that the packaged string and bold font load.
 */
package ir.zentelin.app

import android.graphics.Typeface
import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.W
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    /** aapt's R.txt gives every resource the id R.java holds; colours alone differ, as aapt keeps type 1 for attr. */
    @Test fun aaptIdsEqualRJava() {
        // Each row is split on spaces, and columns 1 to 3 are read as type, name and id.
        val rows = File("target/aapt/R.txt").readLines().map { it.split(' ') }
        val checked = rows.filter { it[1] != "color" }
        for ((_, type, name, id) in checked) {
            // Reads the id by reflection from the nested R class for that type.
            val held = Class.forName("ir.zentelin.app.R\$$type").getField(name).getInt(null)
            assertEquals("$type/$name", held, Integer.decode(id))
        }
        // Pins the count of non-colour resources, so adding or removing one requires updating this
        // number.
        assertEquals(62, checked.size)
    }

    @Test fun packagedResourcesAndFontsLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("فینگت", app.getString(R.string.app_name))
        // The bold weight must resolve to a loaded font, not the default typeface.
        assertNotSame(Typeface.DEFAULT, Fonts.get(app, W.BOLD))
    }
}
