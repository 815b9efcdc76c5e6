/*
 * Spinner for a report parameter with a fixed list of values, allowing several selections only
 * when the type is "multiselect". The values are sorted, and the one whose text matches the
 * default (ignoring case) is preselected. getValue joins what is selected.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MDS.ReportParameter;
import businessobjects.MDS.ReportValue;

import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.MultiSpinner;

public class ReportSelect extends ReportView {

    private final MultiSpinner mValueView;

    public ReportSelect (Context context, ReportParameter report, ViewGroup rootView) {
        super(context, report, rootView);
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_select_combo, this, true);
        mValueView = findViewById(R.id.formitem_spinner);
        mLabelView = findViewById(R.id.formitem_label);

        mLabelView.setText(report.toString());
        // Sorts report.values in place, so the indexOf below works on the sorted order.
        Collections.sort(report.values);
        ArrayAdapter adapter=new ArrayAdapter<>(getContext(), R.layout.spinner_item, report.values);
        mValueView.setAdapter(adapter);
        mValueView.setMultiSelect(report.parametertype.equalsIgnoreCase("multiselect"));
        if (report.defaultvalue != null) {
            for (ReportValue value : report.values) {
                // The default is matched against toString, but getValue returns each item's value
                // field, so the two strings can differ.
                if (value.toString().equalsIgnoreCase(report.defaultvalue)) {
                    mValueView.setSelection(report.values.indexOf(value));
                    break;
                }
            }
        }
    }
    /**
     * Rebuilds mValue on each call by joining the value field of each selected ReportValue with
     * commas, e.g. "A" and "B" give "A,B". With nothing selected it returns null, and selected
     * items that are not ReportValue are skipped.
     */
    @Override
    public String getValue() {
        List selectedItems = mValueView.getSelectedItems();
        mValue = null;
        for (Object item : selectedItems) {
            if (item instanceof ReportValue)
                mValue = mValue == null ? ((ReportValue)item).value : mValue+","+((ReportValue)item).value;
        }
        return mValue;
    }
}
