/*
 * Checks the helpers in this package: hex parsing, executor shutdown and renewal, lerp and
 * distance, corner treatments, shadow elevation, and posting a dialog builder to the UI thread.
 * The views and the dialog need the Android framework, so the class runs under Robolectric.
 */
package androidx.savedstate

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.R
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiscUtilsKtTest {
  @Test
  fun hexTextToBytes() {
    // "ABC" has an odd number of digits: AB fills one byte and the lone C becomes a second byte,
    // 0x0C, holding that digit alone.
    assertArrayEquals(byteArrayOf(0xAB.toByte(), 0x0C), "ABC".hexStringToBytes())
    // Lowercase digits are accepted, and "ff" comes back as the signed byte -1.
    assertArrayEquals(byteArrayOf(-1, 0x01), "ff01".hexStringToBytes())
  }

  @Test
  fun shutdownHelpersEndExecutorsAndEnsureExecutorRenews() {
    val quick = Executors.newSingleThreadExecutor()
    quick.execute { }
    // An executor whose only task has already finished must reach the terminated state within the
    // 5000 given here.
    shutdownAndWait(quick, 5000)
    assertTrue(quick.isTerminated)

    // A task that ignores shutdown() is stopped by the forced shutdownNow.
    val started = CountDownLatch(1)
    val stuck = Executors.newSingleThreadExecutor()
    stuck.execute {
      started.countDown()
      try { Thread.sleep(60_000) } catch (e: InterruptedException) { }
    }
    // Waiting for the latch makes sure the task is already sleeping, and not still queued, when
    // the shutdown begins.
    started.await(5, TimeUnit.SECONDS)
    // The first, 50 ms limit runs out while the task sleeps, so only the second stage can end it
    // within 5 seconds.
    shutdownWithTimeouts(stuck, Duration.ofMillis(50), Duration.ofSeconds(5))
    assertTrue(stuck.isTerminated)

    // Given null, ensureExecutor builds a new executor; given a live executor, it returns that
    // same instance.
    val first = ensureExecutor(null, "misc", 1000)
    assertSame(first, ensureExecutor(first, "misc", 1000))
    first.shutdown()
    // After shutdown, the old executor is not reused, and a fresh, running one takes its place.
    val renewed = ensureExecutor(first, "misc", 1000)
    assertNotSame(first, renewed)
    assertFalse(renewed.isShutdown)
    // Threads from the renewed executor are named after the "misc" prefix, with a pool number and
    // a thread number.
    assertTrue(renewed.submit<String> { Thread.currentThread().name }.get(5, TimeUnit.SECONDS)
        .matches(Regex("misc-\\d+-thread-1")))
    renewed.shutdown()
  }

  @Test
  fun lerpAndDistance() {
    // 10 + (20 - 10) × 0.25 gives 12.5.
    assertEquals(12.5f, lerp(10f, 20f, 0.25f), 0f)
    // A fraction above 1 is not clamped: a fraction of 2 gives 10 + 10 × 2 = 30.
    assertEquals(30f, lerp(10f, 20f, 2f), 0f)
    // The offsets are 3 and 4, so the straight-line distance is 5.
    assertEquals(5f, distance(1f, 1f, 4f, 5f), 1e-6f)
  }

  @Test
  fun cornerStrategyAndShadowElevation() {
    // Only 1 gives cut corners. Both 0 and 7 fall back to rounded corners, so any other value is
    // expected to do the same.
    assertTrue(createStrategy(1) is CutCornerTreatment)
    assertTrue(createStrategy(0) is RoundedCornerTreatment)
    assertTrue(createStrategy(7) is RoundedCornerTreatment)
    val view = android.view.View(org.robolectric.RuntimeEnvironment.getApplication())
    view.background = MaterialShapeDrawable()
    // setShadowAlpha writes its value into the elevation of the view's MaterialShapeDrawable
    // background.
    setShadowAlpha(view, 4f)
    assertEquals(4f, (view.background as MaterialShapeDrawable).elevation, 0f)
  }

  @Test
  fun dialogPostedToTheUiThreadShows() {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    // The theme is set before setup, because AppCompat and Material dialogs need an
    // AppCompat-based theme when they are created.
    controller.get().setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
    val activity = controller.setup().get()
    AlertDialog.Builder(activity).setMessage("posted").postToUiThread(activity)
    // postToUiThread only queues the show. The dialog appears after the main looper has been
    // idled.
    shadowOf(activity.mainLooper).idle()
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }
}
