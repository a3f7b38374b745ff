// Stand-in for androidx.core ResourcesCompat's private pre-23 colour state list cache: the
// served class keeps it private, so only the members ColorStateLists uses are held here, under
// ResourcesCompat's names.
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ColorStateListCache {
    public static final ThreadLocal<TypedValue> sTempTypedValue = new ThreadLocal<>();
    public static final WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>> sColorStateCaches = new WeakHashMap<>(0);
    public static final Object sColorStateCacheLock = new Object();

    /** Cache key: the Resources and the Theme the list was inflated with. */
    public static final class ColorStateListCacheKey {
        public final Resources mResources;
        public final Resources.Theme mTheme;

        public ColorStateListCacheKey(Resources resources, Resources.Theme theme) {
            this.mResources = resources;
            this.mTheme = theme;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ColorStateListCacheKey)) {
                return false;
            }
            ColorStateListCacheKey other = (ColorStateListCacheKey) o;
            return mResources.equals(other.mResources) && java.util.Objects.equals(mTheme, other.mTheme);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(mResources, mTheme);
        }
    }

    /** Cache entry: the list and the configuration it was inflated under. */
    public static final class ColorStateListCacheEntry {
        public final ColorStateList mValue;
        public final Configuration mConfiguration;

        public ColorStateListCacheEntry(ColorStateList value, Configuration configuration) {
            this.mValue = value;
            this.mConfiguration = configuration;
        }
    }
}
