/*
 * Checks MaterialCheckBox's tint rule. With useMaterialThemeColors true and no buttonTint, its
 * checked tint is the theme's colorControlActivated. With the flag false it has no tint list. An
 * explicit buttonTint wins over theme colours, and switching the flag off later clears the tint.
 */
package material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.LinearLayout;


import jp.co.brisarix.st4003a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {
    /**
     * The state set of an enabled, checked box, used to read the tint shown when checked.
     */
    private static final int[] CHECKED = {android.R.attr.state_enabled, android.R.attr.state_checked};

    /**
     * Builds each box from a synthetic attribute set, so the cases differ only in these two
     * attributes; a null argument leaves that attribute out.
     */
    private static MaterialCheckBox attached(Activity activity, LinearLayout root, String theme, String tint) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (theme != null) b.addAttribute(R.attr.useMaterialThemeColors, theme);
        if (tint != null) b.addAttribute(R.attr.buttonTint, tint);
        AttributeSet attrs = b.build();
        MaterialCheckBox box = new MaterialCheckBox(activity, attrs);
        root.addView(box);
        return box;
    }

    @Test
    public void themeColoursOnlyWhenAskedAndExplicitTintWins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        MaterialCheckBox asked = attached(activity, root, "true", null);
        MaterialCheckBox notAsked = attached(activity, root, "false", null);
        MaterialCheckBox tinted = attached(activity, root, "true", "#ffff0000");

        int activated = androidx.savedstate.MiscUtilsKt.resolveStyleAttr(asked, R.attr.colorControlActivated);
        assertEquals(activated, asked.getButtonTintList().getColorForState(CHECKED, 0));
        assertNull(notAsked.getButtonTintList());
        assertEquals(0xffff0000, tinted.getButtonTintList().getColorForState(CHECKED, 0));

        asked.setUseMaterialThemeColors(false);
        assertNull(asked.getButtonTintList());
    }
}
