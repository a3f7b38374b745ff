/*
 * Checks the color-state-list cache used below API 23. A list is reused until the configuration
 * changes, and then it is reloaded and cached again. The test also loads one drawable.
 */
package app.colorcache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;


import jp.co.brisarix.st4003a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListsTest {
    @Test
    public void cachedListKeptUntilConfigurationChanges() {
        Context context = RuntimeEnvironment.getApplication();
        // The real SDK level is saved here and restored in the finally block, because SDK_INT is
        // static and the override would otherwise leak into later tests in the same process.
        int sdk = Build.VERSION.SDK_INT;
        // The per-context cache runs only below API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ColorStateList first = ColorStateLists.loadColorStateList(context, R.color.abc_primary_text_material_light);
            assertNotNull(first);
            // A second load under the same configuration returns the cached instance.
            assertSame(first, ColorStateLists.loadColorStateList(context, R.color.abc_primary_text_material_light));
            // Adding the "land" qualifier changes the configuration, and that must invalidate the
            // entry cached for the old one.
            RuntimeEnvironment.setQualifiers("+land");
            ColorStateList afterChange = ColorStateLists.loadColorStateList(context, R.color.abc_primary_text_material_light);
            // After the change, a new list is loaded; the next assertion shows that this new list
            // is itself cached.
            assertNotSame(first, afterChange);
            assertSame(afterChange, ColorStateLists.loadColorStateList(context, R.color.abc_primary_text_material_light));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The drawable load runs after SDK_INT has been restored, so it uses the real API level.
        assertNotNull(ColorStateLists.loadDrawable(context, R.drawable.abc_ic_ab_back_material));
    }
}
