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
        // Every start raises b0 by one; w lowers it again at the end.
        bottomAppBar.b0++;
    }

    @Override
    public void onAnimationEnd(@Nullable final Animator animation) {
        // w runs before T is cleared, so T is still set while w runs.
        BottomAppBar.w(bottomAppBar);
        bottomAppBar.T = null;
    }
}
