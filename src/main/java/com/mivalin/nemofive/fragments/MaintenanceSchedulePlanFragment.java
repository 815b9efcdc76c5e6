/*
 * Lets the user move a customer's planned cleaning ("Reiniging") installations to another week,
 * year and weekday. onCreateView reads the customer, current week and list position from the
 * arguments, and builds the Monday to Friday day list and today's week and year. createView then
 * inflates the layout, wires the controls and calls fillForm, which seeds week, year and day from
 * the first plan date and attaches the installation list. Changes to week, year or day are pushed
 * into the installations and re-checked by UpdateSaveButton. Saving writes the schedule to both
 * the MAS customer and its MDS record and starts a manual sync. Back asks whether to save, or puts
 * the previous week and year back.
 */
package com.mivalin.nemofive.fragments;

import adapters.MaintenanceInstallationAdapter;
import adapters.MaintenanceScheduleAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.Constants;
import businessobjects.CustomerMaintenanceSchedule;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.MDSCustomerTemp;
import businessobjects.MDS.Translation;
import businessobjects.Utils;
import businessobjects.WeekDays;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import views.EditLabeledText;
import views.EditNumber;
import views.MultiSpinner;

import workers.SyncWorker;

public class MaintenanceSchedulePlanFragment extends BaseEditFragment
{
	private FrameLayout mFrameLayout;
	private EditNumber mWeek;
	private MultiSpinner mDay;
	private EditNumber mYear;
	private EditLabeledText mCustomerName;
	private MASCustomer mCustomer_MAS;
	private MaintenanceScheduleAdapter mMaintenanceScheduleAdapter;
	ListView maintenanceListView;
	/**
	 * Filled in createView with the customer's installations of task type code "Reiniging"; both
	 * the list adapter and the save loop work on these objects.
	 */
	List<Installation> reinigingInstallation = new ArrayList<>();
	/**
	 * weekNo and year hold the last applied values and are updated by the field listeners;
	 * previousWeekNo and previousYear keep the values fillForm loaded, so a cancelled back press
	 * can restore them.
	 */
	BigDecimal weekNo, year, previousYear, previousWeekNo;
	/**
	 * nDay stays 0 when there is no plan date, so any selected weekday then counts as a change.
	 */
	int nDay, nMaxWeeks;
	String[] weekdays;
	ArrayAdapter<WeekDays.WeekDay> weekDaysAdapter;
	MaintenanceInstallationAdapter dataAdapter;
	/**
	 * Recomputed on every UpdateSaveButton call and read by saveMaintenanceSchedule to decide
	 * whether installations must be rewritten.
	 */
	boolean bInstallationWeekOrYearChanged = false;
	int thisWeek = 0, thisYear = 0;
	int mCurrentWeek = -1;
	Date olddate = null;
	Date schedule_plandate;
	List<WeekDays.WeekDay> wd = null;
	int customerMaintenanceSchedulePosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("MaintenanceScheduleFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(), R.string.maintenanceschedule);
		mFrameLayout = new FrameLayout(inflater.getContext());
		if (getArguments() != null) {
			mCustomer_MAS = (MASCustomer) getArguments().getSerializable(CUSTOMER);
			mCurrentWeek = getArguments().getInt(CURRENTWEEK);
			olddate = mCustomer_MAS.getFirstOrSameWeekInstallationSchedulePlanDate(mCurrentWeek);
			// A missing position gives -1, which makes a cancelled back press skip the restore of
			// the previous week and year.
			customerMaintenanceSchedulePosition = getArguments().getInt(POSITION, -1);
		}
		weekdays = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
		// getWeekdays returns eight entries with an empty index 0 and Sunday at 1 through Saturday
		// at 7, so indices 2 to 6 give Monday to Friday.
		weekdays = Arrays.copyOfRange(weekdays, 2, weekdays.length - 1); //Keep Monday to Friday

		// Calendar day numbers, so a WeekDay.number compares directly with a Calendar day-of-week value.
		int[] dayNumbers = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY};
		wd = new WeekDays(weekdays, dayNumbers).toList();
		//Max weken in het huidig jaar
        nMaxWeeks = Utils.getMaxWeeksOfCurrentYear();
		//Current year and week
		Calendar cal = Calendar.getInstance();
		thisYear = cal.get(Calendar.YEAR);
		// WEEK_OF_YEAR follows the default locale's week rules, so today's week number can differ
		// between locales near the turn of the year.
		thisWeek = cal.get(Calendar.WEEK_OF_YEAR);

      createView(inflater);
	  return mFrameLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mFrameLayout = null;
	}

	private void createView(LayoutInflater inflater)
	{
		View v = inflater.inflate(R.layout.maintenance_plan, mFrameLayout, false);
		mFrameLayout.addView(v);
		if (mCustomer_MAS != null) {
			mCustomerName = mFrameLayout.findViewById(R.id.customername);
			mCustomerName.setEnabled(false);

			mWeek = mFrameLayout.findViewById(R.id.customer_weeknumber);
			mWeek.setMin(1);
			mYear = mFrameLayout.findViewById(R.id.customer_year);
			// This range is only used when the customer has no plan date; fillForm narrows it to
			// the plan year and the year after.
			mYear.setMin(thisYear); //Huidige jaar & Nieuw
			mYear.setMax(thisYear + 1); //Overzicht voor een volgende jaar mag, alleen absoluut niet voor een vorig jaar

			maintenanceListView = mFrameLayout.findViewById(R.id.list_maintenanceschedule);
			maintenanceListView.setOnItemClickListener(maintenanceScheduleSelected);
			maintenanceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Only installations of this task type are listed and saved; the others keep their
			// schedule.
			reinigingInstallation = mCustomer_MAS != null ? mCustomer_MAS.getInstallationsByTaskTypeCodeId("Reiniging") :
					null;

			mWeek.setMax(nMaxWeeks);
			mDay = mFrameLayout.findViewById(R.id.spinner_day);
			mDay.setMultiSelect(false);
			mDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					LogInstrumentation.i("mDay", "onItemSelected");

					//Bij verandering van de 'startdag' gelijk het 'startjaar' bijwerken
					updateYearFromDaySelection();

					//Bij verandering van de 'startdag' ook de 'save' knop bijwerken
					UpdateSaveButton();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			mFrameLayout.findViewById(R.id.discloseimage_add).setVisibility(View.GONE);
			mFrameLayout.findViewById(R.id.saveButton).setOnClickListener(onClick);
			// Save starts disabled; only UpdateSaveButton turns it on, once a value differs from
			// what was loaded.
			mFrameLayout.findViewById(R.id.saveButton).setEnabled(false);
			mFrameLayout.findViewById(R.id.deleteButton).setVisibility(View.GONE); //niet ondersteund

			fillForm();
		}
	}

	/**
	 * Returns false only when the fragment has no context; otherwise it writes whatever changed,
	 * starts a sync and returns true, even when nothing needed saving.
	 */
	private boolean saveMaintenanceSchedule()
	{
		if (getContext() != null) {
			boolean bSave = false;
			int nNewDay = ((WeekDays.WeekDay)mDay.getSelectedItem()).number;
			//Opslaan alle nieuwe datums bij alle bijbehorende reinigingen
           	List<Integer> list = new ArrayList<>();
			// The flag comes from the last UpdateSaveButton call, so the installations are only
			// rewritten when one of them reports a changed week or year, or the weekday differs.
			if (bInstallationWeekOrYearChanged || nNewDay != nDay) {
			    LogInstrumentation.i("planlog", "saveMaintenanceSchedule, bInstallationWeekOrYearChanged: "+bInstallationWeekOrYearChanged+", nNewDay: "+nNewDay+", nDay: "+nDay);
				bSave = true;
				MDSCustomer mdsCustomer = NemoApplication.dbHelper.getMDSCustomerByExternalCode(mCustomer_MAS.externalcode);
				int nTotal = 0;
				int nCountAll = 0;
				for (Installation inst : reinigingInstallation) {
					Installation mdsinst = mCustomer_MAS.getInstallationByExternalcode(inst.externalcode);
					// An installation without a planned date only gets the new weekday, on both
					// copies, and does not count toward nTotal.
					if (inst.schedule == null || inst.schedule.dag == null || inst.schedule.dag.gepland == null) {
                        LogInstrumentation.i("planlog", "saveMaintenanceSchedule: Geen schedule.dag.gepland! Dus alleen de ");
						inst.SetDayMaintenanceschedule(nNewDay);
                        mdsinst.SetDayMaintenanceschedule(nNewDay);
					}
					else {
						nTotal++;
                        int newWeek = inst.newWeekNumber;
                        int newYear = inst.newYearNumber;
                        boolean bRemoveSorting = false;
                        Date oldgepland = inst.schedule.dag.gepland;
                        if (!list.contains(newWeek)) list.add(newWeek);
                        // The old week and year are taken from the form's loaded plan date, not
                        // from the installation's own date. Example: loaded week 12, installation
                        // target week 14 gives a moved installation and bRemoveSorting.
                        BigDecimal old_week = mCustomer_MAS.getWeekNumberFromGepland(schedule_plandate);
                        BigDecimal old_year = mCustomer_MAS.getYearFromGepland(schedule_plandate);
                        if (old_week.intValue() != newWeek || old_year.intValue() != newYear) {
							nCountAll++;
							bRemoveSorting = true;
                            LogInstrumentation.i("planlog", "saveMaintenanceSchedule, bRemoveSorting for this installation, old_schedule_plandate: "+oldgepland);
                        }

                        // The current plan date is passed along with the new week, day and year,
                        // and both copies get the same update.
                        mdsinst.updateMaintenanceSchedule(mTask, newWeek, nNewDay, newYear, inst.schedule.dag.gepland); //update plandate
                        inst.updateMaintenanceSchedule(mTask, newWeek, nNewDay, newYear, inst.schedule.dag.gepland); //update plandate

                        // If the day is kept and the installation stays in the loaded week and
                        // year, only the opening time for its old plan date goes; otherwise all
                        // opening times are cleared on both customers.
                        if (nNewDay==nDay && !bRemoveSorting) {
                            mCustomer_MAS.removeOpeningtime(oldgepland);
                            mdsCustomer.removeOpeningtime(oldgepland);
                        }
                        else {
                            mCustomer_MAS.removeAllOpeningtimes();
                            mdsCustomer.removeAllOpeningtimes();
                        }
                    }
				}
				// The temp record carries the distinct target weeks, kept free of duplicates by
				// the contains check when the list is filled.
				MDSCustomerTemp mdsCustomerTemp = new MDSCustomerTemp(mCustomer_MAS, null);
				mdsCustomerTemp.setWeeknumbers(list);
				mdsCustomerTemp._dirty = true;
				NemoApplication.dbHelper.replaceObject(mdsCustomerTemp);
                mdsCustomerTemp._dirty = true;
                NemoApplication.dbHelper.replaceObject(mdsCustomerTemp);
				// Example: three planned, three moved removes the customer; two of three moved
				// keeps it. With no planned installations both counts are 0, so the customer is
				// removed.
				if (nTotal == nCountAll) { //Removal only when all planned reinigingen have been moved
					CustomerMaintenanceSchedule.remove(mCustomer_MAS);
				}
			}
			//Bij een 'startdag' verandering moeten de openingstijden opnieuw opgebouwd worden
			if (nNewDay != nDay) {
				if (mCustomer_MAS != null) {
					mCustomer_MAS.removeAllOpeningtimes();
				}
				else {
					LogInstrumentation.w("No customer", "saveMaintenanceSchedule2, no mCustomer_MAS when try to 'updateVisitingHours'!");
				}
				bSave = true;
			}
			// The MAS customer is stored marked dirty. A freshly read MDS customer then takes over
			// its visiting hours and installations and is stored as well.
			if (bSave) {
				if (mCustomer_MAS != null)  {
					mCustomer_MAS._dirtyinstallations = true;
					mCustomer_MAS.setDirty(true);
					NemoApplication.dbHelper.replaceObject(mCustomer_MAS);
					//Openingstijden en installaties ook naar de MDS klant overnemen
					MDSCustomer mdsCustomer = NemoApplication.dbHelper.getMDSCustomerByExternalCode(mCustomer_MAS.externalcode);
					mdsCustomer.visitinghours = mCustomer_MAS.visitinghours;
					mdsCustomer.installations = mCustomer_MAS.installations;
					NemoApplication.dbHelper.replaceObject(mdsCustomer);
				}
				else {
					LogInstrumentation.w("No customer", "saveMaintenanceSchedule, no mCustomer_MAS when try to 'replaceObject'!");
				}
			}
			//Start sync
			SyncWorker.startWorkerManual(getContext().getApplicationContext());
			return true;
		}
		return false;
	}

	/**
	 * Has an empty body, so the call from onConfigurationChanged writes nothing before the view is
	 * rebuilt.
	 */
	private void saveMaintenanceSchedule(boolean inback)
    {
    }


    /**
     * A row tap reloads the whole form through fillForm, which re-reads the plan date and
     * recreates the listeners and both adapters.
     */
    private void selectMaintenanceSchedule()
	{
		fillForm();
	}


	private void fillForm()
    {
		mCustomerName.setValue(mCustomer_MAS.getName());

		schedule_plandate = mCustomer_MAS.getFirstOrSameWeekInstallationSchedulePlanDate(mCurrentWeek);
		if (schedule_plandate != null) {
			weekNo = mCustomer_MAS.getWeekNumberFromGepland(schedule_plandate);
			previousWeekNo = weekNo;
			mWeek.setValue(weekNo);

			Calendar planCalendar = Calendar.getInstance();
			planCalendar.setTime(schedule_plandate);
			year = BigDecimal.valueOf(planCalendar.get(Calendar.YEAR));
			previousYear = year;
			mYear.setValue(year);
			// Example: a plan date in 2025 limits the year field to 2025 and 2026.
			mYear.setMin(year.intValue()); //Current
			mYear.setMax(year.intValue() + 1); //Next
		}
		else {
			// Without a plan date the form falls back to today's week and year, and nDay keeps its
			// current value.
			weekNo = BigDecimal.valueOf(thisWeek);
			previousWeekNo = weekNo;
			mWeek.setValue(weekNo);
			year = BigDecimal.valueOf(thisYear);
			previousYear = year;
			mYear.setValue(year);
		}
		mWeek.setOnNumberUpdatedListener((src, newvalue) -> {
			LogInstrumentation.i("OnNumberUpdated", "newValue: "+String.valueOf(newvalue)+", weekNo: "+weekNo);
			// weekNo still holds the old week during the call and is passed as the week to move
			// from, which is why the assignment comes after it.
			if (newvalue.intValue() != weekNo.intValue())  {
				mCustomer_MAS.updateAllInstallations(newvalue, null, year, weekNo.intValue());
				weekNo = newvalue;
				dataAdapter.notifyDataSetChanged();
				UpdateSaveButton();
			}
		});

		mYear.setOnNumberUpdatedListener((src, newvalue) -> {
			// The week is passed both as target and as old week, so only the year of the
			// installations moves.
			if (newvalue.intValue() != year.intValue())  {
				mCustomer_MAS.updateAllInstallations(weekNo, null, newvalue, weekNo.intValue());
				year = newvalue;
				dataAdapter.notifyDataSetChanged();
				UpdateSaveButton();
			}
		});

		weekDaysAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, wd);
		mDay.setAdapter(weekDaysAdapter);

		if (schedule_plandate != null) {
			nDay = mCustomer_MAS.getDayOfWeekFromGepland(schedule_plandate);
			// With nDay on the Calendar scale used by dayNumbers, Monday (2) maps to item 0 and
			// Friday (6) to item 4. Sunday (1) and Saturday (7) have no item and leave the
			// selection unchanged.
			if (nDay > 1 && nDay < 7) mDay.setSelection(nDay - 2); //Alleen Mon-Fri in spinner!
		}

		// The adapter gets the shown year and the week limit, and each week change it reports
		// re-evaluates Save.
		dataAdapter = new MaintenanceInstallationAdapter(getContext(), reinigingInstallation, nMaxWeeks,
				mCustomer_MAS.lastCleaningDate, year.intValue());
		dataAdapter.setWeekChangeListener((checkBox, weeknumbers) ->
		{
			UpdateSaveButton();
		});
		maintenanceListView.setAdapter(dataAdapter);
	}

	/**
	 * Shifts the loaded plan date by the day difference and moves the year field if the year
	 * changes. Example: a Monday plan date three days before year end, moved to Friday, adds 4
	 * days and lands in the next year. Nothing happens without a plan date.
	 */
	private void updateYearFromDaySelection()
    {
		int nNewDay = ((WeekDays.WeekDay) mDay.getSelectedItem()).number;
		if (nNewDay != nDay && schedule_plandate != null) {
			Calendar _cal = Calendar.getInstance();
			_cal.setTime(schedule_plandate);
			_cal.add(Calendar.DAY_OF_YEAR, (nNewDay  - nDay));
			BigDecimal newYear = BigDecimal.valueOf(_cal.get (Calendar.YEAR));
			if (newYear.intValue() != year.intValue())  {
				mYear.setValue(newYear);
			}
		}
	}
	
	/**
	 * Enables Save when the field week or year differs from the applied values, the weekday
	 * differs from nDay, or any planned installation reports a week or year change.
	 * BigDecimal.equals also compares scale.
	 */
	private void UpdateSaveButton()
	{
		BigDecimal nWantedYear = mYear.getValue();
		BigDecimal nWantedWeek = mWeek.getValue();
		int nNewDay = ((WeekDays.WeekDay)mDay.getSelectedItem()).number;
		// Reset first so the flag reflects only the current state; installations without a planned
		// date are never counted.
		bInstallationWeekOrYearChanged = false;
		if (reinigingInstallation != null && !reinigingInstallation.isEmpty()) {
			for (Installation inst : reinigingInstallation) {
				if (inst.schedule != null && inst.schedule.dag != null && inst.schedule.dag.gepland != null) { //Zonder gepland dient deze niet aangepast te worden.
					if (inst.WeekChanged() || inst.YearChanged()) {
						bInstallationWeekOrYearChanged = true;
					}
				}
			}
		}
		if (!nWantedYear.equals(year) || !nWantedWeek.equals(weekNo) || nNewDay != nDay || bInstallationWeekOrYearChanged) {
			mFrameLayout.findViewById(R.id.saveButton).setEnabled(true);
		}
		else
		{
			mFrameLayout.findViewById(R.id.saveButton).setEnabled(false);
		}
	  }

	/**
	 * Save leaves the screen only when saveMaintenanceSchedule returns true; EditText views open
	 * the date picker instead.
	 */
	private final View.OnClickListener onClick = view ->
	{
		if (view.getId() == R.id.saveButton) {
			if (saveMaintenanceSchedule()) {
				goBack();
			}
		}

		if (view instanceof EditText)
		{
			dateTimeEdit((EditText)view);
		}
	};

	/**
	 * Rebuilds the layout in place with an inflater from the frame's context, then fills the form
	 * again from mCustomer_MAS.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater li = (LayoutInflater)mFrameLayout.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		saveMaintenanceSchedule(false);
		mFrameLayout.removeAllViews();
		createView(li);
		fillForm();
	}

	/**
	 * A text that fails to parse is printed and ignored, so the picker opens at the current time.
	 * The chosen date is written back in the same format.
	 */
	private void dateTimeEdit(final EditText edit)
	{
		if (getContext() != null) {
			Calendar calendar = Calendar.getInstance();

			try {
				if ((edit.getText() != null) && (!edit.getText().toString().isEmpty())) {
					Date date = Constants.DATE_FORMAT_DATE().parse(edit.getText().toString());
					if (date != null) {
						calendar.setTime(date);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Dialogs.DateTimeEdit(getContext(), calendar, Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), true, (cal) ->
			{
				edit.setText(Constants.DATE_FORMAT_DATE().format(cal.getTime()));
			});
		}
	}

	private static final String CUSTOMER = "CUSTOMER";
	private static final String POSITION = "POSITION";
    private static final String CURRENTWEEK = "CURRENTWEEK";

	/**
	 * The keys match those read in onCreateView; the position later selects the customer in
	 * CustomerMaintenanceSchedule when changes are discarded.
	 */
	public static BaseFragment newInstance(int position, MDSCustomer customer, int currentWeek)
	{
		MaintenanceSchedulePlanFragment fragment = new MaintenanceSchedulePlanFragment();
		Bundle args = new Bundle();
		args.putSerializable(CUSTOMER, customer);
        args.putInt(CURRENTWEEK, currentWeek);
        args.putInt(POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

    private final AdapterView.OnItemClickListener maintenanceScheduleSelected = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            selectMaintenanceSchedule();
        }
    };

	/**
	 * Returns true when Save is disabled, so the default back handling runs. With pending changes
	 * it shows a confirm dialog and returns false; it also returns false when there is no
	 * activity.
	 */
	public boolean onBackPressed()
    {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null) {
			if (mFrameLayout.findViewById(R.id.saveButton).isEnabled()) {
				Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning),
						Translation.Translate(getContext(), R.string.confirm_save),
						Translation.Translate(getContext(), R.string.cancel),
						Translation.Translate(getContext(), R.string.ok),
						confirm -> {
							if (confirm.getId() == R.id.cancelButton) {
								LogInstrumentation.i("cancelorok->cancel", "");
								//Exit (discard changes)
								if (customerMaintenanceSchedulePosition > -1) {
									MASCustomer cs = CustomerMaintenanceSchedule.getAt(customerMaintenanceSchedulePosition);
									// previousWeekNo is the target and the current weekNo is the
									// week to move from, which reverses the moves made by the
									// field listeners.
									cs.updateAllInstallations(previousWeekNo, null, previousYear, weekNo.intValue());
								}
								goBack();
							} else if (confirm.getId() == R.id.okButton) {
								LogInstrumentation.i("cancelorok->ok", "");
								if (saveMaintenanceSchedule())
									goBack();
							}
						});
				return false;
			}
			else {
				return true; //Nothing to save, allow the default back handling
			}
		}
		return false;
	}
}
