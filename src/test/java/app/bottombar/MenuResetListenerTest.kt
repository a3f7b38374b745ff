/*
 * Checks that MenuResetListener swaps the bar's pending menu resource in when the animation ends.
 * It also checks that this happens once only, and never after the animation has been cancelled.
 */
package app.bottombar

import android.view.ContextThemeWrapper
import androidx.appcompat.widget.ActionMenuView
import com.google.android.material.bottomappbar.BottomAppBar
import jp.co.brisarix.st4003a.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MenuResetListenerTest {
  @Test
  fun replacesThePendingMenuOnceAndNothingAfterCancel() {
    val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
    val bar = BottomAppBar(context)
    val menuView = ActionMenuView(context)
    bar.menu.add("old")
    // A nonzero pendingMenuResId marks a menu that is waiting to replace the current items.
    bar.pendingMenuResId = R.menu.main_menu

    val listener = MenuResetListener(bar, menuView, 0, true)
    // When the animation ends, the "old" item is removed, main_menu's two items are inflated, and
    // the pending id is cleared to 0.
    listener.onAnimationEnd(null)
    assertEquals(0, bar.pendingMenuResId)
    assertEquals(2, bar.menu.size())
    assertNotNull(bar.menu.findItem(R.id.action_policy))
    // With the pending id now 0, a second end changes nothing.
    listener.onAnimationEnd(null)
    assertEquals(2, bar.menu.size())

    bar.pendingMenuResId = R.menu.main_menu
    bar.menu.add("kept")
    val cancelled = MenuResetListener(bar, menuView, 0, true)
    // After a cancel, the end leaves both the pending id and the menu untouched: 3 items are the
    // two from main_menu plus "kept".
    cancelled.onAnimationCancel(null)
    cancelled.onAnimationEnd(null)
    assertEquals(R.menu.main_menu, bar.pendingMenuResId)
    assertEquals(3, bar.menu.size())
  }
}
