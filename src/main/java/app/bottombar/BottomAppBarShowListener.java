package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.Nullable;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * BottomAppBar表示リスナ
 */
public class BottomAppBarShowListener extends AnimatorListenerAdapter {

    /**
     * ボトムアプリバー
     */
    public final BottomAppBar bottomAppBar;

    /**
     * コンストラクタ
     *
     * @param bottomBar ボトムバー
     */
    public BottomAppBarShowListener(final BottomAppBar bottomBar) {
        super();
        bottomAppBar = bottomBar;
    }

    @Override
    public void onAnimationStart(@Nullable final Animator animation) {
        // Every start raises animatingModeChangeCounter by one; dispatchAnimationEnd lowers it again
        // at the end.
        bottomAppBar.animatingModeChangeCounter++;
    }

    @Override
    public void onAnimationEnd(@Nullable final Animator animation) {
        // dispatchAnimationEnd runs before modeAnimator is cleared, so modeAnimator is still set while
        // it runs.
        bottomAppBar.dispatchAnimationEnd();
        bottomAppBar.modeAnimator = null;
    }
}
