/*
 * Lists installations with their description, cleaning interval, rate, cleanings and last cleaning
 * date, plus week and year editors for the planned cleaning. The editors start from the planned
 * day in the installation's schedule. Once the user changes either one, the installation is put in
 * editedInstallations and its newWeekNumber and newYearNumber are shown instead, so edits survive
 * row recycling. Each edit is also passed to the listener given to setWeekChangeListener. Until
 * one is given, a placeholder that only logs receives it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MaintenanceSchedule;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import views.EditNumber;

public class MaintenanceInstallationAdapter extends ArrayAdapter<Installation>
{
	String sTemp = "";
	List<Installation> installationList = new ArrayList<Installation>();
	/**
	 * Installations the user changed through an editor; membership decides whether a bind shows
	 * the schedule's week and year or the stored new numbers.
	 */
	private final Set<Installation> editedInstallations = new HashSet<Installation>();
	/**
	 * Starts as the logging placeholder so the editor lambdas always have a listener to forward
	 * to.
	 */
	private EditNumber.OnNumberUpdatedListener mCallbackWeekChange = sDummyCallbacks;
	DecimalFormat dfAmount = new DecimalFormat("0.00");
	String lastCleaningDate = "";
	int thisYear = 0;
	private final LayoutInflater inflater;
	private final SimpleDateFormat sdf;
	int nMaxWeeks;

	private static final EditNumber.OnNumberUpdatedListener sDummyCallbacks = new EditNumber.OnNumberUpdatedListener() {
		@Override
		public void OnNumberUpdated(EditNumber view, BigDecimal newValue) {
			LogInstrumentation.i("dummy", "dummy");
		}
	};

	public MaintenanceInstallationAdapter(Context context, final List<Installation> installations, int nMaxWeeks, String lastCleaningDate, int thisyear ) 
    {
		super(context, R.layout.list_item_maintenance_installation, installations);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sdf = new SimpleDateFormat("HH:mm", Locale.US);
		sdf.setTimeZone(Calendar.getInstance().getTimeZone());
		dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayFormat.setTimeZone(Calendar.getInstance().getTimeZone());
	    this.installationList = installations;
	    this.nMaxWeeks = nMaxWeeks;
	    this.lastCleaningDate = lastCleaningDate;
	    this.thisYear = thisyear;
    }
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Installation item = getItem(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_maintenance_installation, parent, false);
		}

		TextView installation = view.findViewById(R.id.installation);
		TextView interval = view.findViewById(R.id.interval);
		final EditNumber week = view.findViewById(R.id.week);
		// The listener from the item this recycled row showed before is detached before the new
		// limits and values are set.
		week.setOnNumberUpdatedListener(null);
		week.setMin(1);
		week.setMax(nMaxWeeks);
		final EditNumber year = view.findViewById(R.id.year);
		year.setOnNumberUpdatedListener(null);
		year.setMin(thisYear);
		// The year can only be the given year or the one after it.
		year.setMax(thisYear+1);
		TextView rate = view.findViewById(R.id.rate);
		TextView cleanings = view.findViewById(R.id.cleanings);
		TextView lastCleaningDateView = view.findViewById(R.id.lastcleaningdate);

		if (item != null)
		{
			MaintenanceSchedule schedule = item.getMaintenanceSchedule("Reiniging");

			String description = item.getDescription();
			installation.setText(description);

			// Both editors are shown only when the schedule has a planned day; otherwise they are
			// hidden and disabled.
			if (item.schedule != null && item.schedule.dag!=null && item.schedule.dag.gepland != null)
			{
				// PlanWeek and PlanYear from the schedule
				Calendar cal = Calendar.getInstance();
				cal.setTime(item.schedule.dag.gepland);
				// Both fields follow the default locale's week rules, so in the last days of a
				// year WEEK_OF_YEAR can already be 1 while YEAR still gives the old year.
				Integer planWeek = cal.get(Calendar.WEEK_OF_YEAR);
				Integer planYear = cal.get(Calendar.YEAR);
				// A user's edit takes precedence over the schedule's date.
				if (editedInstallations.contains(item)) {
					planWeek = item.newWeekNumber;
					planYear = item.newYearNumber;
				}
				
			    week.setValue(new BigDecimal(planWeek));
				week.setEnabled(true);
				week.setVisibility(View.VISIBLE);
			    year.setValue(new BigDecimal(planYear));
				year.setEnabled(true);
				year.setVisibility(View.VISIBLE);
				// Untouched installations get the planned week and year copied in, so
				// newWeekNumber and newYearNumber hold a value even without an edit.
				if( null != item && !editedInstallations.contains(item) ) {
					item.newWeekNumber = planWeek;
					item.newYearNumber = planYear;
				}
			}
			else
			{
				week.setEnabled(false);
				week.setVisibility(View.GONE);
				year.setEnabled(false);
				year.setVisibility(View.GONE);
			}
			if( null != schedule ) {
				// A BigDecimal interval is rounded half-up to a whole number, so 4.5 shows as "5".
				interval.setText(String.format(Locale.US, "%.0f", schedule.interval));
			}
			dfAmount.setGroupingUsed(false);
			// The amount always has two decimals and no grouping, so 1234.5 shows as "1234.50"
			// after the translated currency symbol.
			rate.setText(Utils.join(" ", Translation.Translate(getContext(), R.string.currency_symbol), dfAmount.format(item.getRate().getAmount())));

			String sCleanings = item.getCleanings();
			if (sCleanings == null)
			{
				cleanings.setText("");
			}
			else
				cleanings.setText(sCleanings);
			// One adapter-wide date is shown on every row; null shows the translated "unknown".
			lastCleaningDateView.setText((lastCleaningDate == null) ? Translation.Translate(getContext(), R.string.unknown) : lastCleaningDate);
		}

		// The item is captured per bind, so a recycled row reports edits to the installation it
		// now shows, marking it edited before forwarding the value.
		week.setOnNumberUpdatedListener((view1, newValue) -> {
            LogInstrumentation.i("OnNumberUpdated", "week newValue: " + String.valueOf(newValue));
            if( null != item ) {
                item.newWeekNumber = newValue.intValue();
                editedInstallations.add(item);
            }
            mCallbackWeekChange.OnNumberUpdated(view1, newValue);
        });

		// Year edits go to the same outer listener as week edits.
		year.setOnNumberUpdatedListener((view12, newValue) -> {
            LogInstrumentation.i("OnNumberUpdated", "year newValue: " + String.valueOf(newValue));
            if( null != item ) {
                item.newYearNumber = newValue.intValue();
                editedInstallations.add(item);
            }
            mCallbackWeekChange.OnNumberUpdated(view12, newValue);
        });
		
		return view;
	}

	public void setWeekChangeListener(EditNumber.OnNumberUpdatedListener callback)
	{
		// The callback receives year edits as well as week edits.
		mCallbackWeekChange = callback;
	}

	private SimpleDateFormat dayFormat = null;
}
