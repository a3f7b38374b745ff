package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.Nullable;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * BottomAppBar-FAB変更時リスナ
 */
public class BottomAppBarFabListener extends AnimatorListenerAdapter {

    /**
     * ボトムアプリバー
     */
    public final BottomAppBar bottomAppBar;

    /**
     * コンストラクタ
     *
     * @param bottomBar ボトムバー
     */
    public BottomAppBarFabListener(final BottomAppBar bottomBar) {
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
        // dispatchAnimationEnd runs before menuAnimator is cleared, so menuAnimator is still set while
        // it runs.
        bottomAppBar.dispatchAnimationEnd();
        bottomAppBar.menuAnimator = null;
    }
}
