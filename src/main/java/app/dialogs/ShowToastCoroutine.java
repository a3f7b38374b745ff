package app.dialogs;

import android.app.Application;
import android.widget.Toast;

import j2.e_2;
import j2.h_2;

import jp.co.brisarix.st4003a.MyApplication;

import n2.c_2;

/**
 * Shows a toast for a string resource on the application context, so no activity is held.
 */
@e_2(
        c = "jp.co.brisarix.st4003a.MyApplication$Companion$showToast$1",
        f = "MyApplication.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ShowToastCoroutine extends h_2 implements c_2 {
    public final boolean showLong;
    public final int messageRes;

    public ShowToastCoroutine(final boolean showLong, final int messageRes, h2.d_2<? super ShowToastCoroutine> completion) {
        // Arity 2 matches c, which takes the scope and the completion.
        super(2, (h2.d_2) completion);
        this.showLong = showLong;
        this.messageRes = messageRes;
    }

    @Override
    public final Object h(Object result) {
        androidx.savedstate.d_2.w(result);
        // 1 and 0 are Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
        int duration = this.showLong ? 1 : 0;
        int time = this.messageRes;
        r1.e_2.h("\u30c8\u30fc\u30b9\u30c8\u306e\u8868\u793a :  ", new Integer(time));
        Application application = MyApplication.instance;
        // Toast.makeText needs a thread with a Looper, so this body has to run on one.
        Toast.makeText(application.getApplicationContext(), this.messageRes, duration).show();
        return f2.d_2.a;
    }

    @Override
    public final h2.d_2<f2.d_2> a(final Object value, h2.d_2<?> completion) {
        return (h2.d_2<f2.d_2>) (h2.d_2) new ShowToastCoroutine(this.showLong, this.messageRes, (h2.d_2) completion);
    }

    @Override
    public Object c(Object scope, Object completion) {
        ShowToastCoroutine coroutine = new ShowToastCoroutine(this.showLong, this.messageRes, (h2.d_2) completion);
        f2.d_2 unit = f2.d_2.a;
        coroutine.h(unit);
        return unit;
    }
}
