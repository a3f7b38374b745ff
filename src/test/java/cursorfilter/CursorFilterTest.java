/*
 * Checks that CursorFilter queries for suggestions while the search view is shown, and that it
 * makes no query once the view is gone. It also checks that publishing results hands the cursor to
 * the owning adapter.
 */
package cursorfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SuggestionsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorFilterTest {
    @Test
    public void queriesOnlyWhileViewIsShown() {
        // Robolectric marks windows visible (getWindowVisibility) only when asked.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        } finally {
            // Clearing the property keeps the visible-window setting from reaching activities
            // built in other tests.
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
        SearchView searchView = new SearchView(activity);
        activity.setContentView(searchView);
        List<String> queries = new ArrayList<>();
        // A cursor with one row, returned for every query so that the test can check for the same
        // instance.
        MatrixCursor suggestions = new MatrixCursor(new String[] {"_id"});
        suggestions.addRow(new Object[] {1});
        // The override records each query as "query/limit" instead of asking a real search
        // provider.
        SuggestionsAdapter owner = new SuggestionsAdapter(activity, searchView, null) {
            @Override
            public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query, int limit) {
                queries.add(query + "/" + limit);
                return suggestions;
            }
        };
        CursorFilter filter = new CursorFilter(owner);

        // A null constraint produces a query: the recorded "/50" shows an empty query string and a
        // limit of 50.
        filter.publishResults(null, filter.performFiltering(null));
        assertSame(suggestions, owner.getCursor());

        // Once the view is gone, filtering on "a" must not query. The cursor already published
        // stays in place.
        searchView.setVisibility(View.GONE);
        filter.publishResults("a", filter.performFiltering("a"));
        assertSame(suggestions, owner.getCursor());
        // Only the first query was made.
        assertEquals(Collections.singletonList("/50"), queries);
    }
}
