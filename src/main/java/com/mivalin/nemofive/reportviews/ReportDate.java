/*
 * Provides a date-picker field for a report parameter. Tapping the text field opens a date/time
 * dialog seeded with the date currently shown. A pick puts the date in the display format into the
 * field, but stores it in mValue in the XML UTC format, so the shown text and the submitted value
 * differ. Emptying the field sets mValue back to null.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MDS.ReportParameter;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Calendar;
import java.util.Date;

import views.ClearEditText;

public class ReportDate extends ReportView{

    private final ClearEditText mValueView;

    public ReportDate (Context context, ReportParameter report, ViewGroup rootView) {
        super(context, report, rootView);

        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_date, this, true);
        mValueView = findViewById(R.id.formitem_date);
        mLabelView = findViewById(R.id.formitem_label);

        mLabelView.setText(report.toString());
        mValueView.hideClearButton(false);
        // Emptying the field, for example with the clear button, also drops the stored value.
        mValueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.length() == 0) {
                    mValue = null;
                }
            }
        });
        mValueView.setOnClickListener(view -> {
            Calendar date = Calendar.getInstance();
            try {
                // The text is parsed with DATE_FORMAT_DATE, the same format the listener writes,
                // so a date picked earlier reopens in the dialog.
                if (mValueView.getText() != null && !mValueView.getText().toString().isEmpty()) {
                    Date valueDate = Constants.DATE_FORMAT_DATE().parse(mValueView.getText().toString());
                    if (valueDate != null) {
                        date.setTime(valueDate);
                    }
                }
            } catch (Exception e) {
                // On a parse failure the trace is printed and the dialog still opens, on the
                // current date.
                e.printStackTrace();
            }
            Dialogs.DateTimeEdit(getContext(), date, Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), true, onDateTimeSelected);
        });
    }

    /**
     * Receives the dialog result and clears any error on the label once a date is set. No default
     * value is applied in this view, so mValue stays null until a date is picked.
     */
    private final Dialogs.OnDatetimeSelectedListener onDateTimeSelected = new Dialogs.OnDatetimeSelectedListener() {
        @Override
        public void OnDatetimeSelected(Calendar calendar) {
            mValueView.setText(Constants.DATE_FORMAT_DATE().format(calendar.getTime()));
            mValue = Constants.DATE_XML_UTC().format(calendar.getTime());

            mLabelView.setError(null);
        }
    };
}
