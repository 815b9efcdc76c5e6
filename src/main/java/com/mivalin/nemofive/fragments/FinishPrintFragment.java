/*
 * Renders the finished task as a print preview bitmap and sends it to the printer whose address is
 * stored under "printer_mac" over Bluetooth. onCreateView builds the preview through
 * updatePrintview and registers a receiver for Bluetooth state changes. The print button opens
 * printer setup when no address is stored, prints at once when Bluetooth is on, or enables
 * Bluetooth and sets mPrintClicked so the receiver calls print() when the adapter reports
 * STATE_ON. print() shows a progress dialog, cancels any earlier print task and starts
 * printZebraBitmap, whose callback updates or dismisses that dialog, deferring the dismissal to
 * onResume while state is saved.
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

import views.DiscloseImageView;

public class FinishPrintFragment extends FinishFragmentBase {
	/**
	 * Set when printing had to wait for Bluetooth to be enabled; cleared on STATE_ON, which then
	 * prints, or on STATE_OFF.
	 */
	private boolean mPrintClicked = false;
	/**
	 * True between onSaveInstanceState and the next onResume, the window in which the dialog must
	 * not be dismissed.
	 */
	private boolean mInstanceSaved = false;
	private Bitmap mPrintBitmap;
	private View mPrintView;
	private final PrintPDF mPrintpdf = new PrintPDF();
	/**
	 * Running print job; it is cancelled when a new print starts and in onDestroy.
	 */
	private AsyncTask mPrintAsyncTask;
	/**
	 * Dialog whose dismissal was put off because state was already saved; onResume dismisses it.
	 */
	private ProgressDialog mPendingDismissDialog;

	private BluetoothAdapter mBluetoothAdapter;
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action != null) {
				if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// A missing extra yields ERROR, which matches no case and is ignored.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					switch (state) {
						case BluetoothAdapter.STATE_ON:
							// Prints only when the user pressed print while Bluetooth was off.
							if (mPrintClicked) {
								mPrintClicked = false;
								print();
							}
							break;
						case BluetoothAdapter.STATE_OFF:
							mPrintClicked = false;
							break;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FinishPrintFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		postCreateView();
		mTitle = Translation.Translate(inflater.getContext(), R.string.print);
		mPrintView = inflater.inflate(R.layout.finishprintview, container, false);

		if(mTask != null && !mTask.isTaskFinished()) {
			updatePrintview();
			DiscloseImageView nextBTN = mPrintView.findViewById(R.id.nextButton);
			setNextButton(nextBTN, onNextClick);
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		inflater.getContext().registerReceiver(bluetoothStateReceiver, filter);

		return mPrintView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mInstanceSaved = false;

		// Completes a dismissal deferred by the print callback, if the dialog is still added.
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

	private void print() {
		final ProgressDialog dialog = ProgressDialog.newInstance(Translation.Translate(getContext(), R.string.printer_connecting));

		if (getActivity() != null) {
			((MainActivity) getActivity()).showDialogFragment(dialog);
		}

		// Only one print job runs at a time; a repeated press cancels the previous one.
		if (mPrintAsyncTask != null) {
			mPrintAsyncTask.cancel(true);
		}

		if (mPrintBitmap != null && getContext() != null) {
			// An empty string is passed when no printer address is stored.
			mPrintAsyncTask = mPrintpdf.printZebraBitmap(mPrintBitmap, Preferences.getString("printer_mac", ""), getContext(), new PrintCallback() {
				@Override
				public void onComplete(boolean success, Integer error) {
					// Dismissing the dialog after the state is saved would fail, so it is then
					// dismissed on resume.
					if (mInstanceSaved) {
						mPendingDismissDialog = dialog;
					}
					if (getContext() != null && !mInstanceSaved) {
						dialog.dismiss();

						// The error code is a string resource id, translated for the alert, which
						// is shown only when state is not saved.
						if (!success && error != null) {
							Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), error.intValue()),
							              Translation.Translate(getContext(), R.string.ok), null);
						}
					}
				}

				@Override
				public void onProgress(Integer value) {
					// Progress values are string resource ids; updates arrive only while the
					// dialog is attached.
					if (getContext() != null && dialog.isAdded()) {
						dialog.setProgressText(Translation.Translate(getContext(), value.intValue()));
					}
				}
			});
		}
	}

	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null address means no printer is configured, so the printer setup page opens
			// instead.
			if (Preferences.getString("printer_mac", null) == null) {
				if (getActivity() != null) {
					((MainActivity) getActivity()).showFragment(PrinterConfigFragment.newInstance());
				}
			} else {
				if(mBluetoothAdapter.isEnabled()) {
					print();
				} else {
					mPrintClicked = true;
					// Enabling is asynchronous; the receiver starts the print once STATE_ON
					// arrives.
					mBluetoothAdapter.enable();
				}
			}
		}
	};

	private void updatePrintview() {
		// The driver name is the stored name when driver logon is enabled, otherwise first and
		// last name joined by a space.
		String drivername = "";

		if (NemoApplication.getSettings().driverLogon()) {
			drivername = Preferences.getString("drivername", "");
		} else {
			if (Utils.firstname != null) {
				drivername = Utils.firstname + " ";
			}
			if (Utils.lastname != null) {
				drivername += Utils.lastname;
			}
		}

		// With neither first nor last name set the result is "", length 0, and the username is
		// used; a single character also falls back this way.
		if (drivername.length() <= 1) {
			drivername = Utils.username;
		}

		// Without a finish print layout there is nothing to print, so the button is hidden.
		if (NemoApplication.getSettings().printLayoutTaskFinish() == null || NemoApplication.getSettings().printLayoutTaskFinish().isEmpty()) {
			mPrintView.findViewById(R.id.printButton).setVisibility(View.GONE);
		} else {
			// The preview bitmap is built from the task, mStateFinished, the driver name and the
			// configured layout; a null result hides the button.
			mPrintBitmap = mPrintpdf.createZebraBitmap(getActivity(), mTask, mStateFinished, drivername,
			                                           NemoApplication.getSettings().printLayoutTaskFinish(), "printlayouttaskfinish");

			if(mPrintBitmap != null) {
				((ImageView) mPrintView.findViewById(R.id.printpreview)).setImageBitmap(mPrintBitmap);
				mPrintView.findViewById(R.id.printButton).setOnClickListener(onClick);
			} else {
				mPrintView.findViewById(R.id.printButton).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(getActivity() != null) {
			getActivity().unregisterReceiver(bluetoothStateReceiver);
		}

		// Recycling frees the bitmap's pixel memory, and clearing the field stops print() from
		// using a recycled bitmap.
		if (mPrintBitmap != null && !mPrintBitmap.isRecycled()) {
			mPrintBitmap.recycle();
			mPrintBitmap = null;
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a print still in progress before the fragment goes away.
		if(mPrintAsyncTask != null) {
			mPrintAsyncTask.cancel(true);
		}

		super.onDestroy();
	}

	public static BaseFragment newInstance(Bundle arguments) {
		FinishPrintFragment fragment = new FinishPrintFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
}
