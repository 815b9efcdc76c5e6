/*
 * Lists transactions in one of two modes chosen by the arguments. In active mode it shows the
 * transaction registrations stored in the local database, lets the user add one or open one for
 * editing, and the send button marks them all dirty there. Otherwise it asks the DAS service for
 * one warehouse's transactions a week at a time, with buttons to step back and forward. A
 * ViewSwitcher toggles between the list and a loading view: loadTransactions switches to loading,
 * and showTransactionList, called from the request callback, switches back once the request
 * completes or fails.
 */
package com.mivalin.nemofive.fragments;

import adapters.TransactionAdapter;
import adapters.TransactionRegistrationAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.DAS.Transaction;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import views.StickyListHeadersListView;

public class TransactionsFragment extends BaseFragment
{
	private static final String WAREHOUSEID = "WAREHOUSEID";
	private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";
	private static final String ACTIVETRANSACTIONS = "ACTIVETRANSACTIONS";
	private String mTransactionType;
	private boolean mActiveTransactions;
	private GetCallback mCallback;
	private Warehouse mSelectedWareHouse;
	/**
	 * Last request started, kept so onDestroy can cancel it; each week load replaces it.
	 */
	private AsyncTask mRequestAsyncTask;
	private ViewSwitcher mTaskSwitcher;
	private final List<Transaction> mTransactions = new ArrayList<>();
	private final List<TransactionRegistration> mTransactionRegistrations = new ArrayList<>();
	private TextView mTextHeader;
	/**
	 * Bounds of the shown week, both set in loadTransactions, with mStartDate always seven days
	 * before mEndDate.
	 */
	private Calendar mStartDate;
	private Calendar mEndDate;

	private final View.OnClickListener onClick = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{
			int id = v.getId();
			if (id == R.id.weeknext) 
			{
				nextWeek();
			}
			else if (id == R.id.weekbefore) 
			{
				previousWeek();
			}
			else if (id == R.id.add_transaction) 
			{
				if (getContext() != null)
				{
					if(getActivity() != null)
					{
						((MainActivity)getActivity()).showFragment(ArticleTabPager.newInstance(mTransactionType, mSelectedWareHouse.getId()));
					}
				}
			}
			else if (id == R.id.sendButton) 
			{

				if (getContext() != null)
				{
				Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.confirm), Translation.Translate(getContext(), R.string.confirm_transactions),
						Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok),
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								if (view.getId() == R.id.okButton) 
								{
									// Set as dirty
									if (sendTransactions())
									{
										// The fragment only goes back to the logistics menu when
										// there was something to send; with an empty list it
										// stays.
										if(getActivity() != null)
										{
											((MainActivity)getActivity()).backToFragment("LogisticsMenu");
										}
									}
								}
							}
						});
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// New Relic
		NewRelic.setInteractionName("TransactionsFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		FrameLayout fr = new FrameLayout(inflater.getContext());

		mTitle = Translation.Translate(inflater.getContext(), R.string.transactions);

		mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.transactionlist, fr, false);

		mTextHeader = mTaskSwitcher.findViewById(R.id.week);

		fr.addView(mTaskSwitcher);
		
		UUID warehouseId = null;
		if (getArguments() != null) 
		{
			warehouseId = (UUID) getArguments().getSerializable(WAREHOUSEID);
			mActiveTransactions = getArguments().getBoolean(ACTIVETRANSACTIONS, false);
			mTransactionType = getArguments().getString(TRANSACTIONTYPE);
		}

		// History mode loads only when the warehouse id resolves to a warehouse in the local
		// database; otherwise the list stays empty.
		if (warehouseId != null) 
		{
			mSelectedWareHouse = NemoApplication.dbHelper.getWarehouse(warehouseId);
		}
		
		if (mActiveTransactions)
		{
			mTransactionRegistrations.clear();
			// Registrations are read from the local database synchronously, so the list is shown
			// at once without a loading state.
			mTransactionRegistrations.addAll(NemoApplication.dbHelper.getTransactions());
			showTransactionList();
			if (mSelectedWareHouse != null)
			{
				mTitle = mSelectedWareHouse.toString() + " "
						+ Translation.Translate(inflater.getContext(), R.string.transactions);
			}
		}
		else if (mSelectedWareHouse != null) 
		{
			mTitle = mSelectedWareHouse.toString() + " "
					+ Translation.Translate(inflater.getContext(), R.string.transactions);
			// A null end date makes loadTransactions start from the current week.
			loadTransactions(null);
		}

		if (mActiveTransactions) 
		{
			mTaskSwitcher.findViewById(R.id.changedate).setVisibility(View.GONE);
			mTaskSwitcher.findViewById(R.id.add_transaction).setVisibility(View.VISIBLE);
			mTaskSwitcher.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
			mTaskSwitcher.findViewById(R.id.add_transaction).setOnClickListener(onClick);

			mTaskSwitcher.findViewById(R.id.sendButton).setOnClickListener(onClick);
			// Sending is possible only when there are registrations to send.
			mTaskSwitcher.findViewById(R.id.sendButton).setEnabled(
					!mTransactionRegistrations.isEmpty());

			((StickyListHeadersListView) mTaskSwitcher.findViewById(R.id.listview_transaction))
					.setOnItemClickListener(transactionSelected);

		} 
		else 
		{
			mTaskSwitcher.findViewById(R.id.changedate).setVisibility(View.VISIBLE);
			mTaskSwitcher.findViewById(R.id.add_transaction).setVisibility(View.GONE);
			mTaskSwitcher.findViewById(R.id.bottombar).setVisibility(View.GONE);

			mTaskSwitcher.findViewById(R.id.weeknext).setOnClickListener(onClick);
			mTaskSwitcher.findViewById(R.id.weekbefore).setOnClickListener(onClick);
		}
		return fr;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		mTextHeader = null;
		// With the switcher nulled, a late request callback's showTransactionList returns early
		// instead of touching a dead view.
		mTaskSwitcher = null;
	}

	@Override
	public void onDestroy() 
	{
		mCallback = null;

		if (mRequestAsyncTask != null) 
		{
			// Cancels the last DAS request started by loadTransactions.
			mRequestAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	private void nextWeek() 
	{
		Calendar myDate = Calendar.getInstance();
		// Steps a week from the current end, so mEndDate must already have been set by an earlier
		// loadTransactions; the shifted date becomes the new end and the start follows seven days
		// before it.
		myDate.setTime(mEndDate.getTime());
		myDate.add(Calendar.DAY_OF_MONTH, 7);
		loadTransactions(myDate);
	}

	private void previousWeek() 
	{
		Calendar myDate = Calendar.getInstance();
		myDate.setTime(mEndDate.getTime());
		myDate.add(Calendar.DAY_OF_MONTH, -7);
		loadTransactions(myDate);
	}

	private void loadTransactions(Calendar endDate) 
	{

		// Old results are dropped first because the callback only appends.
		mTransactions.clear();

		// Needs mTaskSwitcher to exist, which is why onCreateView calls this only after inflating
		// it.
		setLoading(true);

		if (mStartDate == null)
		{
			mStartDate = Calendar.getInstance();
		}

		if (endDate == null) 
		{
			mEndDate = Calendar.getInstance();

			midnight(mEndDate);

			// With Monday as the first day, a Sunday counts as the end of its week, so setting
			// DAY_OF_WEEK to Monday moves back to this week's Monday; adding seven gives next
			// Monday at midnight. On a Wednesday the end is the following Monday and the start is
			// this Monday, so the window is the current week.
			mEndDate.setFirstDayOfWeek(Calendar.MONDAY);
			mEndDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			mEndDate.add(Calendar.DAY_OF_MONTH, 7);

		} 
		else 
		{
			mEndDate = endDate;
		}

		// mStartDate is reused and reset from mEndDate on every load.
		mStartDate.setTime(mEndDate.getTime());
		mStartDate.add(Calendar.DAY_OF_MONTH, -7);

		// Matches transactions where the warehouse is either source or destination, with
		// timestamps strictly between start and end formatted in UTC, and any type except Order.
		String query = String.format(
				"{ transaction: {query: {\"$or\": [{\"warehousein.externalcode\": \"%s\"},{\"warehouseout.externalcode\": \"%s\"}], "
						+ "timestamp: { \"$gt\": \"%s\", \"$lt\": \"%s\"}, "
						+ "type: { \"$ne\": \"Order\" } }}}", 
						mSelectedWareHouse.getExternalcode(),
						mSelectedWareHouse.getExternalcode(),
						Constants.DATE_XML_UTC().format(mStartDate.getTime()),
						Constants.DATE_XML_UTC().format(mEndDate.getTime()));

		// One callback is built per fragment and reused by every week load; it appends into
		// mTransactions, which loadTransactions has just cleared.
		if (mCallback == null)
		{
			mCallback = new GetCallback() 
			{

				@Override
				public <T extends MAS.IMASObject> void onDataReceived(List<T> data) 
				{
					for (T obj : data) 
					{
						mTransactions.add((Transaction) obj);
					}
				}

				@Override
				public void onDataComplete(String lastModified) 
				{
					showTransactionList();
				}

				@Override
				public void onError(MASErrorType error) 
				{
					// Errors also end in showTransactionList, so the loading view is replaced and
					// whatever arrived is shown.
					showTransactionList();
				}
			};

		}

		mRequestAsyncTask = DasRequest.get(Transaction.class, null, null, mCallback, query);
	}

	private void showTransactionList() 
	{
		if (mTaskSwitcher == null)
		{
			// Returning here also skips setLoading, which would dereference the null switcher.
			return;
		}
		StickyListHeadersListView listV = mTaskSwitcher
				.findViewById(R.id.listview_transaction);

		if (getContext() != null)
		{
			if (!mActiveTransactions) 
			{
				Calendar myDate = Calendar.getInstance();
				myDate.setTime(mEndDate.getTime());
				myDate.add(Calendar.DAY_OF_MONTH, -1);

				// The header shows the week number of the window start, the Monday of the shown
				// week.
				mTextHeader.setText(Utils
						.join(" ", Translation.Translate(getContext(), R.string.week),
								mStartDate.get(Calendar.WEEK_OF_YEAR)));

				// Hides the forward arrow once the window ends after the current moment, so the
				// user cannot step past the current week; Calendar compares instants, so the UTC
				// zone does not change the result.
				if (mEndDate.compareTo(Calendar.getInstance(TimeZone.getTimeZone("UTC"))) > 0) 
				{
					mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
				} 
				else 
				{
					mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.VISIBLE);
				}

				// Each call sets a new adapter over the shared list rather than notifying an
				// existing one.
				listV.setAdapter(new TransactionAdapter(getContext(), mTransactions));
			} 
			else 
			{
				listV.setAdapter(new TransactionRegistrationAdapter(getContext(),
						mTransactionRegistrations));
			}
		}
		setLoading(false);
	}

	private void midnight(Calendar day) 
	{

		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
	}

	private void setLoading(boolean loading) 
	{
		if (loading) 
		{
			// Child 1 is the loading view and child 0 the list; the index checks stop repeated
			// calls from flipping past either one.
			if (mTaskSwitcher.getDisplayedChild() == 0) 
			{
				mTaskSwitcher.showNext();
			}
		} 
		else 
		{
			if (mTaskSwitcher.getDisplayedChild() == 1) 
			{
				mTaskSwitcher.showPrevious();
			}
		}
	}

	private final AdapterView.OnItemClickListener transactionSelected = new AdapterView.OnItemClickListener() 
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
		{
			view.setSelected(true);

			// This listener is attached only in active mode, where the adapter holds
			// TransactionRegistrations, so the cast matches.
			TransactionRegistration trValue = (TransactionRegistration) adapterView
					.getItemAtPosition(position);

			if(getActivity() != null)
			{
				((MainActivity)getActivity()).showFragment(LogisticsEditFragment.newInstance(trValue.getId()));
			}
		}
	};

	private boolean sendTransactions() 
	{
		boolean flag = false;

		// Returns true whenever the list has entries, even if some are null and skipped.
		if (!mTransactionRegistrations.isEmpty()) 
		{
			flag = true;

			for (TransactionRegistration tr : mTransactionRegistrations) 
			{
				if (tr != null) 
				{
					tr.setDirty(true);
					NemoApplication.dbHelper.replaceObject(tr);
				}
			}
		}
		return flag;
	}
	
	public static BaseFragment newInstance(final UUID id) 
	{
		// Opens history mode with no transaction type.
		return newInstance(id, null, false);
	}

	public static BaseFragment newInstance(final UUID id, String type, boolean activeTransactions) 
	{
		TransactionsFragment frag = new TransactionsFragment();
		Bundle bArgs = new Bundle();
		bArgs.putSerializable(WAREHOUSEID, id);
		bArgs.putString(TRANSACTIONTYPE, type);
		bArgs.putBoolean(ACTIVETRANSACTIONS, activeTransactions);
		frag.setArguments(bArgs);
		return frag;
	}
}
