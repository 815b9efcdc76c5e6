/*
 * Lets the user find and pair a Bluetooth printer. When Bluetooth is on, onCreateView starts a
 * printer search that fills PrinterAdapter. When it is off, the discover button turns Bluetooth on
 * and the state receiver starts the search once the adapter reports STATE_ON. Tapping a printer
 * pairs with it through PrintPDF behind a progress dialog and reports the outcome in an alert. The
 * receiver is registered in onCreateView and removed in onDestroyView, and any running search is
 * interrupted in onDestroy.
 */
package com.mivalin.nemofive.fragments;

import adapters.PrinterAdapter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import businessobjects.MDS.Translation;
import businessobjects.PrintCallback;
import businessobjects.PrintPDF;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.dialogs.ProgressDialog;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.ArrayList;

import workers.ZebraSearchThread;

public class PrinterConfigFragment extends BaseFragment {

    /**
     * Replaced each time a search starts, so only the latest search can be interrupted in
     * onDestroy.
     */
    private ZebraSearchThread mPrintSearchThread;
    private PrinterAdapter mPrinterAdapter;
    private ProgressBar mProgressBar;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One instance serves both discovery and pairing for the life of the fragment.
     */
    private final PrintPDF mPrintPDF = new PrintPDF();


    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra reads as ERROR, which never equals STATE_ON, so no search
                    // starts for it.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        mPrintSearchThread = mPrintPDF.discoverPrinters(mPrinterAdapter, mProgressBar);
                    }
                }
            }
        }
    };

    private final View.OnClickListener onClick =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning Bluetooth on does not search by itself; the search starts only when
                    // the receiver sees STATE_ON. With Bluetooth already on, a new search starts
                    // only if the previous one is no longer running.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    } else if (!mPrintSearchThread.isRunning()) {
                        mPrintSearchThread = mPrintPDF.discoverPrinters(mPrinterAdapter, mProgressBar);
                    }
                }
            };

    private final AdapterView.OnItemClickListener printerSelected = (parent, view, position, id) -> {

        view.setSelected(true);

        if(parent.getAdapter() != null && getActivity() != null) {

            // The items in the list are the Bluetooth printers that discovery added to the
            // adapter.
            DiscoveredPrinterBluetooth device = (DiscoveredPrinterBluetooth) parent.getAdapter().getItem(position);
            final ProgressDialog dialog = ProgressDialog.newInstance(Translation.Translate(getActivity(), R.string.printer_connecting));
            ((MainActivity)getActivity()).showDialogFragment(dialog);

            // onProgress is left empty, so only completion updates the UI.
            mPrintPDF.pair(device, new PrintCallback() {
                @Override
                public void onProgress(Integer percentage) {
                }

                @Override
                public void onComplete(boolean result, Integer errorId) {

                    // A null context means the fragment is detached, and the result is then
                    // ignored, dialog included.
                    if(getContext() != null){
                        if(dialog.isAdded()){
                            dialog.dismiss();
                        }

                        // On success, pressing OK pops back to the previous screen. On failure,
                        // errorId is a string resource shown as a warning. Without errorId, the
                        // dialog is only dismissed.
                        if(result){
                            Dialogs.Alert(getContext(),
                                    Translation.Translate(getContext(), R.string.confirm),
                                    Translation.Translate(getContext(), R.string.pair_succeeded),
                                    Translation.Translate(getContext(), R.string.ok),
                                    okView -> {
                                        if(getActivity() != null){
                                            ((MainActivity)getActivity()).popBackStack();
                                        }
                                    });
                        }else{
                            if(errorId != null){
                                Dialogs.Alert(getContext(),
                                        Translation.Translate(getContext(), R.string.warning),
                                        Translation.Translate(getContext(), errorId.intValue()),
                                        Translation.Translate(getContext(), R.string.ok),
                                        null);
                            }
                        }

                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("PrinterConfigFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.printer_config);
        View rootView = inflater.inflate(R.layout.printerlist, container, false);

        mProgressBar = rootView.findViewById(R.id.progressBarDiscovery);

        mPrinterAdapter = new PrinterAdapter(getActivity(), new ArrayList<>());
        ListView printerList = rootView.findViewById(R.id.list_printers);
        printerList.setAdapter(mPrinterAdapter);

        printerList.setOnItemClickListener(printerSelected);
        rootView.findViewById(R.id.discoverButton).setOnClickListener(onClick);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A search starts at once only when Bluetooth is already on; otherwise the user must press
        // the discover button first.
        if (mBluetoothAdapter.isEnabled()) {
            mPrintSearchThread = mPrintPDF.discoverPrinters(mPrinterAdapter, mProgressBar);
        }

        // Registered on every view creation and unregistered in onDestroyView, so each view has
        // exactly one registration.
        inflater.getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() != null) {
            getActivity().unregisterReceiver(bluetoothStateReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // The search is stopped only when the fragment is destroyed, not when its view is, so a
        // search can outlive the view.
        super.onDestroy();
        if(mPrintSearchThread != null){
            mPrintSearchThread.interrupt();
        }
    }

    /**
     * Takes no arguments, so every instance starts from the same state.
     */
    public static BaseFragment newInstance(){
        return new PrinterConfigFragment();
    }
}
