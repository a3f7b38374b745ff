package font;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;

import java.util.ArrayList;

public class FontRequestCallbacks implements Consumer<FontLoader.LoadResult> {

    public final String key;

    /**
     * key selects the entry in FontLoader.pendingRequests whose waiting callbacks this object will
     * notify.
     */
    public FontRequestCallbacks(final String key) {
        this.key = key;
    }

    @Override
    public void accept(final FontLoader.LoadResult loadResult) {
        final ArrayList<Consumer<FontLoader.LoadResult>> callbacks;
        synchronized (FontLoader.lock) {
            final SimpleArrayMap<String, ArrayList<Consumer<FontLoader.LoadResult>>> pendingReplies = FontLoader.pendingRequests;
            // The list is read and removed under one lock, so a second accept for the same key
            // finds nothing and returns, and each list is delivered only once.
            callbacks = pendingReplies.get(this.key);
            if (callbacks == null) {
                return;
            }
            pendingReplies.remove(this.key);
        }
        // Callbacks are delivered outside the lock
        for (int i = 0; i < callbacks.size(); ++i) {
            callbacks.get(i).accept(loadResult);
        }
    }
}
