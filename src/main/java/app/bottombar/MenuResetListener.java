package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * メニューアイテム変更満了リスナ
 */
public class MenuResetListener extends AnimatorListenerAdapter {

    /**
     * ボトムアプリバー
     */
    public final BottomAppBar bottomAppBar;

    /**
     * メニュービュー
     */
    public final ActionMenuView menuView;

    /**
     * メニューアイテム位置
     */
    public final int animationMode;

    /**
     * メニューアイテム表示
     */
    public final boolean animateIn;

    /**
     * キャンセルされたアニメーション
     */
    public boolean cancelled;

    /**
     * コンストラクタ
     *
     * @param bottomBar ボトムアプリバー
     * @param itemMenu メニュービュー
     * @param itemMode メニューアイテム位置
     * @param itemIn メニューアイテム表示
     */
    public MenuResetListener(final BottomAppBar bottomBar, final ActionMenuView itemMenu, final int itemMode, final boolean itemIn) {
        super();
        bottomAppBar = bottomBar;
        menuView = itemMenu;
        animationMode = itemMode;
        animateIn = itemIn;
    }

    /**
     * Android also calls onAnimationEnd after a cancel, so this flag makes that end call do
     * nothing.
     */
    @Override
    public void onAnimationCancel(@Nullable final Animator itemAnimator) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(@Nullable final Animator itemAnimator) {
        if (!cancelled) {
            // A nonzero pendingMenuResId is used once. It is reset to 0 before the menu is cleared
            // and inflated from it.
            final int newMenu = bottomAppBar.pendingMenuResId;
            final boolean changed = newMenu != 0;
            if (changed) {
                bottomAppBar.pendingMenuResId = 0;
                bottomAppBar.getMenu().clear();
                bottomAppBar.inflateMenu(newMenu);
            }
            final Runnable runner = new MenuTranslateRunnable(bottomAppBar, menuView, animationMode, animateIn);
            // After a menu change, the translation is posted to the menu view's queue so it runs
            // on a later pass. Otherwise it is set at once.
            if (changed) {
                menuView.post(runner);
            } else {
                runner.run();
            }
        }
    }
}
