/*
 * Shows a flat list of installations in the same row layout that InstallationAdapter uses for its
 * fixed rows. It fills in code, description, model, serial and the extra-property rows, and it
 * always hides the action badge because no task is involved. Items come from ArrayAdapter's list,
 * and getView binds one at a time into a new or recycled row.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.InstallationProperty;

import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.InfoBadge;
import views.LabeledTextView;

public class InstallationCustomerAdapter extends ArrayAdapter<Installation> {
    private final LayoutInflater inflater;
    private final Context ctx;

    public InstallationCustomerAdapter(Context context, List<Installation> values) {
        super(context, R.layout.list_item_installation, values);
        this.ctx = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Binds the installation at this position into the list_item_installation layout. A recycled
     * row is rebound field by field, so each setter below must cover both the filled and the empty
     * case.
     */
    public View getView(int position, View view, ViewGroup parent) {
        Installation installation = getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_installation, parent, false);
        }

        ((InfoBadge) view.findViewById(R.id.infoBadgeInstallationActions)).setIconText(R.string.cogicon);

        if (installation != null) {
            View leftProps = view.findViewById(R.id.installation_properties_left);
            // The left property block is hidden only when brand, build year, model and installed
            // text are all null together.
            if (installation.getBrand() == null && installation.getBuildYear() == null && installation.getModel() == null && installation.getInstalledString() == null) {
                if (leftProps != null)
                    leftProps.setVisibility(View.GONE);
            } else if (leftProps != null) {
                leftProps.setVisibility(View.VISIBLE);
            }

            setText(installation.externalcode, (TextView) view.findViewById(R.id.textview_installation_code));
            setText(installation.getDescription(), (TextView) view.findViewById(R.id.textview_installation_description));
            setText(installation.getModel(), (LabeledTextView) view.findViewById(R.id.labeledtextview_installation_model));
            setText(installation.getSerial(), (TextView) view.findViewById(R.id.textview_installation_serial));

            // The badge is hidden unconditionally; setting its icon above has no visible effect in
            // this list.
            view.findViewById(R.id.infoBadgeInstallationActions).setVisibility(View.GONE);
            setExtraInfo(installation, view);
        }

        return view;
    }

    /**
     * Hides the view for null or empty text; otherwise it sets the text and makes the view visible
     * again for reused rows.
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
     * Null or empty text hides the labeled view; otherwise only its content is set.
     */
    private void setText(String text, LabeledTextView labeledTextView) {
        if (text == null || text.isEmpty()) {
            labeledTextView.setVisibility(View.GONE);
        } else {
            labeledTextView.setContentText(text);
        }
    }


    /**
     * The property group is emptied and hidden before rebuilding, so a reused row drops its old
     * rows. A null or empty list keeps it hidden. Properties are sorted by their natural order,
     * and each becomes a one-line label/content row weighted 30/70.
     */
    private void setExtraInfo(Installation installation, View view) {
        ViewGroup propertiesGroup = view.findViewById(R.id.table_extra_properties);
        List<InstallationProperty> props = installation.getInstallationPropertyList();
        propertiesGroup.setVisibility(View.GONE);
        propertiesGroup.removeAllViews();
        if (props != null) {
            Collections.sort(props);
            int visible = !props.isEmpty() ? View.VISIBLE : View.GONE;
            propertiesGroup.setVisibility(visible);
            for(InstallationProperty property : props) {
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
}
