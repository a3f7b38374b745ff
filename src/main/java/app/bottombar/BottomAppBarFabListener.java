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
        // Every start raises b0 by one; w lowers it again at the end.
        bottomAppBar.b0++;
    }

    @Override
    public void onAnimationEnd(@Nullable final Animator animation) {
        // w runs before U is cleared, so U is still set while w runs.
        BottomAppBar.w(bottomAppBar);
        bottomAppBar.U = null;
    }
}
