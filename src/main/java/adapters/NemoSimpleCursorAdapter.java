/*
 * Cursor-backed list adapter that tracks one selected row and can shade alternate rows from theme
 * attributes. setSelectedPosition stores the position and triggers a redraw, and getView marks the
 * matching row as selected and colours it. A position of -1, the initial value, selects no row.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.mivalin.nemofive.R;

public class NemoSimpleCursorAdapter extends SimpleCursorAdapter implements BaseSelectAdapter {
	
	private int mSelectedPosition = -1;
	private final boolean alternateRows;
	private final Resources.Theme currentTheme;
	
	public NemoSimpleCursorAdapter(Context context, boolean alternateRows, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.alternateRows = alternateRows;
		currentTheme = context.getTheme();
	}
	
	public void setSelectedPosition(int pos){
		mSelectedPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition(){
		return mSelectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if(alternateRows) {
			getCursor().moveToPosition(position);

			TypedValue selectorLight = new TypedValue();
			TypedValue selectorDark = new TypedValue();

			currentTheme.resolveAttribute(R.attr.selectorLight, selectorLight, true);
			currentTheme.resolveAttribute(R.attr.selectorDark, selectorDark, true);

			// Odd positions take the theme's light selector and even ones the dark selector, so
			// row 0 is dark and row 1 light.
			if (position % 2 == 1) {
				v.setBackgroundResource(selectorLight.resourceId);
			} else {
				v.setBackgroundResource(selectorDark.resourceId);
			}
		}

		// change the row color based on selected state
		v.setSelected(position == getSelectedPosition());

		// Both branches set a colour, so a recycled row loses the highlight from an earlier
		// selection.
		if (position == getSelectedPosition()) {
			v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.list_selector));
		} else {
			v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.transparent));
		}

		return v;
	}
}
