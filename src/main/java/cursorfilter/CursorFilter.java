package cursorfilter;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.u0_2;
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
     * The owner must also be a u0_2 and a CursorAdapter, or the casts below throw
     * ClassCastException.
     */
    public CursorFilter(FilterOwner client) {
        mOwner = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((u0_2)mOwner).c((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        u0_2 adptt = (u0_2) mOwner;
        Objects.requireNonNull(adptt);
        // A null constraint is queried as the empty string.
        String stringConstraint = constraint == null ? "" : constraint.toString();
        Cursor curfiltecursor = null;
        // Only query while the owner's view is visible on screen
        if(adptt.p.getVisibility() == View.VISIBLE
                && adptt.p.getWindowVisibility()
                == View.VISIBLE) {
            try {
                curfiltecursor = ((u0_2) mOwner).g(adptt.q, stringConstraint, 50);
                if (curfiltecursor != null) {
                    @SuppressWarnings("unused")
                    int cursorCount = curfiltecursor.getCount();
                }
            } catch (RuntimeException e) {
                curfiltecursor = null;
            }
        }

        FilterResults results = new FilterResults();
        if (curfiltecursor != null) {
            results.count = curfiltecursor.getCount();
            results.values = curfiltecursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((CursorAdapter) mOwner).getCursor();
        // A null result, or the cursor already in use, leaves the adapter unchanged.
        if ((results.values != null) && (results.values != oldCursor)) {
            ((u0_2) mOwner).b((Cursor) results.values);
        }
    }
}
