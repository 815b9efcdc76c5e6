/*
 * Base row for the report inputs: a horizontal LinearLayout with 5dp top and bottom margins that
 * holds the parameter and the current value string. Subclasses inflate their own layout, assign
 * mLabelView and update mValue, and setError and getName rely on those fields.
 */
package com.mivalin.nemofive.reportviews;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MDS.ReportParameter;
import businessobjects.Utils;

public class ReportView extends LinearLayout {

    /**
     * Package-private so subclass listeners can write it directly; null means no value has been
     * entered.
     */
    String mValue;
    protected ReportParameter mReportSetting;
    protected TextView mLabelView;

    public ReportView (Context context, ReportParameter report, ViewGroup rootView) {
        super (context);
        this.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int)Utils.Views.getDpPixels(context, 5), 0, (int)Utils.Views.getDpPixels(context, 5));
        this.setLayoutParams(params);
        mReportSetting = report;
    }

    public String getValue() {
        return mValue;
    }

    public void setError(String error) {
        // Needs a subclass to have assigned mLabelView first.
        mLabelView.setError(error);
    }

    public String getName() {
        return mReportSetting.getName();
    }
}
