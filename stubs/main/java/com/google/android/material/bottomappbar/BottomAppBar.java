// Stand-in for material's BottomAppBar: material keeps private (or protected) the members the
// app.bottombar listeners use, so this class holds only those, under material's names.
package com.google.android.material.bottomappbar;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class BottomAppBar extends Toolbar {

    /** Number of running mode-change animations. */
    public int animatingModeChangeCounter;

    /** Menu resource waiting to replace the current menu; 0 for none. */
    public int pendingMenuResId;

    /** Running mode animation. */
    public Animator modeAnimator;

    /** Running menu animation. */
    public Animator menuAnimator;

    public BottomAppBar(final Context context) {
        super(context);
    }

    /** Ends one mode-change animation. */
    public void dispatchAnimationEnd() {
        animatingModeChangeCounter--;
    }

    /**
     * Translation X of the menu view for a FAB alignment mode: with the FAB attached at the end (1)
     * the menu moves next to the start-aligned content; otherwise it stays (0).
     */
    public int getActionMenuViewTranslationX(final ActionMenuView menuView, final int fabAlignmentMode, final boolean fabAttached) {
        if (fabAlignmentMode != 1 || !fabAttached) {
            return 0;
        }
        final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int contentEnd = rtl ? getMeasuredWidth() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getLayoutParams() instanceof Toolbar.LayoutParams
                    && (((Toolbar.LayoutParams) child.getLayoutParams()).gravity
                    & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START) {
                contentEnd = rtl ? Math.min(contentEnd, child.getLeft()) : Math.max(contentEnd, child.getRight());
            }
        }
        return contentEnd - (rtl ? menuView.getRight() : menuView.getLeft());
    }
}
