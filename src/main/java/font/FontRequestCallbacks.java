package font;

import callback.ResultCallback;
import collection.KeyValueMap;

import java.util.ArrayList;

public class FontRequestCallbacks implements ResultCallback<FontLoader.LoadResult> {

    public final String key;

    /**
     * key selects the entry in FontLoader.pendingRequests whose waiting callbacks this object will
     * notify.
     */
    public FontRequestCallbacks(final String key) {
        this.key = key;
    }

    @Override
    public void onResult(final FontLoader.LoadResult loadResult) {
        final ArrayList<ResultCallback<FontLoader.LoadResult>> callbacks;
        synchronized (FontLoader.lock) {
            final KeyValueMap<String, ArrayList<ResultCallback<FontLoader.LoadResult>>> pendingReplies = FontLoader.pendingRequests;
            // The list is read and removed under one lock, so a second onResult for the same key
            // finds nothing and returns, and each list is delivered only once.
            callbacks = pendingReplies.get(this.key);
            if (callbacks == null) {
                return;
            }
            pendingReplies.remove(this.key);
        }
        // Callbacks are delivered outside the lock
        for (int i = 0; i < callbacks.size(); ++i) {
            callbacks.get(i).onResult(loadResult);
        }
    }
}
