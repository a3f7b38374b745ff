/*
 * Suspend lambda that shows a toast for a string resource through the application context, long or
 * short according to showLong. invoke bypasses the coroutine machinery: it builds a fresh instance
 * and calls invokeSuspend directly, which runs to the end without suspending.
 */
package app.dialogs;

import android.app.Application;
import android.widget.Toast;

import jp.co.brisarix.st4003a.MyApplication;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(
        c = "jp.co.brisarix.st4003a.MyApplication$Companion$showToast$1",
        f = "MyApplication.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ShowToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean showLong;
    public final int messageRes;

    public ShowToastCoroutine(final boolean showLong, final int messageRes, Continuation<? super ShowToastCoroutine> completion) {
        // Arity 2 matches invoke, which takes the scope and the completion.
        super(2, (Continuation) completion);
        this.showLong = showLong;
        this.messageRes = messageRes;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the lambda was resumed with a failure result, before any toast is shown.
        androidx.savedstate.MiscUtilsKt.throwOnFailure(result);
        int duration = this.showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Intrinsics.stringPlus("\u30c8\u30fc\u30b9\u30c8\u306e\u8868\u793a :  ", this.messageRes);
        // Static application instance; if it has not been set, the next line fails with a
        // NullPointerException.
        Application application = MyApplication.instance;
        Toast.makeText(application.getApplicationContext(), this.messageRes, duration).show();
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(final Object value, Continuation<?> completion) {
        // The value argument is ignored, so the copy carries only the two fields and the new
        // completion.
        return (Continuation<Unit>) (Continuation) new ShowToastCoroutine(this.showLong, this.messageRes, (Continuation) completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        ShowToastCoroutine coroutine = new ShowToastCoroutine(this.showLong, this.messageRes, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
