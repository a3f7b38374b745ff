/*
 * Runs ShowToastCoroutine as a coroutine body. It then checks the text and duration of the toast
 * it shows, through Robolectric's ShadowToast.
 */
package app.dialogs

import android.widget.Toast
import jp.co.brisarix.st4003a.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShowToastCoroutineTest {
  @Suppress("UNCHECKED_CAST")
  @Test
  fun toastShowsTheStringFromACoroutine() {
    // The cast lets runBlocking run it as a CoroutineScope block.
    val block = ShowToastCoroutine(true, R.string.app_name, null)
        as suspend kotlinx.coroutines.CoroutineScope.() -> Unit
    runBlocking(block = block)
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
        ShadowToast.getTextOfLatestToast())
    // With true as the first argument, the toast is expected to use LENGTH_LONG.
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
  }
}
