package app.bottombar;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * 表示アクション更新ランナ
 */
public class MenuTranslateRunnable implements Runnable {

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
    public final int position;

    /**
     * メニューアイテム表示
     */
    public final boolean animateIn;

    /**
     * コンストラクタ
     *
     * @param holder ホルダ
     * @param itemMenu メニュービュー
     * @param itemPosition メニューアイテム位置
     * @param itemIn メニューアイテム表示
     */
    public MenuTranslateRunnable(final BottomAppBar holder, final ActionMenuView itemMenu, final int itemPosition, final boolean itemIn) {
        bottomAppBar = holder;
        menuView = itemMenu;
        position = itemPosition;
        animateIn = itemIn;
    }

    /**
     * Sets the menu view's horizontal translation to the value getActionMenuViewTranslationX gives
     * for the stored position and direction.
     */
    @Override
    public void run() {
        // The value is computed when run, not when built, so a posted run uses the bar's state at
        // that moment.
        menuView.setTranslationX(bottomAppBar.getActionMenuViewTranslationX(menuView, position, animateIn));
    }
}
