/*
 * Shows installations read from a database cursor, one row per cursor row. Each row's JSON column
 * is parsed into an Installation with Gson whenever an item is requested. Rows are drawn in the
 * same installation layout as the other installation adapters, with the action badge always
 * hidden. changeCursor swaps the data source and notifies observers, and a null cursor yields an
 * empty list.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.InstallationProperty;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.InfoBadge;
import views.LabeledTextView;

public class InstallationCustomerCursorAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context ctx;
    /**
     * The cursor's position is moved by getItem and getItemId, so it is shared state and is not
     * fixed to any row between calls.
     */
    private Cursor mCursor;
    /**
     * Index of the row-id column, or -1 when there is no cursor; it is resolved again whenever the
     * cursor changes.
     */
    private int mRowIDColumn;
    /**
     * Name of the column holding each installation's JSON.
     */
    private final String mJsonField;

    public InstallationCustomerCursorAdapter(Context context, Cursor c, String rowIdColumnName, String jsonField) {
        ctx = context;
        // getColumnIndexOrThrow throws IllegalArgumentException when the named column is absent,
        // so a wrong name fails here at construction.
        mRowIDColumn = c != null ? c.getColumnIndexOrThrow(rowIdColumnName) : -1;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCursor = c;
        mJsonField = jsonField;
    }

    @Override
    public int getCount() {
        if (mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            String json = NemoDbAdapter.getFieldString(mCursor, mJsonField);
            return Utils.getGson(true).fromJson(json, Installation.class);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the position cannot be reached.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // One JSON parse per bind, via getItem.
        Installation installation = (Installation) getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_installation, parent, false);
        }

        ((InfoBadge) view.findViewById(R.id.infoBadgeInstallationActions)).setIconText(R.string.cogicon);

        if (installation != null) {
            View leftProps = view.findViewById(R.id.installation_properties_left);
            if (installation.getBrand() == null && installation.getBuildYear() == null && installation.getModel() == null &&
                    installation.getInstalledString() == null) {
                if (leftProps != null)
                    leftProps.setVisibility(View.GONE);
            } else if (leftProps != null) {
                leftProps.setVisibility(View.VISIBLE);
            }

            setText(installation.externalcode, (TextView) view.findViewById(R.id.textview_installation_code));
            setText(installation.getDescription(), (TextView) view.findViewById(R.id.textview_installation_description));
            setText(installation.getModel(), (LabeledTextView) view.findViewById(R.id.labeledtextview_installation_model));
            setText(installation.getSerial(), (TextView) view.findViewById(R.id.textview_installation_serial));

            // No task is available here, so the action badge is always hidden.
            view.findViewById(R.id.infoBadgeInstallationActions).setVisibility(View.GONE);
            setExtraInfo(installation, view);
        }

        return view;
    }

    /**
     * Null or empty text hides the view; otherwise it sets the text and shows the view, which a
     * recycled row needs.
     */
    private void setText(String text, TextView textView) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the labeled view for null or empty text; otherwise only its content changes.
     */
    private void setText(String text, LabeledTextView labeledTextView) {
        if (text == null || text.isEmpty()) {
            labeledTextView.setVisibility(View.GONE);
        } else {
            labeledTextView.setContentText(text);
        }
    }


    private void setExtraInfo(Installation installation, View view) {
        ViewGroup propertiesGroup = view.findViewById(R.id.table_extra_properties);
        List<InstallationProperty> props = installation.getInstallationPropertyList();
        propertiesGroup.setVisibility(View.GONE);
        propertiesGroup.removeAllViews();
        if (props != null) {
            Collections.sort(props);
            int visible = !props.isEmpty() ? View.VISIBLE : View.GONE;
            propertiesGroup.setVisibility(visible);
            for (InstallationProperty property : props) {
                LabeledTextView labelView = new LabeledTextView(ctx);
                labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                labelView.setContentMaxLines(1);
                labelView.setLabelWeight(0.3f);
                labelView.setContentWeight(0.7f);
                labelView.setLabelAlign(Gravity.CENTER_HORIZONTAL);
                labelView.setContentAlign(Gravity.CENTER_HORIZONTAL);
                labelView.setLabelText(property.Name);
                labelView.setContentText(property.Value);
                propertiesGroup.addView(labelView);
            }
        }
    }

    /**
     * Passing the same cursor does nothing. The previous cursor is not closed here, so whoever
     * opened it still owns closing it.
     */
    public void changeCursor(Cursor cursor, String rowIdColumnName) {
        if (cursor != mCursor) {
            this.mCursor = cursor;
            if (cursor != null) {
                mRowIDColumn = cursor.getColumnIndexOrThrow(rowIdColumnName);
                // always notify the DataSetObservers
                notifyDataSetChanged();
            } else {
                // Without a cursor the column index goes back to -1, and observers are told the
                // data is invalid rather than changed.
                mRowIDColumn = -1;
                notifyDataSetInvalidated();
            }
        }
    }
}
