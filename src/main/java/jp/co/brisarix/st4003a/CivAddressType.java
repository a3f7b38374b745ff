/*
 * Looks up a manually configured address byte for a device serial in the app's shared preferences.
 * The single constant supplies the key format and the default value. The static store builds the
 * key, reads the stored int and turns it into a byte. getPreferences depends on
 * MyApplication.instance, so lookups only work after the application's onCreate has run.
 */
package jp.co.brisarix.st4003a;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

public enum CivAddressType {
    /**
     * The default of 0 means an unset key yields no address.
     */
    ManualCivAddress("CIV_%s", 2, 0);

    public final String keyFormat;
    public final int index;
    public final Object defaultValue;
    CivAddressType(String keyFormat, int index, Object defaultValue) {
        this.keyFormat = keyFormat;
        this.index = index;
        this.defaultValue = defaultValue;
    }

    public static final CivAddressStore store;

    static {
        // One store instance is created when the enum class loads, and every caller shares it.
        store = new CivAddressStore(null);
    }

    public static final class CivAddressStore {
        public CivAddressStore(DefaultConstructorMarker defaultConstructorMarker) {
        }

        public final Byte findCivAddress(final String serial) {
            Intrinsics.checkNotNullParameter(serial, "serial");
            Pattern pattern = Pattern.compile("[^0-9A-Za-z]");
            Intrinsics.checkNotNullExpressionValue(pattern, "Pattern.compile(pattern)");
            // Removing each character outside 0-9, A-Z and a-z normalises the serial, so "AB-12 3"
            // becomes "AB123" and is read under key "CIV_AB123".
            String safeSerial = pattern.matcher(serial).replaceAll("");
            Intrinsics.checkNotNullExpressionValue(safeSerial,
                    "nativePattern.matcher(in\u2026).replaceAll(replacement)");
            CivAddressType civType = CivAddressType.ManualCivAddress;
            String civFormat = civType.keyFormat;
            String key = String.format(civFormat, safeSerial);
            Intrinsics.checkNotNullExpressionValue(key, "java.lang.String.format(this, *args)");
            SharedPreferences sPref = CivAddressType.store.getPreferences();
            Object defaultValue = civType.defaultValue;
            Integer data;
            if (defaultValue instanceof Integer) {
                data = sPref.getInt(key, ((Number) defaultValue).intValue());
            } else {
                data = sPref.getInt(key, 0);
            }
            if (!(data instanceof Integer)) {
                data = null;
            }

            // Only positive stored values count as a manual address
            Byte civAddress = null;
            // Zero, which is also the result for a missing key, and negative values return null. A
            // value above 255 is truncated by the cast, so a stored 300 comes back as 44.
            if (data != null && data > 0) {
                civAddress = (byte) data.intValue();
            }

            // A null address formats as the text null rather than throwing.
            String debugVal = String.format("%02X", civAddress);
            Intrinsics.checkNotNullExpressionValue(debugVal, "java.lang.String.format(this, *args)");
            // Leftover debug-message check; the concatenated text is never null
            if (("getManualCivAddress : " + key + " -> " + safeSerial + " -> " + debugVal)
                    == null) {
                try {
                    throw new IllegalArgumentException("Message\u304cNULL".toString());
                } catch (Exception exception) {
                    exception.getMessage();
                }
            }
            return civAddress;
        }

        public final SharedPreferences getPreferences() {
            Application appThis = MyApplication.instance;
            // This throws while the application object does not exist yet, since instance is only
            // set in MyApplication.onCreate.
            if (appThis == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
            Context context = appThis.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30af\u30e9\u30b9\u304b\u3089\u30b3\u30f3\u30c6\u30ad\u30b9\u30c8\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093".toString());
            }
            // Every serial's key lives in this one private preferences file.
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences("icom.st4003a.setting", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(preferences, "context.applicationConte\u2026ME, Context.MODE_PRIVATE)");
            return preferences;
        }

    }
}
