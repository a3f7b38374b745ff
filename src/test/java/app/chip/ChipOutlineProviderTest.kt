/*
 * Checks that ChipOutlineProvider copies the chip drawable's bounds into the outline. When the
 * chip has no drawable, the outline is made fully transparent instead.
 */
package app.chip

import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import com.google.android.material.R
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChipOutlineProviderTest {
  /**
   * Lets the test make getChipDrawable return null on demand, without needing a chip that truly
   * lacks one.
   */
  private class TestChip(context: android.content.Context) : Chip(context) {
    var noDrawable = false
    override fun getChipDrawable(): Drawable? = if (noDrawable) null else super.getChipDrawable()
  }

  @Test
  fun outlineFollowsTheChipDrawableOrIsTransparent() {
    val chip = TestChip(ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        R.style.Theme_MaterialComponents_Light_NoActionBar))
    // The bounds are set directly, so the expected outline rectangle is known without running a
    // layout pass.
    chip.chipDrawable!!.setBounds(0, 0, 120, 32)
    val provider = ChipOutlineProvider(chip)

    val outline = Outline().apply { alpha = 1f }
    // With a drawable present, the outline becomes a rectangle at exactly the drawable's bounds.
    provider.getOutline(chip, outline)
    assertFalse(outline.isEmpty)
    val rect = Rect()
    assertTrue(outline.getRect(rect))
    assertEquals(Rect(0, 0, 120, 32), rect)
    // The alpha set before the call stays at 1, since the provider does not touch it when a
    // drawable exists.
    assertEquals(1f, outline.alpha, 0f)

    chip.noDrawable = true
    val none = Outline().apply { alpha = 1f }
    provider.getOutline(chip, none)
    // With no drawable, the outline's alpha is set to 0 instead of being left at the 1 it held
    // before.
    assertEquals(0f, none.alpha, 0f)
  }
}
