/*
 * Lists form registrations, one row per registration showing its name and a form_answered marker
 * that is visible only while the registration is not deleted. Rows are inflated from
 * list_item_form or recycled from convertView.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Registration.FormsRegistration;

import com.mivalin.nemofive.R;

import java.util.List;

public class FormsRegistrationAdapter extends ArrayAdapter<FormsRegistration> {

    private final LayoutInflater inflater;

    public FormsRegistrationAdapter(Context context, List<FormsRegistration> forms) {
        super(context, R.layout.list_item_form, forms);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        FormsRegistration item = getItem(position);

        // Recycled rows are reused, so both the name and the marker visibility are reset on every
        // call.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_item_form, parent, false);
        } else {
            row = convertView;
        }

        if (item != null) {
            TextView formName = row.findViewById(R.id.form_name);
            formName.setText(item.name);

            // INVISIBLE rather than GONE keeps the marker's space, so row layout stays the same
            // for deleted entries.
            if (!item._deleted) {
                row.findViewById(R.id.form_answered).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.form_answered).setVisibility(View.INVISIBLE);
            }
        }

        return row;
    }

}
