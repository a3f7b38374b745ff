/*
 * Checks how MainActivity behaves at launch under Robolectric. The first instance shows the splash
 * fragment, which is gone 1.5 s later, and the screen then carries its titles and labels. A later
 * instance shows no splash, and one launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes.
 */
package jp.co.brisarix.st4003a

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    @Test
    fun launchShowsSplashThenTheScreen() {
        val activity = app.activity
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SplashDialog"))
        // Robolectric's main looper runs posted tasks only when idled, so advancing 1500 ms runs
        // everything due by then, and the splash must have left within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNull(activity.supportFragmentManager.findFragmentByTag("SplashDialog"))

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(activity.getString(R.string.sub_name), toolbar.title)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertEquals(activity.getString(R.string.button_set), activity.findViewById<Button>(R.id.button).text)
        assertEquals(activity.getString(R.string.title_license), toolbar.menu.findItem(R.id.action_license).title)
    }

    @Test
    fun splashOnlyOncePerProcessAndBroughtToFrontInstanceFinishes() {
        // This instance is built while AppDriver's first instance is alive in the same process, so
        // the splash that one already showed must not appear again.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(second.get().supportFragmentManager.findFragmentByTag("SplashDialog"))
        second.pause().stop().destroy()

        val intent = Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        // Only create() runs, so the finish must already have been requested during onCreate.
        val front = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        assertTrue(front.get().isFinishing)
    }
}
