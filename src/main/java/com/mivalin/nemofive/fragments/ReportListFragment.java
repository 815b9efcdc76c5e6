/*
 * Lists the stored report definitions and downloads the chosen report, then opens the file.
 * Selecting a report calls showParams. It either builds one editor per user-editable parameter
 * plus an output-type chooser, or downloads at once when there is nothing to ask. The OK button
 * validates required editors and collects values into a map. It adds values copied from other
 * parameters and fixed values, picks the output type and calls getReport. getReport builds the URL
 * and starts DownloadRequest while the view switcher shows its loading child. The callback opens
 * the file with an intent and switches back.
 */
package com.mivalin.nemofive.fragments;

import adapters.ReportAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import businessobjects.DMS.DmsDocument;
import businessobjects.MDS.ReportSetting;
import businessobjects.MDS.ReportParameter;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DownloadCallback;
import com.mivalin.nemofive.net.DownloadRequest;
import com.mivalin.nemofive.reportviews.ReportBoolean;
import com.mivalin.nemofive.reportviews.ReportDate;
import com.mivalin.nemofive.reportviews.ReportFloat;
import com.mivalin.nemofive.reportviews.ReportOutput;
import com.mivalin.nemofive.reportviews.ReportSelect;
import com.mivalin.nemofive.reportviews.ReportText;
import com.mivalin.nemofive.reportviews.ReportView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import views.DiscloseImageView;

public class ReportListFragment extends BaseFragment {
    private static final String TAG = "ReportListFragment";
    /**
     * Set at the end of showParams and read by the OK handler; it is null until a report is
     * picked.
     */
    ReportSetting mSelectedReport;
    private ReportAdapter mReportAdapter;
    private List<ReportSetting> mReportList;
    /**
     * Editors keyed by parameter name, holding only parameters that got an editor; showParams
     * rebuilds it for each selection.
     */
    private final HashMap<String, ReportView> mParams= new HashMap<>();
    /**
     * Output-type chooser, created only when the selected report has at least one output type.
     */
    private ReportOutput mFieldOutputType;
    private LinearLayout mReportParameters;
    /**
     * showNext is called when a download starts and showPrevious when it completes.
     */
    private ViewSwitcher mLoadSwitcher;
    /**
     * Created on the first download and reused; onDestroyView clears it so the next view gets a
     * fresh one.
     */
    private DownloadCallback mCallback;
    private AsyncTask mDownloadAsyncTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NewRelic.setInteractionName("ReportListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mTitle = Translation.Translate(layoutInflater.getContext(), R.string.report);
        View view = layoutInflater.inflate(R.layout.reportlist, viewGroup, false);
        createList(view, reportSelected);
        mReportParameters = view.findViewById(R.id.report_params);
        DiscloseImageView ok = view.findViewById(R.id.okButton);
        ok.setOnClickListener(onClick);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDownloadAsyncTask != null)
            mDownloadAsyncTask.cancel(true);

        mLoadSwitcher = null;
        mCallback = null;
        mFieldOutputType = null;
        mReportParameters = null;
        mSelectedReport = null;
    }

    /**
     * Reports are read from the database only once per fragment instance, but they are sorted by
     * ReportSetting's natural order on every call.
     */
    protected void createList(View view, AdapterView.OnItemClickListener onItemClickListener) {
        if (mReportList == null) {
            mReportList = NemoApplication.dbHelper.getReports();
        }
        Collections.sort(mReportList);

        mLoadSwitcher = view.findViewById(R.id.viewswitcher_load_report);
        mReportAdapter = new ReportAdapter(getActivity(), mReportList);
        ListView reports = view.findViewById(R.id.list_reports);
        reports.setAdapter(mReportAdapter);
        reports.setOnItemClickListener(onItemClickListener);
    }

    private void showParams(ReportSetting reportSetting) {
        this.mParams.clear();
        this.mReportParameters.removeAllViews();

        // An input form is needed when there are parameters or more than one output type. For
        // example, a report with no parameters and two output types still shows the chooser, while
        // one with no parameters and one output type downloads straight away.
        if ((reportSetting.parameters != null && !reportSetting.parameters.isEmpty()) || (reportSetting.output != null && reportSetting.output.outputtypes != null && reportSetting.output.outputtypes.size() > 1)) {
            if (reportSetting.output != null && reportSetting.output.outputtypes != null && !reportSetting.output.outputtypes.isEmpty()) {
                this.mFieldOutputType = new ReportOutput(this.getContext(), reportSetting.output.outputtypes, this.mReportParameters);
                this.mReportParameters.addView(this.mFieldOutputType);
            }

            if (reportSetting.parameters != null) {
                Collections.sort(reportSetting.parameters);
                for (ReportParameter param : reportSetting.parameters) {
                    ReportView reportView = null;
                    // Parameters that copy another parameter or carry a fixed value get no editor;
                    // their values are added when OK is pressed.
                    if (param.copyof == null) {
                        if (param.getFixedValue() == null) {
                            // Type names are matched case-insensitively. "int" reuses the float
                            // editor, select types without values get no editor, and unknown types
                            // are skipped.
                            if (param.parametertype.equalsIgnoreCase("string"))
                                reportView = new ReportText(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("boolean"))
                                reportView = new ReportBoolean(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("float"))
                                reportView = new ReportFloat(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("int"))
                                reportView = new ReportFloat(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("date"))
                                reportView = new ReportDate(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("select") && param.values != null)
                                reportView = new ReportSelect(getContext(), param, this.mReportParameters);
                            else if (param.parametertype.equalsIgnoreCase("multiselect") && param.values != null)
                                reportView = new ReportSelect(getContext(), param, this.mReportParameters);
                        }
                    }

                    if (reportView != null) {
                        this.mParams.put(param.name, reportView);
                        this.mReportParameters.addView(reportView);
                    }
                }
            }
        } else {
            // Used when the report lists no output types.
            String outputType ="pdf";
            if (reportSetting.output != null && reportSetting.output.outputtypes != null && reportSetting.output.outputtypes.size() == 1)
                outputType = reportSetting.output.outputtypes.get(0);
            getReport(reportSetting, outputType, new HashMap<>());
        }
        // Also set when the download started immediately, so pressing OK downloads the same report
        // again.
        this.mSelectedReport = reportSetting;
    }

    private void getReport(ReportSetting reportSetting, String outputType, HashMap<String, String> params) {
        String url = reportSetting.buildReportUrl(outputType, params);
        // Because the callback is created once, the first one stays in use even if later calls
        // differ.
        if (mCallback == null) {
            mCallback = new DownloadCallback() {
                @Override
                public void onComplete(boolean result, Uri file) {
                    // The file is opened only on success and while the fragment is attached; any
                    // error while opening is recorded and logged.
                    if (result && getActivity() != null) {
                        try {
                            DmsDocument dmsDocument = new DmsDocument();
                            dmsDocument.setLocation(file);

                            Intent intent = dmsDocument.getIntent(getActivity());
                            if (intent != null)
                                getActivity().startActivity(intent);

                        } catch (Exception e) {
                            NewRelic.recordHandledException(e);
                            LogInstrumentation.e(TAG, "Error getting report", e);
                        }
                    }
                    // Runs whether or not the download succeeded, returning from the loading view.
                    mLoadSwitcher.showPrevious();
                }
            };
        }
        // A null URL starts nothing and leaves the switcher unchanged.
        if (url != null) {
            mLoadSwitcher.showNext();
            DmsDocument dmsDocument = new DmsDocument();
            dmsDocument.setName(reportSetting.getFileName(outputType));
            // The download target is the document location derived from the report's file name for
            // this output type.
            mDownloadAsyncTask = DownloadRequest.downloadFile(url, dmsDocument.getUri(getContext()), getContext(), mCallback);
        }
    }
    /**
     * position is the list position, and the adapter item at position is the report to show.
     */
    private final AdapterView.OnItemClickListener reportSelected = (parent, view, position, id) -> {
        view.setSelected(true);
        if (mReportAdapter != null) {
            mReportAdapter.setSelectedPosition(position);

            // The item is read through the clicked list's own adapter at the clicked position.
            ReportSetting selected = (ReportSetting)parent.getAdapter().getItem(position);

            if (selected != null)
                showParams(selected);
        }
    };
    public static BaseFragment newInstance () {
        return new ReportListFragment();
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getContext() != null && view.getId() == R.id.okButton) {
                // Every required editor is checked before giving up, so all empty required fields
                // show their error at once.
                boolean result = true;
                HashMap<String, String> params = new HashMap<>();
                if (mSelectedReport != null && mSelectedReport.parameters != null) {
                    for (ReportParameter param : mSelectedReport.parameters) {
                        // Only required parameters that have an editor are checked; a required
                        // parameter of an unsupported type is never validated.
                        if (param.required) {
                            if (param.copyof == null && param.getFixedValue() == null) {
                                ReportView reportView = mParams.get(param.name);

                                if (reportView != null) {
                                    if (reportView.getValue() == null || reportView.getValue().isEmpty()) {
                                        reportView.setError(Translation.Translate(getContext(), R.string.required_field));
                                        result = false;
                                    }
                                }
                            }
                        }
                    }

                    if (result) {
                        // Only non-empty editor values are sent, keyed by the editor's own name.
                        for (Map.Entry<String, ReportView> entry : mParams.entrySet()) {
                            ReportView reportView = entry.getValue();
                            if (reportView.getValue() != null && !reportView.getValue().isEmpty()) {
                                params.put(reportView.getName(), reportView.getValue());
                            }
                        }
                        // A copy takes the current value of the editor named in copyof. A fixed
                        // value is put afterwards, so it wins when a parameter has both.
                        for (ReportParameter param : mSelectedReport.parameters) {
                            if (param.copyof != null && param.copyof.name != null) {
                                ReportView reportView = mParams.get(param.copyof.name);
                                if (reportView != null) {
                                    String value = reportView.getValue();
                                    if (value != null) {
                                        params.put(param.getName(), value);
                                    }
                                }
                            }
                            if (param.getFixedValue() != null)
                                params.put(param.getName(), param.getFixedValue());
                        }
                    }
                }
                // Nothing happens without a selected report or when validation failed.
                if (mSelectedReport != null && result) {
                    String value ="pdf";
                    if (mSelectedReport.output != null && mSelectedReport.output.outputtypes != null) {
                        // With several output types, the chooser built in showParams supplies the
                        // choice; a single type is used directly, and none falls back to "pdf".
                        if (mSelectedReport.output.outputtypes.size() > 1)
                            value = mFieldOutputType.getValue();
                        else if (mSelectedReport.output.outputtypes.size() == 1)
                            value = mSelectedReport.output.outputtypes.get(0);
                    }
                    getReport(mSelectedReport, value, params);
                }
            }
        }
    };
}
