/*
 * Builds a checkbox input for a boolean report parameter. It inflates a check layout, hides the
 * outer label, and adds one checkbox row whose own label shows the parameter text. Toggling the
 * box stores "true" or "false" in mValue, which the base getValue returns.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MDS.ReportParameter;

import com.mivalin.nemofive.R;

import views.CheckBoxView;

public class ReportBoolean extends ReportView {

    public ReportBoolean (Context context, ReportParameter report, ViewGroup rootView) {
        super(context, report, rootView);
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_select_check, this, true);
        this.setOrientation(LinearLayout.VERTICAL);

        LinearLayout parent = findViewById(R.id.formitem_check);
        mLabelView = findViewById(R.id.formitem_label);
        // The outer label is hidden because the inner row already shows the parameter text, but
        // mLabelView is still assigned so setError has a target.
        mLabelView.setVisibility(GONE);
        parent.setPadding(0, 0, 0, 0);

        View itemView = infl.inflate(R.layout.form_value_select_check, parent, false);
        CheckBoxView checkBox = itemView.findViewWithTag("checkbox");
        TextView label = itemView.findViewById(R.id.formitem_label);
        label.setText(report.toString());
        parent.addView(itemView);
        checkBox.setOnCheckedChangeListener((v, b) ->
            mValue = b ? "true" : "false");

        if (report.defaultvalue != null) {
            boolean val = report.defaultvalue.equalsIgnoreCase("true");
            // setChecked can fire the listener, so mValue is assigned afterwards to keep the
            // default text as given. A default of "TRUE" stays "TRUE", and any other string leaves
            // the box unchecked.
            checkBox.setChecked(val);
            mValue = report.defaultvalue;
        }
    }
}
