/*
 * Loads a ColorStateList for a resource id. On API 23 and up it uses the framework loader; below
 * that it inflates the XML itself and uses two caches. The first cache is keyed by Context and
 * guarded by cacheLock. The second is AndroidX's ColorStateListCache, keyed by Resources plus
 * theme and guarded by its own lock. Every cache entry keeps a copy of the Configuration it was
 * built under and is reused only while the current Configuration equals it. loadDrawable hands
 * drawable loading to AppCompat's ResourceManagerInternal.
 */
package app.colorcache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.res.ColorStateListCache;
import androidx.core.content.res.ColorStateListCache.ColorStateListCacheEntry;
import androidx.core.content.res.ColorStateListCache.ColorStateListCacheKey;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorStateLists {
    /**
     * Holds one TypedValue per thread, reused across calls so each lookup skips an allocation.
     * Because it is thread-local, concurrent calls never overwrite each other's value.
     */
    public static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();
    /**
     * Weak keys let a Context that is no longer referenced drop its cache. Each SparseArray maps a
     * resource id to its entry and is read or written only under cacheLock.
     */
    public static final WeakHashMap<Context, SparseArray<ColorEntry>> cacheByContext = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    /**
     * Pairs a cached list with a snapshot of the configuration it was inflated under.
     */
    public static class ColorEntry {
        public final ColorStateList colors;
        public final Configuration configuration;

        public ColorEntry(ColorStateList colors, Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }

    public static ColorStateList loadColorStateList(Context context, int resId) {
        // From API 23 Context.getColorStateList resolves theme attributes itself, so none of the
        // caching below runs.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        ColorStateList cached = null;
        synchronized (cacheLock) {
            SparseArray<ColorEntry> entries = cacheByContext.get(context);
            if (entries != null && entries.size() > 0) {
                ColorEntry entry = entries.get(resId);
                if (entry != null) {
                    // A configuration change such as rotation or night mode makes the entry stale,
                    // so it is removed and the next call inflates the list again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        cached = entry.colors;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
        }
        // The hit is returned outside the lock, since only the lookup needs it.
        if (cached != null) {
            return cached;
        }

        Resources resources = context.getResources();
        TypedValue value = typedValueHolder.get();
        if (value == null) {
            value = new TypedValue();
            typedValueHolder.set(value);
        }
        // With resolveRefs true, references are followed to the final value, so the type reflects
        // what the id finally points at.
        resources.getValue(resId, value, true);
        int type = value.type;
        ColorStateList inflated;
        // plain color values are not inflated from XML
        if (!(type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            Resources xmlResources = context.getResources();
            XmlResourceParser parser = xmlResources.getXml(resId);
            // Any failure, such as a parse error, leaves inflated null, so the fallback path runs
            // instead of an exception escaping.
            try {
                inflated = ColorStateListInflaterCompat.createFromXml(xmlResources, parser, context.getTheme());
            } catch (Exception e) {
                inflated = null;
            }
        } else {
            // A plain color, for example of type TYPE_INT_COLOR_RGB8, lands here and is skipped
            // again in the compat path, so it is finally loaded at the framework call near the
            // end.
            inflated = null;
        }
        if (inflated != null) {
            synchronized (cacheLock) {
                SparseArray<ColorEntry> entries = cacheByContext.get(context);
                if (entries == null) {
                    entries = new SparseArray<>();
                    cacheByContext.put(context, entries);
                }
                // The Configuration is copied so later changes to the live one cannot alter the
                // snapshot used for the equality check.
                entries.append(resId, new ColorEntry(inflated, new Configuration(context.getResources().getConfiguration())));
            }
            return inflated;
        }

        // Fallback for plain colors and failed inflation; it first tries AndroidX's shared cache.
        Resources themedResources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ColorStateList list = null;
        if (Build.VERSION.SDK_INT >= 23) {
            list = themedResources.getColorStateList(resId, theme);
        } else {
            // The key pairs Resources with the theme, so the same id gets separate entries per
            // theme.
            ColorStateListCacheKey key = new ColorStateListCacheKey(themedResources, theme);
            ColorStateList compatCached = null;
            synchronized (ColorStateListCache.sColorStateCacheLock) {
                SparseArray<ColorStateListCacheEntry> entries = ColorStateListCache.sColorStateCaches.get(key);
                if (entries != null && entries.size() > 0) {
                    ColorStateListCacheEntry entry = entries.get(resId);
                    if (entry != null) {
                        if (entry.mConfiguration.equals(themedResources.getConfiguration())) {
                            compatCached = entry.mValue;
                        } else {
                            entries.remove(resId);
                        }
                    }
                }
            }
            if (compatCached != null) {
                list = compatCached;
            } else {
                // This is the compat cache's own thread-local TypedValue, reused in the same way
                // as typedValueHolder.
                TypedValue compatValue = ColorStateListCache.sTempTypedValue.get();
                if (compatValue == null) {
                    compatValue = new TypedValue();
                    ColorStateListCache.sTempTypedValue.set(compatValue);
                }
                themedResources.getValue(resId, compatValue, true);
                int compatType = compatValue.type;
                if (!(compatType >= TypedValue.TYPE_FIRST_COLOR_INT && compatType <= TypedValue.TYPE_LAST_COLOR_INT)) {
                    XmlResourceParser parser = themedResources.getXml(resId);
                    try {
                        list = ColorStateListInflaterCompat.createFromXml(themedResources, parser, theme);
                    } catch (Exception e) {
                        // falls back to the framework loader below
                    }
                }
                if (list != null) {
                    synchronized (ColorStateListCache.sColorStateCacheLock) {
                        SparseArray<ColorStateListCacheEntry> entries = ColorStateListCache.sColorStateCaches.get(key);
                        if (entries == null) {
                            entries = new SparseArray<>();
                            ColorStateListCache.sColorStateCaches.put(key, entries);
                        }
                        // The snapshot comes from key.mResources, which is themedResources here.
                        entries.append(resId, new ColorStateListCacheEntry(list, new Configuration(key.mResources.getConfiguration())));
                    }
                } else {
                    // The framework loader turns a single color value into a one-color list, so
                    // plain colors end up here.
                    list = themedResources.getColorStateList(resId);
                }
            }
        }
        return list;
    }

    /**
     * Delegates to AppCompat's process-wide ResourceManagerInternal, with no caching of its own.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
