/*
 * Shows a print preview of a history task as a Zebra bitmap and prints it over Bluetooth.
 * onCreateView reads the task from the arguments, builds the bitmap through updatePrintview and
 * registers a receiver for Bluetooth state changes. A click with no stored printer MAC opens
 * printer setup. When Bluetooth is on, the click prints at once. Otherwise it sets a pending flag
 * and enables the adapter, and the receiver prints once STATE_ON arrives. print shows a progress
 * dialog and runs the print job; its completion closes the dialog, or leaves that to onResume if
 * the instance state was already saved.
 */
package com.mivalin.nemofive.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import businessobjects.DAS.DASTask;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;
import businessobjects.PrintCallback;
import businessobjects.PrintPDF;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.dialogs.ProgressDialog;

public class HistoryPrintFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the serialized task and onCreateView reads it
     * back.
     */
    protected static final String HISTORYTASK = "HISTORYTASK";
    private DASTask mTask;
    private Bitmap mPrintBitmap;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when print is tapped while Bluetooth is off, and consumed by the state receiver on
     * STATE_ON, so printing resumes without a second tap.
     */
    private boolean mPrintClicked = false;
    private View mPrintView;
    /**
     * True from onSaveInstanceState until the next onResume; while it is set, print completion
     * does not touch the dialog or show alerts.
     */
    private boolean mInstanceSaved = false;
    private AsyncTask mPrintAsyncTask;
    /**
     * Dialog whose print finished while the state was saved; onResume dismisses it if it is still
     * added, then clears this field.
     */
    private ProgressDialog mPendingDismissDialog;
    private final PrintPDF mPrintpdf = new PrintPDF();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           NewRelic.setInteractionName("HistoryPrintFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.print);
        mPrintView = inflater.inflate(R.layout.finishprintview, container, false);
        // The next button is hidden and the print button is moved right: passing 0 for
        // ALIGN_PARENT_LEFT clears that rule, and ALIGN_PARENT_RIGHT anchors the button to the
        // right edge.
        mPrintView.findViewById(R.id.nextButton).setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            mPrintView.findViewById(R.id.printButton).setLayoutParams(layoutParams);
        if(getArguments() != null) {
            mTask = (DASTask) getArguments().getSerializable(HISTORYTASK);
        }
        // Without a task no preview is built and the print button gets no click listener.
        if(mTask != null)
            updatePrintview();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered on every view creation and unregistered in onDestroyView, so the receiver
        // lives only as long as the view.
        inflater.getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        return mPrintView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mInstanceSaved = false;

        if (mPendingDismissDialog != null) {
            if (mPendingDismissDialog.isAdded()) {
                mPendingDismissDialog.dismiss();
            }
            mPendingDismissDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mInstanceSaved = true;
        super.onSaveInstanceState(outState);
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // A missing extra yields ERROR, which matches neither branch, so such broadcasts
                // are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(state == BluetoothAdapter.STATE_ON)
                {
                    if(mPrintClicked)
                    {
                        mPrintClicked = false;
                        print();
                    }
                }
                else if(state == BluetoothAdapter.STATE_TURNING_OFF)
                {
                    // A pending print is dropped when Bluetooth shuts down, so a later STATE_ON
                    // does not print unasked.
                    mPrintClicked = false;
                }
            }
        }
    };
    private void print()
    {
        final ProgressDialog dialog = ProgressDialog.newInstance(Translation.Translate(getActivity(),R.string.printer_connecting));
        ((MainActivity)getActivity()).showDialogFragment(dialog);
        // Only one print job runs at a time: any earlier job is cancelled before a new one starts.
        if(mPrintAsyncTask != null)
            mPrintAsyncTask.cancel(true);
        if(mPrintBitmap != null && getContext() != null) {
                // Uses the printer MAC from preferences, defaulting to an empty string; the
                // returned task is kept so it can be cancelled later.
                mPrintAsyncTask = mPrintpdf.printZebraBitmap(mPrintBitmap, Preferences.getString("printer_mac",""), getContext(), new PrintCallback() {
                    @Override
                    public void onProgress(Integer stringId) {
                        // Progress text is translated from the string id and shown only while the
                        // activity is attached and the dialog is added.
                        if(getActivity() != null && dialog.isAdded()){
                            dialog.setProgressText(Translation.Translate(getActivity(),stringId));
                        }
                    }
                    
                    @Override
                    public void onComplete(boolean success, Integer stringId) {
                        // Once onSaveInstanceState has run, the alert is skipped and the dialog is
                        // dismissed in onResume, which also clears the flag.
                        if (mInstanceSaved) {
                            mPendingDismissDialog = dialog;
                        }
                        if (getActivity() != null && !mInstanceSaved) {
                            dialog.dismiss();
                            // An alert appears only on failure with a message id; success just
                            // closes the dialog.
                            if (!success && stringId != null) {
                                Dialogs.Alert(getContext(), Translation.Translate(getActivity(), R.string.warning), Translation.Translate(getActivity(),stringId), Translation.Translate(getActivity(), R.string.ok), null);
                            }
                        }
                    }
                });
            
        }
    }

    private void updatePrintview()
    {
        ImageView image = mPrintView.findViewById(R.id.printpreview);
        // With driver logon the stored driver name is used; otherwise first and last name are
        // joined, skipping null parts, e.g. firstname "Ann" with a null lastname gives "Ann ".
        String driver = NemoApplication.getSettings().driverLogon() ? Preferences.getString("drivername", "") : ( (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : ""));
        // A name of length 0 or 1 falls back to the username, e.g. both names null gives "" and so
        // the username.
        driver = driver.length() > 1 ? driver : Utils.username;
        // Without a configured finish print layout nothing can be rendered, so the print button is
        // hidden.
        if(NemoApplication.getSettings().printLayoutTaskFinish() != null && !NemoApplication.getSettings().printLayoutTaskFinish().isEmpty())
        {
            // Kept in a field so the click handler can print it; it is recycled in onDestroyView.
            mPrintBitmap = mPrintpdf.createZebraBitmap(getActivity(), mTask, mTask.currentState(), driver, NemoApplication.getSettings().printLayoutTaskFinish(),"printlayouttaskfinish");
            if (mPrintBitmap != null) {
                image.setImageBitmap(mPrintBitmap);
                mPrintView.findViewById(R.id.printButton).setOnClickListener(onClick);
            }
            else {
                mPrintView.findViewById(R.id.printButton).setVisibility(View.GONE);
            }
        }
        else {
            mPrintView.findViewById(R.id.printButton).setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The null default separates "never configured" from a stored MAC; with no MAC the
            // printer configuration screen opens instead.
            if(Preferences.getString("printer_mac",null) == null)
            {
                ((MainActivity)getActivity()).showFragment(PrinterConfigFragment.newInstance());
            }
            else if(mBluetoothAdapter.isEnabled())
            {
                print();
            }
            else
            {
                mPrintClicked = true;
                // Enabling is asynchronous; printing continues in bluetoothStateReceiver when
                // STATE_ON is broadcast.
                mBluetoothAdapter.enable();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(bluetoothStateReceiver);
        // Frees the bitmap's pixel memory and nulls the field, so a later print() finds no bitmap
        // and starts no job.
        if(mPrintBitmap != null && !mPrintBitmap.isRecycled()) {
            mPrintBitmap.recycle();
            mPrintBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running print job when the fragment is destroyed.
        if(mPrintAsyncTask != null)
        {
            mPrintAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    public static BaseFragment newInstance(DASTask task)
    {
        BaseFragment fragment = new HistoryPrintFragment();
        // A null task leaves the fragment without arguments, so the view shows no preview and no
        // active print button.
        if(task != null)
        {
            Bundle b = new Bundle();
            b.putSerializable(HISTORYTASK,task);
            fragment.setArguments(b);
        }
        return fragment;
    }
}
