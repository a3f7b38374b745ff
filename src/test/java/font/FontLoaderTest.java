/*
 * Tests FontLoader.fetchFont against a fake font content provider. It covers a cache hit, an
 * unknown provider, a certificate mismatch and several sets of per-row result codes. It also
 * checks that FontRequestCallbacks delivers a pending result once and then removes the waiting
 * list. Every provider case expects no typeface and checks only the status code.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.provider.FontRequest;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    /** A font provider that answers with one row per code in resultCodes. */
    public static class FontsProvider extends ContentProvider {
        /**
         * The field is static so that the provider instance Robolectric creates reads the codes
         * the test sets just before each fetch.
         */
        static int[] resultCodes = {};

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "file_id", "font_ttc_index",
                    "font_variation_settings", "font_weight", "font_italic", "result_code"});
            // Each row points at file id -1, with weight 400 and not italic. It carries one of the
            // listed result codes.
            for (int code : resultCodes) cursor.addRow(new Object[] {1, -1, 0, null, 400, 0, code});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The cache key combines the authority with the codes, so each call misses the cache and
     * reaches the provider.
     */
    private static int status(Context context, String authority, byte[] cert, int... codes) {
        FontsProvider.resultCodes = codes;
        List<List<byte[]>> certs = Collections.singletonList(Collections.singletonList(cert));
        FontRequest request = new FontRequest(authority, "test.fonts", "name=A", certs);
        FontLoader.LoadResult result = FontLoader.fetchFont(authority + Arrays.toString(codes), context, request, 0);
        assertNull(result.typeface);
        return result.statusCode;
    }

    @Test
    public void cacheHitAndStatusCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is registered under the authority, and an installed package with signature
        // {1, 2, 3} declares it. A request's certificate must match that signature.
        Robolectric.setupContentProvider(FontsProvider.class, "test.fonts.provider");
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "test.fonts.provider";
        provider.packageName = "test.fonts";
        provider.name = FontsProvider.class.getName();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "test.fonts";
        pkg.providers = new ProviderInfo[] {provider};
        pkg.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(context.getPackageManager()).installPackage(pkg);
        byte[] cert = {1, 2, 3};

        // Pre-filling the cache means a fetch under "cached" returns that typeface with status 0.
        // It never looks up the provider in the request, even though that provider does not exist.
        FontLoader.typefaceCache.put("cached", Typeface.DEFAULT_BOLD);
        FontRequest unknown = new FontRequest("no.such.provider", "test.fonts", "name=A", Collections.<List<byte[]>>emptyList());
        FontLoader.LoadResult hit = FontLoader.fetchFont("cached", context, unknown, 0);
        assertSame(Typeface.DEFAULT_BOLD, hit.typeface);
        assertEquals(0, hit.statusCode);

        // An authority that no installed package provides gives -1.
        assertEquals(-1, status(context, "no.such.provider", cert));
        // A certificate that does not match the package signature gives -2.
        assertEquals(-2, status(context, "test.fonts.provider", new byte[] {9}));
        // A provider that returns no rows gives 1.
        assertEquals(1, status(context, "test.fonts.provider", cert));
        // Rows 0, 3 and -1 give status 3, while rows -1 and 3 below give -3, so the status depends
        // on the order of the rows as well as their codes.
        assertEquals(3, status(context, "test.fonts.provider", cert, 0, 3, -1));
        assertEquals(-3, status(context, "test.fonts.provider", cert, -1, 3));
    }

    @Test
    public void pendingCallbacksDeliveredOnce() {
        int[] calls = {0};
        ArrayList<Consumer<FontLoader.LoadResult>> waiting = new ArrayList<>();
        waiting.add(r -> calls[0] += r.statusCode);
        // The pending-request map is changed only while holding FontLoader.lock, which is the same
        // lock the loader uses.
        synchronized (FontLoader.lock) {
            FontLoader.pendingRequests.put("k", waiting);
        }
        // The callbacks are bound to key "k", which is where the waiting consumer was registered.
        FontRequestCallbacks callbacks = new FontRequestCallbacks("k");
        callbacks.accept(new FontLoader.LoadResult(1));
        // The first accept ran the consumer once and removed the entry, so this second result
        // reaches no one and the count stays at 1.
        callbacks.accept(new FontLoader.LoadResult(1));
        assertEquals(1, calls[0]);
        assertNull(FontLoader.pendingRequests.get("k"));
    }
}
