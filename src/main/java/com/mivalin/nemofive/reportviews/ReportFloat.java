/*
 * Number input for a report parameter: the "int" type accepts whole numbers, and any other type
 * accepts decimals. Each text change parses the input in the device locale and rewrites it as an
 * ungrouped US-format string in mValue. Input that fails to parse sets an error on the label and
 * clears mValue. No default value is loaded here.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MDS.ReportParameter;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import helpers.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import views.ClearEditText;

public class ReportFloat extends ReportView {

    private final ClearEditText mValueView;

    public ReportFloat (Context context, ReportParameter report, ViewGroup rootView) {
        super(context, report, rootView);

        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infl.inflate(R.layout.form_item_number, this, true);
        mValueView = findViewById(R.id.formitem_number);
        mLabelView = findViewById(R.id.formitem_label);

        mLabelView.setText(report.toString());
        if (report.parametertype.equalsIgnoreCase("int")) {
            // For "int" the keyboard allows a sign but no decimal point, and input also passes
            // through DecimalDigitsInputFilter(5,0). Other types also allow a decimal point.
            mValueView.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            mValueView.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});
        } else
            mValueView.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
        mValueView.addTextChangedListener(onTextChange);
    }

    private final TextWatcher onTextChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence newText, int i, int i1, int i2) {
            if (newText.length() > 0) {
                // localeFormat reads what was typed in the device locale, and usFormat writes the
                // stored value. So "1,5" typed on a comma-decimal device is stored as "1.5".
                NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                NumberFormat usFormat = NumberFormat.getNumberInstance(Locale.US);

                BigDecimal valor;
                if (mReportSetting.parametertype.equalsIgnoreCase("int")) {
                    // Every '.' is removed before parsing (the second replace finds none left), so
                    // "1.234" is read as 1234. intValue then drops any fraction the locale
                    // accepted, e.g. "12,7" on a comma-decimal device becomes 12.
                    CharSequence text = newText.toString().replace(".", "").toString().replace(".", "");
                    try {
                        valor = BigDecimal.valueOf(localeFormat.parse(text.toString()).intValue());
                    } catch (ParseException ex) {
                        valor = null;
                    }
                } else {
                    // accept either separator and map it to the one of the current locale
                    CharSequence text;
                    // Both separators are mapped to the locale's own, so "2.5" and "2,5" both read
                    // as 2.5. On a dot-decimal device a typed comma is therefore no longer
                    // grouping: "1,000" becomes "1.000", which is 1.
                    char decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
                    if (decimalSeparator == ',')
                        text = newText.toString().replace('.', ',');
                    else
                        text = newText.toString().replace(',', '.');

                    try {
                        // NumberFormat.parse reads the longest numeric prefix, so "3.5abc" gives
                        // 3.5 with no error. Only text with no leading number throws
                        // ParseException.
                        valor = BigDecimal.valueOf(localeFormat.parse(text.toString()).doubleValue());
                    } catch (ParseException ex) {
                        valor = null;
                    }
                }

                if (valor != null) {
                    // With grouping off, 12345.6 is stored as "12345.6" and not "12,345.6". The
                    // number instance keeps at most three fraction digits, so 1.23456 is stored as
                    // "1.235".
                    usFormat.setGroupingUsed(false);

                    mValue = usFormat.format(valor);
                    mLabelView.setError(null);
                } else {
                    mLabelView.setError(Translation.Translate(getContext(), R.string.invalid_number));
                    mValue = null;
                }
            } else
                mValue = null;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
