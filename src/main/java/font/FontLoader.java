/*
 * Fetches a downloadable font synchronously and caches the resulting Typeface under a
 * caller-supplied key. fetchFont first checks the LRU cache, then asks FontsContractCompat for the
 * font family and maps the provider's status to a FontRequestCallback code. It builds a Typeface
 * only when every font reports success. Results travel as LoadResult, holding either a typeface or
 * a failure code. lock and pendingRequests are shared static state that FontRequestCallbacks
 * reads; fetchFont itself never touches them or the executor.
 */
package font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FontLoader {

    /**
     * typeface is null exactly when the status-code constructor was used.
     */
    public static final class LoadResult {

        public final Typeface typeface;
        public final int statusCode;

        public LoadResult(final int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint({"WrongConstant"})
        public LoadResult(final Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = FontRequestCallback.RESULT_OK;
        }
    }

    /**
     * Holds up to 16 entries, evicting the least recently used. Only successes are stored, so a
     * failed key is fetched again on the next call.
     */
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    /**
     * One worker at most over an unbounded queue, so tasks run one at a time in submission order;
     * an idle worker ends after 10000 ms.
     */
    public static final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10000L,
            TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), new FontThreadFactory("fonts-androidx",
            Process.THREAD_PRIORITY_BACKGROUND));

    public static final Object lock = new Object();

    /**
     * Maps a cache key to the consumers waiting for it; read and modify it only while holding
     * lock.
     */
    public static final SimpleArrayMap<String, ArrayList<Consumer<LoadResult>>> pendingRequests = new SimpleArrayMap<>();

    static {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    public static LoadResult fetchFont(final String cacheKey, final Context context,
                                       final FontRequest request, final int style) {
        // A cache hit returns without contacting the provider and without checking that request
        // still matches the key.
        final Typeface cachedFont = typefaceCache.get(cacheKey);
        if (cachedFont != null) {
            return new LoadResult(cachedFont);
        }
        final FontsContractCompat.FontFamilyResult result;
        try {
            // Passing null means no cancellation signal, so this call blocks until the provider
            // answers.
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package becomes FAIL_REASON_PROVIDER_NOT_FOUND rather than an
            // exception.
            return new LoadResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int statusCode;
        // STATUS_OK still needs a per-font check. An empty or null list gives FONT_NOT_FOUND.
        // Otherwise the first non-OK result code stops the loop: a negative code becomes
        // FONT_LOAD_ERROR and a positive one passes through as is. For example, codes 0 then 2
        // give 2, and 0 then -1 give FONT_LOAD_ERROR.
        switch (result.getStatusCode()) {
            case FontFamilyResult.STATUS_OK:
                final FontsContractCompat.FontInfo[] fonts = result.getFonts();
                if (fonts == null || fonts.length == 0) {
                    statusCode = FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                    break;
                }
                statusCode = FontRequestCallback.RESULT_OK;
                for (final FontsContractCompat.FontInfo font : fonts) {
                    statusCode = font.getResultCode();
                    if (statusCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        if (statusCode < 0) {
                            statusCode = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                        }
                        break;
                    }
                }
                break;
            case FontFamilyResult.STATUS_WRONG_CERTIFICATES:
                statusCode = FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
                break;
            default:
                statusCode = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                break;
        }
        if (statusCode != FontRequestCallback.RESULT_OK) {
            return new LoadResult(statusCode);
        }

        // The Typeface is built from the same font list in the requested style. A null result is
        // not cached and is reported as FONT_LOAD_ERROR.
        final Typeface newFont = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), style);
        if (newFont != null) {
            typefaceCache.put(cacheKey, newFont);
            return new LoadResult(newFont);
        }
        return new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }
}
