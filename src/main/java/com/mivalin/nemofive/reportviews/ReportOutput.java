/*
 * Single-choice spinner for the report output format, built from a list of format names. It passes
 * null as the report parameter, so mReportSetting stays null. "pdf" is preselected when present,
 * otherwise the first entry is.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.MultiSpinner;

public class ReportOutput extends ReportView {

    private final MultiSpinner mValueView;

    public ReportOutput (Context context, List<String> outputs, ViewGroup rootView) {
        super(context, null, rootView);
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_select_combo, this, true);
        mValueView = findViewById(R.id.formitem_spinner);
        mLabelView = findViewById(R.id.formitem_label);

        mLabelView.setText(Translation.Translate(getContext(), R.string.outputtype));
        // Sorting reorders the caller's list in place, and the adapter shows it in that order.
        Collections.sort(outputs);
        ArrayAdapter adapter=new ArrayAdapter<>(getContext(), R.layout.spinner_item, outputs);
        mValueView.setAdapter(adapter);
        mValueView.setMultiSelect(false);

        // mValue only marks whether a "pdf" entry (any case) was found. The reported value comes
        // from the spinner in getValue.
        for (String output : outputs) {
            if (output.equalsIgnoreCase("pdf")) {
                mValueView.setSelection(outputs.indexOf(output));
                mValue = "pdf";
                break;
            }
        }
        if (mValue == null) {
            mValueView.setSelection(0);
        }
    }

    /**
     * Reads the spinner's current item, so a format chosen later is returned even though mValue is
     * never updated.
     */
    @Override
    public String getValue() {
        return (String)mValueView.getSelectedItem();
    }
}
