/*
 * Runs search-suggestion queries for an owning adapter and hands the resulting Cursor back to it.
 * performFiltering queries only while the owner's search view and its window are both visible, and
 * wraps the cursor, or an empty result, in FilterResults. publishResults then installs that cursor
 * on the owner.
 */
package cursorfilter;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Objects;

public class CursorFilter extends Filter {
    /**
     * Marker type for the adapter that owns this filter.
     */
    public interface FilterOwner {
    }

    public FilterOwner mOwner;

    /**
     * The owner must also be a SuggestionsAdapter, or the casts below throw
     * ClassCastException.
     */
    public CursorFilter(FilterOwner client) {
        mOwner = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((SuggestionsAdapter)mOwner).convertToString((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        // A null owner casts to null, so requireNonNull stops here with a NullPointerException
        // before any field is read.
        SuggestionsAdapter adapter = (SuggestionsAdapter) mOwner;
        Objects.requireNonNull(adapter);
        // A null constraint is queried as the empty string.
        String stringConstraint = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        // Only query while the owner's view is visible on screen
        if(adapter.mSearchView.getVisibility() == View.VISIBLE
                && adapter.mSearchView.getWindowVisibility()
                == View.VISIBLE) {
            try {
                cursor = adapter.getSearchManagerSuggestions(adapter.mSearchable, stringConstraint, 50);
                if (cursor != null) {
                    // Calling getCount inside the try means a RuntimeException it raises becomes
                    // an empty result instead of escaping.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                cursor = null;
            }
        }

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((CursorAdapter) mOwner).getCursor();
        // Null results leave the current cursor in place, and the same cursor is never installed
        // twice.
        if ((results.values != null) && (results.values != oldCursor)) {
            ((SuggestionsAdapter) mOwner).changeCursor((Cursor) results.values);
        }
    }
}
