package compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;
import androidx.core.content.PermissionChecker;

public class CompatUtils {
    /**
     * Determine whether the calling process has been granted the permission named under <var>permission</var>,
     * also checking the app op of that permission on API 23 and above.
     *
     * @param context     {@link Context} that delivers information about the application environment
     * @param permission  Name of the permission to check
     *
     * @return          {@link PackageManager#PERMISSION_GRANTED} if the permission is granted,
     *                  {@link PackageManager#PERMISSION_DENIED} if it is denied or no package is found,
     *                  {@link PermissionChecker#PERMISSION_DENIED_APP_OP} if the app op is not allowed.
     */
    static public int checkAppPermission(final Context context, final String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = context.getPackageName();

        // The plain permission check runs first, so a denial here returns before any app op is
        // noted; ops are only noted for permissions the process already holds.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED)
            return PackageManager.PERMISSION_DENIED;

        // SDK_INT >= 23の場合、AppOpsManagerを使用した権限チェック
        String op = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? AppOpsManager.permissionToOp(permission) : null;
        // With no op for this permission, or below API 23 where op is always null, the plain check
        // decides alone.
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }

        // Falls back to the first package sharing this uid; if none exist the permission counts as
        // denied.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }

        // Below API 23 the method has already returned at the op check, so the MODE_IGNORED branch
        // is never reached.
        int result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName) :
                AppOpsManager.MODE_IGNORED;

        // Any mode but MODE_ALLOWED yields PERMISSION_DENIED_APP_OP, so callers can tell an op
        // refusal from a plain denial.
        if (result != AppOpsManager.MODE_ALLOWED) {
            return PermissionChecker.PERMISSION_DENIED_APP_OP;
        }

        return PackageManager.PERMISSION_GRANTED;
    }


    /*
      Appends the simple class name (or the last part of the class name), '{' and the identity hash code
      in hex of the object; appends "null" for a null object.
     */
    static public void appendObjectIdentity(Object o, StringBuilder sb) {
        String simpleName;
        if (o == null) {
            simpleName = "null";
        } else {
            simpleName = o.getClass().getSimpleName();
            // Anonymous classes have an empty simple name; the text after the last dot is used
            // instead, e.g. "a.b.Foo$1" gives "Foo$1". A name with no dot is kept whole.
            if (simpleName.length() <= 0) {
                simpleName = o.getClass().getName();
                int end = simpleName.lastIndexOf('.');
                if (end > 0) {
                    simpleName = simpleName.substring(end + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            // Gives e.g. "Foo{1b6d3586". No closing brace is appended here. For null only "null"
            // is written, with no brace.
            simpleName = Integer.toHexString(System.identityHashCode(o));
        }
        sb.append(simpleName);
    }


    static public int checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    static public <T> T requireNonNull(T obj, Object message) {
        if (obj == null)
            throw new NullPointerException(String.valueOf(message));
        return obj;
    }


    static public int clamp(int n, int min, int max) {
        // Expects min <= max, e.g. clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0.
        return n < min ? min : n > max ? max : n;
    }

    static public InputConnection setHintFromParent(InputConnection ic, EditorInfo info, View me) {
        // Only fills a hint when a connection exists and the editor set none. The nearest WithHint
        // ancestor wins even if its hint is null, and the walk stops at the first parent that is
        // not a View.
        if (ic != null && info.hintText == null) {
            for (ViewParent parent = me.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof WithHint) {
                    info.hintText = ((WithHint) parent).getHint();
                    break;
                }
            }
        }
        return ic;
    }


}
