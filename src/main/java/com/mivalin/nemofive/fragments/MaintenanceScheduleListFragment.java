/*
 * Shows one week's maintenance schedule as a list, lets the user step between weeks, and saves
 * edited visiting hours. A load runs in a fixed chain: loadHistory prepares the local per-week
 * cache and the request URL, reportRequest fetches the customers for that week, and its callback
 * merges them into MDSCustomerTemp rows. It then fills the shared static
 * CustomerMaintenanceSchedule list from the database. When that completes, GetLastCleaningDate
 * asks for cleaning history, writes the dates back to the same rows, and showHistoryTaskList
 * finally sorts the list and binds it to the adapter. currentWeek, currentYear and firstperiod are
 * read by nearly every step, so they must stay in step with each other.
 */
package com.mivalin.nemofive.fragments;

import adapters.MaintenanceScheduleStickylistAdapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.CustomerMaintenanceSchedule;
import businessobjects.DAS.CustomerHistory;
import businessobjects.DAS.CustomerLastCleaningDate;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.MDSCustomerTemp;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import views.StickyListHeadersListView;

import workers.SyncWorker;

public class MaintenanceScheduleListFragment extends FinishFragmentBase  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("MaintenanceScheduleListFragment");
	}

	StickyListHeadersListView taskListView;
	MaintenanceScheduleStickylistAdapter dataAdapter;
	int oldCurrentWeek;
	int oldFirstperiod = 1;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a task id is set, the task is loaded from the local database before the view is
        // built.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        mTitle = Translation.Translate(inflater.getContext(), R.string.maintenanceschedule);

        View view = inflater.inflate(R.layout.maintenaceschedulelist, container, false);
        mProgressText = view.findViewById(R.id.progressText);

        // Clicks on list rows go to CustomerSelected, which opens the plan screen for that row's
        // customer.
        createList(view, CustomerSelected);
        return view;
    }

    protected void createList(View view, AdapterView.OnItemClickListener selectionListener) {

        mLoadSwitcher = view.findViewById(R.id.viewswitcher_maintenanceschedule);

        mDateChangeView = view.findViewById(R.id.changedate);

        mDateChangeView.findViewById(R.id.weeknext).setOnClickListener(onClick);
        mDateChangeView.findViewById(R.id.weekbefore).setOnClickListener(onClick);

        // firstperiod is the week offset sent to the server, and 1 is the lowest offset allowed,
        // so going back is disabled there.
        mDateChangeView.findViewById(R.id.weekbefore).setEnabled(firstperiod != 1);

        // bNeedToSave belongs to the fragment instance, so a view rebuilt after unsaved edits
        // shows the save buttons again.
        updateSaveButton();

        mDateChangeView.findViewById(R.id.saveButtonWeekBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveOpeningstijden();
            }
        });

        // The schedule list is static and outlives the view, so a list that is already filled is
        // shown again without a new server request.
        if (CustomerMaintenanceSchedule.isEmpty()) {
			loadHistory(null);
		} else {
			showHistoryTaskList();
		}
    }



    /**
     * firstperiod, numperiods and periodunit become the xsl parameters of the report URL, so each
     * request covers one week at the given offset.
     */
    int firstperiod = 1;
    int numperiods = 1;
    String periodunit = "weeks";
	/**
	 * bCheckObserver blocks the data-set observer from reacting to the notifyDataSetChanged call
	 * it makes itself.
	 */
	boolean bCheckObserver = true;

	/**
	 * nMaxWeeks is the highest offset that nextWeek allows firstperiod to reach.
	 */
	int nMaxWeeks = Utils.getMaxWeeksOfCurrentYear();
	/**
	 * "ww" gives the week of the year under the default locale's calendar rules, and it seeds
	 * currentWeek.
	 */
	SimpleDateFormat sdfWeek = new SimpleDateFormat("ww", Locale.getDefault());
	int currentWeek = 0;
	boolean bNeedToSave = false;
	protected GetCallback mCallback;
	/**
	 * startSyncTime is taken when a request is sent and becomes lastsync once data arrives.
	 */
	String startSyncTime = "";


	private void nextWeek() {
		// While the sync status view is on screen a load is still running, so week changes are
		// ignored until it finishes.
		if (mLoadSwitcher.getCurrentView().getId() != R.id.sync_status) {
			if (firstperiod < nMaxWeeks) {
				// The old values are kept so reportRequest's onError can put both counters back if
				// the new week fails to load.
				oldFirstperiod = firstperiod;
				firstperiod++;
				oldCurrentWeek = currentWeek;
				// currentWeek and firstperiod move together, so the week label keeps matching the
				// offset being requested.
				currentWeek++;

				LogInstrumentation.i("jjo nextWeek", "currentWeek: " + currentWeek + ", firstperiod: " + firstperiod);
				mDateChangeView.findViewById(R.id.weekbefore).setEnabled(true);
				loadHistory(null);
			}
		} else {
			LogInstrumentation.i("jjo", "nextWeek: Not ready yet.");
		}
	}

	private void previousWeek() {
		if (mLoadSwitcher.getCurrentView().getId() != R.id.sync_status) {
			if (firstperiod > 1) {
				oldFirstperiod = firstperiod;
				firstperiod--;
				oldCurrentWeek = currentWeek;
				currentWeek--;

				LogInstrumentation.i("jjo previousWeek", "currentWeek: " + currentWeek + ", firstperiod: " + firstperiod);

				// This turns the back button off again when the first allowed offset is reached,
				// the same rule createList applies.
				if (firstperiod == 1) {
					mDateChangeView.findViewById(R.id.weekbefore).setEnabled(false);
				}

				loadHistory(null);
			}
		} else {
			LogInstrumentation.i("jjo", "previousWeek: Not ready yet.");
		}
	}

    private void updateWeekHeader() {
	    LogInstrumentation.i("jjo MSLF", "updateWeekHeader, currentWeek: " + currentWeek);
        TextView week = mDateChangeView.findViewById(R.id.week);
        week.setText(Utils.join(" ", Translation.Translate(mLoadSwitcher.getContext(), R.string.week), currentWeek));
    }

	private LinearLayout mDateChangeView;
	protected ViewSwitcher mLoadSwitcher;


	private void updateSaveButton() {
		mDateChangeView.findViewById(R.id.saveButtonWeekBar).setVisibility(bNeedToSave ? View.VISIBLE : View.GONE);

		mDateChangeView.findViewById(R.id.presaveButton).setVisibility(bNeedToSave ? View.VISIBLE : View.GONE);
	}


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Callbacks that arrive after the view is gone find mLoadSwitcher null, and
        // showHistoryTaskList and setReportAdapter then do nothing.
        mLoadSwitcher = null;
    }

    @Override
    public void onDestroy() {
        // Both requests are cancelled and their callbacks dropped, so the next request builds a
        // new callback.
        cancelRequest();

        super.onDestroy();
    }

    private void cancelRequest() {
        mCallback = null;
        mCallbackLastCleaningDate = null;

        if (mRequestAsyncTaskLCD != null) {
            mRequestAsyncTaskLCD.cancel(true);
        }

        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }
    }

    protected AsyncTask mRequestAsyncTask;

	int currentYear = 0;
	/**
	 * Each instr pattern matches the week only with its brackets or commas around it, so a
	 * bracketed list such as "[4,5,6]" matches week 5 through ",5,". "[15]" does not match week 5,
	 * because it contains neither "[5" nor ",5".
	 */
	final String weekNumberFromDb = "(instr(weeknumber, ?) OR instr(weeknumber, ?) OR instr(weeknumber, ?) OR instr(weeknumber, ?))";

    /**
     * The weekNr argument is not read. The week always comes from currentWeek and firstperiod.
     */
    private void loadHistory(final Calendar weekNr) {
 	    ArrayList<String> extraParameters = new ArrayList<String>();
	    String extendurl = null;
	    // The current user must have a matching MDSResource row, and only the first match supplies
	    // the resource id in the URL.
	    MDSResource resource = NemoApplication.dbHelper.getAllObjects(MDSResource.class, "lower(loginname) = ?", new String[]{Utils.username}).get(0);

	    // Zero means no week has been chosen yet. The first week is today moved forward by
	    // firstperiod weeks, so from week 10 with firstperiod 1 it becomes week 11.
	    if (currentWeek == 0) {
		    Calendar c = Calendar.getInstance();
		    c.add(Calendar.WEEK_OF_YEAR, firstperiod);

		    currentWeek = Integer.parseInt(sdfWeek.format(c.getTime()));
		    currentYear = c.get(Calendar.YEAR);
		    LogInstrumentation.i("jjo", "START currentWeek: " + currentWeek);
	    }

	    int weekRowCount = NemoApplication.dbHelper.countRecords(MDSCustomerTemp.class, weekNumberFromDb, getQueryWeekArray(""));
	    // Cached rows for the week are deleted only when none of them is dirty, so the server data
	    // replaces them. If even one row has unsaved local edits, every row for that week is kept.
	    if (weekRowCount > 0) {
		    int dirtyRowCount = NemoApplication.dbHelper.countRecords(MDSCustomerTemp.class, weekNumberFromDb + " AND _dirty = ?", getQueryWeekArray("1"));
		    LogInstrumentation.i("jjo", "Dirty records? #: " + dirtyRowCount + " for week: " + currentWeek);
		    if (dirtyRowCount == 0) {
			    // This deletes the same four week patterns as weekNumberFromDb, with the week
			    // number written into the SQL directly instead of bound.
			    String query = "Delete from " + MDSCustomerTemp.getTable() + " where _dirty = 0 AND (instr(weeknumber, '[" + currentWeek + "]') OR instr(weeknumber, '," + currentWeek + ",') OR instr(weeknumber, '[" + currentWeek + ",') OR instr(weeknumber, '," + currentWeek + "]') )";

			    long deletedRowCount = NemoApplication.dbHelper.execSQLAndReturnCount(query);
			    LogInstrumentation.i("jjo", "deleted non-dirty records: " + deletedRowCount + " for week: " + currentWeek);
		    }
	    }

	    // Each week has its own last-sync key, so a fetch for one week does not change another
	    // week's startdate.
	    CustomerMaintenanceSchedule.lastsync = NemoApplication.dbHelper.getLastSyncLMM("KlantenMetInstallatieSchemaNietUitstellenNeMO5" + currentWeek);
		if (CustomerMaintenanceSchedule.lastsync != null && !CustomerMaintenanceSchedule.lastsync.isEmpty()) {
			LogInstrumentation.i("jjo", "lastsync: " + CustomerMaintenanceSchedule.lastsync);
			int countMDSCustomerTemp = NemoApplication.dbHelper.countRecords(MDSCustomerTemp.class, weekNumberFromDb, getQueryWeekArray(""));
			// A sync time without any cached rows would fetch only changes and leave the list
			// empty, so it is cleared to force a full fetch.
			if (countMDSCustomerTemp == 0) {
				CustomerMaintenanceSchedule.lastsync = "";
			}
		}

	    // Locale.US keeps the numbers and the lowercased resource id in plain ASCII. The startdate
	    // parameter is added only when a lastsync value is present.
	    extendurl = String.format(Locale.US, "%s?xsl:firstperiod=%d&xsl:numperiods=%d&xsl:periodunit=%s&xsl:resource=%s%s",
	    		"KlantenMetInstallatieSchemaNietUitstellenNeMO5", firstperiod, numperiods, periodunit,
			    resource.externalresourceid.toLowerCase(Locale.US)
			    , CustomerMaintenanceSchedule.lastsync != null && !CustomerMaintenanceSchedule.lastsync.isEmpty() ? "&startdate=" + CustomerMaintenanceSchedule.lastsync : "");

	    LogInstrumentation.i("jjo", "urlExtend: " + extendurl);

        showSyncStep(1);
        setLoading(true);

		// No JSON body is passed here, so the report request is described by the URL alone.
		reportRequest(null, null, extendurl, extraParameters);
    }

	private void reportRequest(JSONObject params, String sqlfilter, String urlExtend, ArrayList<String> fields) {
		// The callback is built once and reused for later weeks. cancelRequest sets it back to
		// null so it is built again afterwards.
		if (mCallback == null) {
			mCallback = new GetCallback() {
				@Override
				public <T extends MAS.IMASObject> void onDataReceived(List<T> result) {
					showSyncStep(2);

					// The shared list is emptied before it is rebuilt from the database below.
					CustomerMaintenanceSchedule.clearList();

					if (result != null) {
						LogInstrumentation.i("jjo reportRequest", "Maintenanceschedule objects from server: " + result.size() + ", lastsync: " + CustomerMaintenanceSchedule.lastsync + ", currentWeek: " + currentWeek);
						SaveReportCustomers(result);
					} else {
						LogInstrumentation.i("jjo", "reportRequest Nothing from the server?");
					}
					// The list is read back from the database, not from the server result, so rows
					// kept locally and dirty rows for the week are shown as well.
					List<MDSCustomerTemp> objects = NemoApplication.dbHelper.fetchAllFromCollection(MDSCustomerTemp.class, weekNumberFromDb, getQueryWeekArray(""));
					LogInstrumentation.i("jjo reportRequest", "Maintenanceschedule objects from db: " + objects.size() + " from week: " + currentWeek);

					if (objects.isEmpty()) {
						LogInstrumentation.i("jjo", "objects from db is empty, currentWeek: " + currentWeek);
						// An empty week above 52 is treated as the turn of the year. With
						// currentWeek 53 and no rows, the query is run again for week 1 of the
						// next year.
						if (currentWeek > 52) {
							LogInstrumentation.i("jjo", "objects from db is empty, currentWeek > 52, try to get week 1?");
							currentWeek = 1;
							currentYear++;
							objects = NemoApplication.dbHelper.fetchAllFromCollection(MDSCustomerTemp.class, weekNumberFromDb, getQueryWeekArray(""));
							LogInstrumentation.i("jjo reportRequest", "Maintenanceschedule objects from db: " + objects.size() + " from week: " + currentWeek);
						}
					}

					LogInstrumentation.i("jjo reportRequest", "lastsync update!");
					// lastsync becomes the time the request was sent, not the time the reply
					// arrived.
					CustomerMaintenanceSchedule.lastsync = startSyncTime;

					LogInstrumentation.i("jjo reportRequest", "adding to the list, objects: " + objects.size());
					AddToList(objects);
				}

				@Override
				public void onDataComplete(final String lastModified) {
					showSyncStep(3);
					// Cleaning dates are fetched only after the schedule data is complete, because
					// that request is built from the filled customer list.
					GetLastCleaningDate();
				}

				@Override
				public void onError(MASErrorType errorType) {
					LogInstrumentation.i("jjo", "reportRequest, onError: " + errorType);
					// Restores currentWeek and firstperiod to the week shown before.
					currentWeek = oldCurrentWeek;
					// The previous week is shown again, but without a new request, from whatever
					// the shared list holds.
					firstperiod = oldFirstperiod;
					showHistoryTaskList();
				}
			};
		}

		// The time is taken before the request starts, because the callback copies it into
		// lastsync.
		startSyncTime = Constants.DATE_XML_UTC().format(Time.now());

		String body = null;
		if (params != null) {
			if (!(params instanceof JSONObject)) {
				body = params.toString();
			} else {
				body = JSONObjectInstrumentation.toString(params);
			}
		}

		// The AsyncTask is kept so onDestroy can cancel it.
		mRequestAsyncTask = DasRequest.getReportObjects(MDSCustomer.class, urlExtend, fields,
				body, mCallback);
	}

	/**
	 * Cleaning dates are stored as text in day-month-year form.
	 */
	SimpleDateFormat sdfLastCleaningDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
	protected AsyncTask mRequestAsyncTaskLCD;
	protected GetCallback mCallbackLastCleaningDate;

	private void GetLastCleaningDate() {
		LogInstrumentation.i("jjo", "GetLastCleaningDate, CustomerMaintenanceSchedule.isEmpty(): " + CustomerMaintenanceSchedule.isEmpty());

		if (!CustomerMaintenanceSchedule.isEmpty()) {
			ArrayList<String> fields = new ArrayList<String>();
			String filter = "";
			String formFilter = "";
			// The query is an $and of two $or groups: one matching any listed customer's external
			// code, the other matching either form name. With customers A and B, the first group
			// reads
			// {"$or":[{"details.customer.details.externalcode":"A"},{"details.customer.details.externalcode":"B"}]}.
			String query = "{\"task\":{\"query\":{\"$and\":[{\"$or\":[";
			// set once the first customer filter has been added, so later ones get a separating comma
			boolean first = false;
			for (MASCustomer masc : CustomerMaintenanceSchedule.getList()) {
				if (first) filter = Utils.join("", filter, ",");
				if (!first) first = true;
				filter = Utils.join("", filter, "{\"details.customer.details.externalcode\":", "\"" + masc.externalcode + "\"}");
			}

			filter = Utils.join("", filter, "]},{\"$or\":[");
			// The closing brackets and braces close the second $or, the $and array, the query
			// object, the task object and the outer object, in that order.
			formFilter = "{\"registrations.forms.name\": \"Extra installaties\"},{\"registrations.forms.name\": \"Reinigingen\"}]}]}}}";
			query = Utils.join("", query, filter, formFilter);

			// The flag is reset on every call, so onDataComplete reloads the list only if this
			// particular reply held dates.
			bNewLastCleaningDate = false;
			if (mCallbackLastCleaningDate == null) {
				mCallbackLastCleaningDate = new GetCallback() {
					@Override
					public <T extends MAS.IMASObject> void onDataReceived(List<T> result) {
						showSyncStep(4);

						if (!result.isEmpty()) {
							bNewLastCleaningDate = true;
							int max = result.size();
							for (int i = 0; i < max; i++) {
								LogInstrumentation.i("jjo", "klant MET lastcleaningdate: " + ((CustomerLastCleaningDate) result.get(i)).customer);

								// Dates are matched to cached rows by external code, and customers
								// with no cached row are skipped.
								MDSCustomerTemp mdsCustomerTemp = NemoApplication.dbHelper.getMDSCustomerTempByExternalCode(((CustomerLastCleaningDate) result.get(i)).customer);
								if (mdsCustomerTemp != null) {
									LogInstrumentation.i("jjo", "klant MET lastcleaningdate: " + mdsCustomerTemp.name);
									if (((CustomerLastCleaningDate) result.get(i)).timestamp != null) {
										mdsCustomerTemp.lastCleaningDate = sdfLastCleaningDate.format(((CustomerLastCleaningDate) result.get(i)).timestamp);
										// Only the cached row is updated, so the shared list shows
										// the new dates after onDataComplete reloads it.
										NemoApplication.dbHelper.replaceObject(mdsCustomerTemp);
									} else {
										LogInstrumentation.w("jjo", "no lastcleaningdate timestamp?");
									}
								}
							}
						} else {
							LogInstrumentation.i("jjo", "No lastCleaningDate customer found.");
						}
					}

					@Override
					public void onDataComplete(String lastModified) {
						if (getActivity() != null) {
							if (bNewLastCleaningDate) {
								// The list is rebuilt from the database so that it picks up the
								// dates just written.
								CustomerMaintenanceSchedule.clearList();
								List<MDSCustomerTemp> objects = NemoApplication.dbHelper.fetchAllFromCollection(MDSCustomerTemp.class, weekNumberFromDb, getQueryWeekArray(""));
								AddToList(objects);
							}
							showHistoryTaskList();
						}
					}

					@Override
					public void onError(MASErrorType errorType) {
						// A failed cleaning-date request still shows the schedule, with a toast,
						// as long as the activity is alive.
						if (getActivity() != null && !getActivity().isFinishing()) {
							Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
							showHistoryTaskList();
						}
					}
				};
			}
			mRequestAsyncTaskLCD = DasRequest.getReportObjects(CustomerHistory.class, "taskhistory", fields,
					query, mCallbackLastCleaningDate);
		} else {
			// With no customers there is nothing to look up, and the empty list is shown directly.
			showHistoryTaskList();
		}
	}

	private <T extends MAS.IMASObject> void SaveReportCustomers(List<T> result) {
		// The report was requested for MDSCustomer, and each element is used as one.
		for (MDSCustomer customer : (List<MDSCustomer>) (List) result) {
			MDSCustomer mdsCustomer = NemoApplication.dbHelper.getMDSCustomerByExternalCode(customer.externalcode);
			if (mdsCustomer != null) {
				MDSCustomerTemp mdsCustomerTemp = NemoApplication.dbHelper.getMDSCustomerTempByExternalCode(customer.externalcode);
				// Schedules from an existing cached row are merged in before the server's, so both
				// sets reach the new row.
				if (mdsCustomerTemp != null) {
					mdsCustomer.getInstallationsSchedulesFrom(mdsCustomerTemp);
				}

				mdsCustomer.getInstallationsSchedulesFrom(customer);
				mdsCustomer.getVisitingHoursOpeningTimesFromReport(customer);
				mdsCustomer.lastCleaningDate = customer.lastCleaningDate;
				mdsCustomer.getSortNumberFromVisitingHours(currentWeek, currentYear);
				// The row is tagged with currentWeek and marked clean, since it mirrors server
				// data.
				MDSCustomerTemp mdsCustomerToSave = new MDSCustomerTemp(mdsCustomer, currentWeek);
				mdsCustomerToSave._dirty = false;
				NemoApplication.dbHelper.replaceObject(mdsCustomerToSave);
			} else {
				// Server customers with no local MDSCustomer are left out of the cache.
				LogInstrumentation.i("jjo", "SaveReportCustomers, Maintenanceschedule. No customer with " + customer.externalcode);
			}
		}

	}

	private <T extends MAS.IMASObject> void AddToList(List<T> result) {
		// Each database row is matched to the full local customer, and the merged result goes into
		// the shared list as a MASCustomer.
		for (MDSCustomer customer : (List<MDSCustomer>) (List) result) {
			MDSCustomer mdsCustomer = NemoApplication.dbHelper.getMDSCustomerByExternalCode(customer.externalcode);
			if (mdsCustomer != null) {
				mdsCustomer.getInstallationsSchedulesFrom(customer);
				mdsCustomer.getVisitingHoursOpeningTimesFromReport(customer);
				mdsCustomer.lastCleaningDate = customer.lastCleaningDate;
				// The sort number depends on the week and year, so the list order is specific to
				// the week shown.
				mdsCustomer.getSortNumberFromVisitingHours(currentWeek, currentYear);
				CustomerMaintenanceSchedule.add(new MASCustomer(mdsCustomer));
			} else {
				LogInstrumentation.i("jjo reportRequest", "No customer with " + customer.externalcode);
			}
		}
	}


	/**
	 * Does nothing once the fragment has no context or view. The list is sorted for currentWeek before the
	 * adapter takes it.
	 */
	private void showHistoryTaskList() {
        if (getContext() != null && mLoadSwitcher != null) {
			CustomerMaintenanceSchedule.sort(currentWeek);
            setReportAdapter();
			updateWeekHeader();
			setLoading(false);
        }
    }

	/**
	 * Steps 1 to 4 are get schedule, process schedule, get cleaning dates and process cleaning
	 * dates, and any other value clears the text.
	 */
	private void showSyncStep(final int step) {
		final String finalStepMsg;
		switch (step) {
			case 1:
				finalStepMsg = Translation.Translate(getContext(), R.string.maintenancescheduleget);
				break;
			case 2:
				finalStepMsg = Translation.Translate(getContext(), R.string.maintenancescheduleprocess);
				break;
			case 3:
				finalStepMsg = Translation.Translate(getContext(), R.string.lastcleaningdateget);
				break;
			case 4:
				finalStepMsg = Translation.Translate(getContext(), R.string.lastcleaningdateprocess);
				break;
			default:
				finalStepMsg = "";
				break;
		}

		// The text is always set on the UI thread, whatever thread the caller is on. This needs
		// the fragment to still be attached to an activity.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressText.setText(finalStepMsg);
			}
		});
	}

	private TextView mProgressText;

    /**
     * Child 0 is the list and the sync_status view is the other child. The checks stop two
     * switches in a row from landing on the wrong child.
     */
    public void setLoading(boolean active) {
		if (active) {
			if (mLoadSwitcher.getDisplayedChild() == 0) {
				mLoadSwitcher.showNext();
			}
		} else {
			if (mLoadSwitcher.getCurrentView().getId() == R.id.sync_status) {
				mLoadSwitcher.showPrevious();
			}
		}
    }

	private void setReportAdapter() {
		taskListView = mLoadSwitcher != null ? mLoadSwitcher.findViewById(R.id.listview_maintenanceschedule) : null;
		if (taskListView != null) {
			if (getContext() != null) {
				// The adapter gets the shared list itself and currentWeek and currentYear, so it
				// shows whatever the list holds for that week.
				dataAdapter = new MaintenanceScheduleStickylistAdapter(getContext(), CustomerMaintenanceSchedule.getList(), currentWeek, currentYear);
				taskListView.setAdapter(dataAdapter);
				taskListView.setOnItemClickListener(CustomerSelected);
				// Registering the observer here is what turns adapter changes into the unsaved
				// state.
				dataAdapter.registerDataSetObserver(observer);
			}
		}
	}

    public static BaseFragment newInstance() {
		MaintenanceScheduleListFragment fragment = new MaintenanceScheduleListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final int id = v.getId();
			// With unsaved changes, a week change waits for confirmation. OK saves and then moves,
			// and Cancel stays on the current week and keeps the edits.
			if ((id == R.id.weeknext || id == R.id.weekbefore) && bNeedToSave) {
				Dialogs.Confirm(getContext()
						, Translation.Translate(getContext(), R.string.warning)
						, Translation.Translate(getContext(), R.string.confirm_save)
						, Translation.Translate(getContext(), R.string.cancel)
						, Translation.Translate(getContext(), R.string.ok)
						, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (view.getId() == R.id.cancelButton) {
									LogInstrumentation.i("cancelorok->cancel", "");
								} else if (view.getId() == R.id.okButton) {
									LogInstrumentation.i("cancelorok->ok", "");
									SaveOpeningstijden();
									if (id == R.id.weeknext) {
										nextWeek();
									} else {
										previousWeek();
									}
								}
							}
						});
			} else {
				if (id == R.id.weeknext) {
					nextWeek();
				} else if (id == R.id.weekbefore) {
					previousWeek();
				}
			}
		}


	};

	boolean bNewLastCleaningDate = false;

	void SaveOpeningstijden() {
		LogInstrumentation.i("jjo", "SaveOpeningstijden, count MASCustomers: " + CustomerMaintenanceSchedule.getCount() + ", currentWeek: " + currentWeek);

		for (MASCustomer masCustomer : CustomerMaintenanceSchedule.getList()) {
			// Only customers with a positive sort number whose opening times were edited are
			// written.
			if (masCustomer.sortNumber > 0) {
				if (masCustomer._dirtyopeningtimes) {
					// The visiting hours are rebuilt from the sort number relative to the
					// customer's plan date in the current week.
					masCustomer.updateVisitingHoursBySortNumber(masCustomer.getFirstOrSameWeekInstallationSchedulePlanDate(currentWeek));
					masCustomer.setDirty(true);
					NemoApplication.dbHelper.replaceObject(masCustomer);
					MDSCustomer mdsCustomer = NemoApplication.dbHelper.getMDSCustomerByExternalCode(masCustomer.externalcode);
					mdsCustomer.visitinghours = masCustomer.visitinghours;
					mdsCustomer.installations = masCustomer.installations;
					// The edited visiting hours and installations are copied into the stored
					// MDSCustomer too, so both records agree.
					NemoApplication.dbHelper.replaceObject(mdsCustomer);

					MDSCustomerTemp mdsCustomerTemp = NemoApplication.dbHelper.getMDSCustomerTempByExternalCode(masCustomer.externalcode);
					if (mdsCustomerTemp != null) {
						masCustomer.getInstallationsSchedulesFrom(mdsCustomerTemp);
					}

					MDSCustomerTemp mdsCustomerToSave = new MDSCustomerTemp(masCustomer, currentWeek);
					LogInstrumentation.i("jjo", "SaveOpeningstijden, mdsCustomerTemp.weeknumber: " + mdsCustomerToSave.getWeeknumbers() + ", name: " + mdsCustomerToSave.getName() + ", externalcode: " + mdsCustomerToSave.externalcode);
					// Rows marked dirty keep loadHistory from deleting this week's cache before
					// the changes are synced.
					mdsCustomerToSave._dirty = true;
					NemoApplication.dbHelper.replaceObject(mdsCustomerToSave);
				}
			}
		}
		bNeedToSave = false;
		updateSaveButton();
		// A manual sync is started even if no customer qualified. It needs the fragment to still
		// have a context.
		SyncWorker.startWorkerManual(getContext().getApplicationContext()); // start a manual sync to upload the changes
	}

	/**
	 * The first four entries fill the instr patterns of weekNumberFromDb. A non-empty flag is
	 * added as a fifth entry for an appended "_dirty = ?".
	 */
	private String[] getQueryWeekArray(String isdirty) {
		String[] sQuery = null;
		if (isdirty == null || isdirty.isEmpty())
			sQuery = new String[]{"[" + currentWeek + "]", "," + currentWeek + ",", "[" + currentWeek + ",", "," + currentWeek + "]"};
		else
			sQuery = new String[]{"[" + currentWeek + "]", "," + currentWeek + ",", "[" + currentWeek + ",", "," + currentWeek + "]", isdirty};


		return sQuery;
	}

    private final AdapterView.OnItemClickListener CustomerSelected = (parent, listItem, position, id) -> {
        listItem.setSelected(true);
        if (getActivity() != null) {
            // The position indexes the shared list, which is the same list the adapter shows.
            MASCustomer masCustomer = CustomerMaintenanceSchedule.getAt(position);
			// The plan screen is opened only for customers that have a plan date in the current
			// week or later. Otherwise the row is deselected again.
			if (masCustomer.getFirstOrSameWeekInstallationSchedulePlanDate(currentWeek) != null) {
            	((MainActivity) MaintenanceScheduleListFragment.this.getActivity()).showFragment(MaintenanceSchedulePlanFragment.newInstance(position, masCustomer, currentWeek));
			} else {
				Toast.makeText(getContext(), "No Plandate ('gepland') available?", Toast.LENGTH_SHORT).show();
				listItem.setSelected(false);
			}
        }
    };

	DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			if (bCheckObserver) {
				if (!bNeedToSave) {
					bNeedToSave = true;
					updateSaveButton();
				}
				setLoading(true);
				CustomerMaintenanceSchedule.sort(currentWeek);
				if (dataAdapter != null) {
					// notifyDataSetChanged calls onChanged again, and the flag makes that second
					// call do nothing, so the cycle runs only once.
					bCheckObserver = false;
					dataAdapter.notifyDataSetChanged();
				}
				setLoading(false);
				bCheckObserver = true;
			}
		}
	};

	/**
	 * Returns true only when the activity is present and nothing is unsaved. With unsaved changes
	 * it returns false, and the dialog's buttons run the back dispatch themselves, with OK saving
	 * first and Cancel dropping the edits.
	 */
	public boolean onBackPressed() {
		MainActivity mainActivity = (MainActivity) getActivity();
		boolean result = false;
		if (mainActivity != null) {
			if (bNeedToSave) {
				Dialogs.Confirm(getContext()
						, Translation.Translate(getContext(), R.string.warning)
						, Translation.Translate(getContext(), R.string.confirm_save)
						, Translation.Translate(getContext(), R.string.cancel)
						, Translation.Translate(getContext(), R.string.ok)
						, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view.getId() == R.id.cancelButton) {
							LogInstrumentation.i("cancelorok->cancel", "");
							mainActivity.getOnBackPressedDispatcher().onBackPressed();
						} else if (view.getId() == R.id.okButton) {
							LogInstrumentation.i("cancelorok->ok", "");
							SaveOpeningstijden();
							mainActivity.getOnBackPressedDispatcher().onBackPressed();
						}
					}
				});
			} else {
				result = true;
			}
		}

		return result;
	}

}
