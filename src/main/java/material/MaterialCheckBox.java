package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;
import androidx.savedstate.d_2;

import jp.co.brisarix.st4003a.R;

import overlay.ThemeOverlayHelper;

import resources.ResourceUtils;

import styleable.StyleableAttrs;

import theme.MaterialThemeUtils;

public class MaterialCheckBox extends g_2 {

    public ColorStateList tintList;
    public boolean useMaterialThemeColors;
    /**
     * Each row pairs with the same index of the colour array built in
     * getMaterialThemeColorsTintList, so keep the two in the same order.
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
        // The context is wrapped with the theme overlay before super so that the view and its
        // attributes resolve against it.
        super(ThemeOverlayHelper.wrap(context, attrs, R.attr.checkboxStyle,
                R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attrs, R.attr.checkboxStyle);
        final Context context2 = this.getContext();
        // Attributes are read from getContext(), the wrapped context, rather than from the
        // constructor argument.
        final TypedArray attributes = MaterialThemeUtils.obtainStyledAttributes(context2, attrs, StyleableAttrs.checkboxStyleable,
                R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (attributes.hasValue(0)) {
            this.setButtonTintList(ResourceUtils.getColorStateList(context2, attributes, 0));
        }
        // Index 1 defaults to false, so theme colours apply only when requested.
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        attributes.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colours are applied only if no tint list is set yet, so an explicit tint from
        // index 0 always wins.
        if (this.useMaterialThemeColors && this.getButtonTintList() == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        ColorStateList colorStateList;
        if (useMaterialThemeColors) {
            colorStateList = this.getMaterialThemeColorsTintList();
        } else {
            // Turning theme colours off clears any button tint, including one set from XML.
            colorStateList = null;
        }
        this.setButtonTintList(colorStateList);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The list is built once and then reused. Later theme changes do not rebuild it.
        if (this.tintList == null) {
            final int[][] stateSets = MaterialCheckBox.stateSets;
            final int[] array = new int[stateSets.length];
            final int resolveStyleAttr = d_2.h(this, R.attr.colorControlActivated);
            final int resolveStyleAttr2 = d_2.h(this, R.attr.colorSurface);
            final int resolveStyleAttr3 = d_2.h(this, R.attr.colorOnSurface);
            // Checked and enabled uses colorControlActivated at 1.0. Every other state uses
            // colorOnSurface at 0.54 when enabled and 0.38 when disabled.
            array[0] = d_2.j(resolveStyleAttr2, resolveStyleAttr, 1.0F);
            array[1] = d_2.j(resolveStyleAttr2, resolveStyleAttr3, 0.54F);
            array[2] = d_2.j(resolveStyleAttr2, resolveStyleAttr3, 0.38F);
            array[3] = d_2.j(resolveStyleAttr2, resolveStyleAttr3, 0.38F);
            this.tintList = new ColorStateList(stateSets, array);
        }
        return this.tintList;
    }
}
