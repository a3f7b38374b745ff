// The app's start under its host, Robolectric: MyApplication and MainActivity launched as the
// launcher launches them, a stand-in IC-7300 whose clock is 7 minutes behind on USB; prints what
// the screen shows at launch and 2 s later. Not a test (no *Test name): run it with
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package jp.co.brisarix.st4003a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRadio;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        StandInRadio radio = new StandInRadio(RadioModel.IC7300, "IC-7300 12345", 115200, true, Duration.ofMinutes(-7));
        radio.attach(app.getSystemService(UsbManager.class), true);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("USB: stand-in radio \"" + radio.serial + "\", its clock " + radio.clock().withNano(0)
                + " (this machine " + LocalDateTime.now().withNano(0) + ")");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        printScreen("at launch", activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        printScreen("2 s later", activity);
    }

    private static void printScreen(String when, MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Button button = activity.findViewById(R.id.button);
        System.out.println("== Screen " + when);
        System.out.println("Title:     " + activity.getTitle());
        System.out.println("Sub-title: " + toolbar.getTitle() + (toolbar.getSubtitle() == null ? "" : " / " + toolbar.getSubtitle()));
        System.out.println("Button:    " + button.getText());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            String owner = "";
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                    owner = fragment.getClass().getSimpleName() + " \"" + fragment.getTag() + "\" ";
                }
            }
            List<CharSequence> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("Dialog:    " + owner + texts);
        }
    }

    private static void collectTexts(View view, List<CharSequence> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
