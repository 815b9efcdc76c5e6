/*
 * Offers autocomplete suggestions from the local database: the filter text is matched with LIKE
 * against one column of a given base query, and each row shows that column's text in a spinner
 * item view.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

public class AutoCompleteSqlAdapter extends CursorAdapter {
	
	private final String mQuery;
	private final String mValueColumn;
			
	public AutoCompleteSqlAdapter(String query, String valueColumn, Context context) {
        // no cursor yet; rows are queried when the filter runs
        super(context, null, false);
        mQuery = query;
        mValueColumn = valueColumn;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider set on the adapter replaces the built-in query entirely.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        // double quotes are doubled so the input stays inside the quoted pattern
        String itemFilter = constraint != null ? constraint.toString().replace("\"", "\"\"") : null;
        // For input ab the condition becomes column LIKE "%ab%" and is appended after WHERE, so
        // mQuery must not already hold a WHERE clause. A null constraint becomes the text null.
        String filter = mValueColumn + " LIKE \"%" + itemFilter + "%\"";
        Cursor cursor = NemoApplication.dbHelper.selectRawQuery(mQuery + " WHERE " + filter);
        if (cursor != null) {
            // Positioned on the first row before the adapter takes it.
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    @Override
    public String convertToString(Cursor cursor) {
        return NemoDbAdapter.getFieldString(cursor, mValueColumn);
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = convertToString(cursor);
		((TextView)view).setText(name);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
	    return inflater.inflate(R.layout.spinner_item, parent, false);
	}
}
