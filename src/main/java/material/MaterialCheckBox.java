/*
 * Builds a checkbox on a Material theme overlay whose button can be tinted from theme colours. The
 * constructor reads an explicit buttonTint and the useMaterialThemeColors flag from attributes.
 * onAttachedToWindow applies theme colours only when the flag is on and no tint is set.
 * setUseMaterialThemeColors switches between a lazily built theme tint list and no tint at all.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.savedstate.MiscUtilsKt;

import jp.co.brisarix.st4003a.R;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.R.styleable;

import com.google.android.material.internal.ThemeEnforcement;

public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Built on first request and then reused, so the colours reflect the theme at that moment and
     * are never rebuilt.
     */
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;
    /**
     * ColorStateList matches rows in order and a negative id means that state must be absent. Row
     * i pairs with colors[i]: enabled and checked, enabled and unchecked, then the two disabled
     * rows.
     */
    public static final int[][] stateSets = new int[][] { {
            android.R.attr.state_enabled, android.R.attr.state_checked
    }, {
            android.R.attr.state_enabled, -android.R.attr.state_checked
    }, {
            -android.R.attr.state_enabled, android.R.attr.state_checked
    }, {
            -android.R.attr.state_enabled, -android.R.attr.state_checked
    } };

    public MaterialCheckBox(final Context context, final AttributeSet attrs) {
        // The context is wrapped with the overlay before super. getContext below returns that
        // wrapped context, so attributes resolve against the overlay.
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle,
                R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attrs, R.attr.checkboxStyle);
        final Context wrappedContext = this.getContext();
        final TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(wrappedContext, attrs, styleable.MaterialCheckBox,
                R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        // Without buttonTint in the attributes, the tint is left as the AppCompat parent set it.
        if (attributes.hasValue(styleable.MaterialCheckBox_buttonTint)) {
            this.setButtonTintList(MaterialResources.getColorStateList(wrappedContext, attributes, styleable.MaterialCheckBox_buttonTint));
        }
        // useMaterialThemeColors defaults to false, so theme colours apply only when requested.
        this.useMaterialThemeColors = attributes.getBoolean(styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must not be read after recycling, so this comes after the last read.
        attributes.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colours are applied only if no tint list is set yet, so an explicit tint from
        // buttonTint always wins.
        if (this.useMaterialThemeColors && this.getButtonTintList() == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        ColorStateList colorStateList;
        // Passing false clears the tint to null; it does not restore a tint read from buttonTint.
        if (useMaterialThemeColors) {
            colorStateList = this.getMaterialThemeColorsTintList();
        } else {
            colorStateList = null;
        }
        this.setButtonTintList(colorStateList);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            final int[][] stateSets = MaterialCheckBox.stateSets;
            final int[] colors = new int[stateSets.length];
            final int colorControlActivated = MiscUtilsKt.resolveStyleAttr(this, R.attr.colorControlActivated);
            final int colorSurface = MiscUtilsKt.resolveStyleAttr(this, R.attr.colorSurface);
            final int colorOnSurface = MiscUtilsKt.resolveStyleAttr(this, R.attr.colorOnSurface);
            // Enabled and checked uses colorControlActivated at factor 1.0. Enabled and unchecked
            // uses colorOnSurface at 0.54. Both disabled rows use colorOnSurface at 0.38. Each is
            // combined with colorSurface through blendColor.
            colors[0] = MiscUtilsKt.blendColor(colorSurface, colorControlActivated, 1.0F);
            colors[1] = MiscUtilsKt.blendColor(colorSurface, colorOnSurface, 0.54F);
            colors[2] = MiscUtilsKt.blendColor(colorSurface, colorOnSurface, 0.38F);
            colors[3] = MiscUtilsKt.blendColor(colorSurface, colorOnSurface, 0.38F);
            this.tintList = new ColorStateList(stateSets, colors);
        }
        return this.tintList;
    }
}
