/*
 * Free-text input for a report parameter. The scan icon of the shared text layout is hidden, and
 * the default value is shown when there is one. Each edit copies the text into mValue, with empty
 * text giving null.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MDS.ReportParameter;

import com.mivalin.nemofive.R;

import views.ClearEditText;
import views.DiscloseImageView;

public class ReportText extends ReportView {

    public ReportText (Context context, ReportParameter report, ViewGroup rootView) {
        super(context, report, rootView);
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_text, this, true);
        DiscloseImageView imageScan = findViewById(R.id.image_scan);
        ClearEditText textView = findViewById(R.id.formitem_text);
        mLabelView = findViewById(R.id.formitem_label);

        mLabelView.setText(report.toString());
        imageScan.setVisibility(GONE);
        textView.hideClearButton(false);
        // The watcher is attached before the default is set, so setText already triggers it, and
        // the next line assigns the same string again.
        textView.addTextChangedListener(onTextChange);
        if (report.defaultvalue != null) {
            textView.setText(report.defaultvalue);
            mValue = report.defaultvalue;
        }
    }

    private final TextWatcher onTextChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence newText, int i, int i1, int i2) {
            // Non-empty text clears any label error. Empty text only resets mValue and leaves any
            // error in place.
            if (newText.length() > 0) {
                mValue = newText.toString();
                mLabelView.setError(null);
            } else {
                mValue = null;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
