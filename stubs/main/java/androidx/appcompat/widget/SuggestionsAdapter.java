// Stand-in for appcompat's SearchView suggestions adapter: the served class and the members
// CursorFilter calls are not public, so only those members are held here; the build leaves
// appcompat's own class off the class path.
package androidx.appcompat.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import cursorfilter.CursorFilter;

public class SuggestionsAdapter extends CursorAdapter implements CursorFilter.FilterOwner {
    /** The SearchView showing the suggestions. */
    public final SearchView mSearchView;
    /** Where the suggestions come from. */
    public final SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        super(context, null, 0);
        this.mSearchView = searchView;
        this.mSearchable = searchable;
    }

    /** The suggestion's query text. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        return index < 0 ? null : cursor.getString(index);
    }

    /** Queries the searchable's suggestion provider. */
    public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query, int limit) {
        if (searchable == null || searchable.getSuggestAuthority() == null) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(searchable.getSuggestAuthority()).query("").fragment("");
        if (searchable.getSuggestPath() != null) {
            uriBuilder.appendEncodedPath(searchable.getSuggestPath());
        }
        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selArgs = null;
        if (selection != null) {
            selArgs = new String[] { query };
        } else {
            uriBuilder.appendPath(query);
        }
        if (limit > 0) {
            uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
        }
        return mContext.getContentResolver().query(uriBuilder.build(), null, selection, selArgs, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new TextView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(convertToString(cursor));
    }
}
