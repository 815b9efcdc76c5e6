/*
 * Shows maintenance customers grouped under sticky headers by the first planned installation day
 * in the adapter's week, each with a visit order number the user can change. The up and down
 * buttons work only for customers with a 4-8-12 interval. They swap a customer's sortNumber with
 * another numbered customer of the same day through ChangePlaces. A header's rearrange button
 * renumbers that day's numbered customers 1, 2, 3 in list order through ReArrangeDay. Each change
 * flags the touched customers with _dirtyopeningtimes and calls notifyDataSetChanged so rows and
 * headers redraw.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.CustomerMaintenanceSchedule;
import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MaintenanceScheduleStickylistAdapter extends ArrayAdapter<MASCustomer> implements StickyListHeadersAdapter
{
	private final Context mContext;
	private List<MASCustomer> mObjects;
	private final LayoutInflater inflater;
	/**
	 * Week and year whose plan the rows and headers are built for.
	 */
	private int mWeek = 0;
	private int mYear = 0;
	/**
	 * Direction values passed to ChangePlaces.
	 */
	private final int UP = -1;
	private final int DOWN = 1;

    public MaintenanceScheduleStickylistAdapter(Context context, List<MASCustomer> items, int week, int year)
    {
		super(context, R.layout.list_item_maintenance_customerinstallation, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mContext = context;
        mObjects = items;
        mWeek = week;
        mYear = year;

    }

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final MASCustomer mascustomer = getItem(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_maintenance_customerinstallation, parent, false);
			view.setBackgroundResource(R.drawable.selector_light_pca);
		}

		// Without a customer both buttons end up disabled.
		boolean Has_4_8_12_Interval = false;
		if (mascustomer != null)
			Has_4_8_12_Interval = mascustomer.has_4_8_12_Interval();

		if (!Has_4_8_12_Interval)
			view.findViewById(androidx.appcompat.R.id.up).setEnabled(false);
		else
		{
			view.findViewById(androidx.appcompat.R.id.up).setEnabled(true);
			view.findViewById(androidx.appcompat.R.id.up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					{
						// A sortNumber of 0 means the customer has no place yet, so pressing up
						// gives it one instead of moving it.
						if (mascustomer.sortNumber == 0)
						{
							mascustomer.sortNumber = CustomerMaintenanceSchedule.getLatestSortNumberOfThisDay(mascustomer,null) + 1; // automatically placed as the last one of this day.
							mascustomer._dirtyopeningtimes=true;
							notifyDataSetChanged();
						}
						else
						{
							// Number 1 is already first, so there is nothing to move above.
							if (mascustomer.sortNumber > 1)
							{
								if (ChangePlaces(mascustomer, UP))
									notifyDataSetChanged();
							}
						}
					}
				}
			});
		}
		if (!Has_4_8_12_Interval)
			view.findViewById(R.id.down).setEnabled(false);
		else {
			view.findViewById(R.id.down).setEnabled(true);
			view.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					{
						// Unnumbered customers cannot move down; only up gives them a place.
						if (mascustomer.sortNumber > 0)
						{
							if (ChangePlaces(mascustomer, DOWN))
								notifyDataSetChanged();
						}
					}
				}
			});
		}
		if (mascustomer != null)
		{
			// A number of 0 or less is first derived from the visiting hours for this week and
			// year; if it stays 0 the number field is left empty.
			if (mascustomer.sortNumber <= 0)
			{
				mascustomer.getSortNumberFromVisitingHours(mWeek, mYear);
			}

			if( mascustomer.sortNumber == 0 ) {
				((TextView) view.findViewById(R.id.number)).setText("");
			} else {
				((TextView) view.findViewById(R.id.number)).setText(String.format(Locale.US, "%03d", mascustomer.sortNumber));
			}
			((TextView) view.findViewById(R.id.name)).setText(mascustomer.name);
			((TextView) view.findViewById(R.id.address1)).setText(mascustomer.getAddress().getStreetAddress());
			((TextView) view.findViewById(R.id.address2)).setText(mascustomer.getAddress().getCity());
		}
		return view;
	}// getView

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final MASCustomer customer = mObjects.get(position);
		if (convertView == null) 
			convertView = inflater.inflate(R.layout.list_item_group_header_button, parent, false);
		
		// The header shows the weekday abbreviation and date of the day, with its week number from
		// Calendar; a null date gives week 0 and no date text.
		Date schedule_date = customer.getFirstOrSameWeekInstallationSchedulePlanDate(mWeek);
		String header = "";
		String headerText = "";
		String date = "";
		int nWeek = 0;
		if (schedule_date != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
			header = sdf.format(schedule_date);
			date = Constants.DATE_FORMAT_DATE().format(schedule_date);
			headerText = Utils.join(" ", header, date);
			// calculate week number
			Calendar cal = Calendar.getInstance();
			cal.setTime(schedule_date);
			nWeek = cal.get(Calendar.WEEK_OF_YEAR);
		}
		else
		{
			LogInstrumentation.i("", "getHeaderView schedule_date is null!");
		}
		
		String groupcaption = Translation.Translate(getContext(), R.string.week).toLowerCase(Locale.US);
		// The caption reads as the lowercased translated "week", the week number, the translated
		// "date" label, then weekday and date.
		String text = Utils.join(" ", groupcaption, nWeek, Translation.Translate(getContext(), R.string.date), headerText);
		((TextView) convertView.findViewById(R.id.textview_group)).setText(text);

		// The date is captured per bind, so a recycled header rearranges the day it now shows;
		// without a date the button does nothing.
		convertView.findViewById(R.id.rearrange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (schedule_date != null)
					ReArrangeDay(schedule_date);
			}
		});

		return convertView;
	}// getHeaderView
	
	@Override  
	public long getHeaderId(int position) {

		// Rows whose dates format the same share one header id; rows without a date all fall under
		// id 0.
		long headerId = 0;
		Date value = mObjects.get(position).getFirstOrSameWeekInstallationSchedulePlanDate(mWeek);
		if (value != null)
		{
			String dateDigits = Constants.DATE_FORMAT_DATE().format(value);
			// With the dashes removed, Long.parseLong needs the formatted date to hold only digits
			// or it throws.
			dateDigits = dateDigits.replace("-", "");
			headerId = Long.parseLong(dateDigits);
		}
		return headerId;
	}// getHeaderId
	
	/**
	 * Finds the swap partner among numbered customers of the same day, skipping the customer
	 * itself by case-insensitive externalcode. Down takes the first list entry with a larger
	 * number; up keeps the last list entry with a smaller number. For a day listed as 1, 2, 3,
	 * moving 3 up sees 1, then 2, and swaps 3 with 2. Returns whether a swap happened.
	 */
	private boolean ChangePlaces(MASCustomer customer, int UpDown)
	{
		boolean changes = false;
		MASCustomer otherCustomer = null;
		for (MASCustomer customer2 : mObjects)
		{
			if (customer.firstSchedulePlanDateInstallationDay.equals(customer2.firstSchedulePlanDateInstallationDay) && customer2.sortNumber != 0) // these are of the same day
			{
				if (!customer.externalcode.equalsIgnoreCase(customer2.externalcode))
				{
					if (UpDown == DOWN)
					{
						if (customer2.sortNumber > customer.sortNumber)
						{
							otherCustomer = customer2;
							break;
						}
					}
					else if (UpDown == UP)
					{
						if (customer2.sortNumber < customer.sortNumber)
							otherCustomer = customer2;
					}
				}
			}
		}

		if( otherCustomer != null ) {
			// Both customers are flagged dirty because both numbers change.
			int tempSortNumber = otherCustomer.sortNumber;
			otherCustomer.sortNumber = customer.sortNumber;
			otherCustomer._dirtyopeningtimes=true;
			customer.sortNumber = tempSortNumber;
			customer._dirtyopeningtimes=true;
            changes = true;
		}

		return changes;
	}

	/**
	 * Builds the day id as yyyyMMdd digits to match firstSchedulePlanDateInstallationDay. It then
	 * gives the numbered customers of that day 1 to n in list order, so numbers 2, 5, 0, 7 become
	 * 1, 2, 0, 3. Unnumbered customers are untouched, and the list redraws only when a number
	 * actually changed.
	 */
	private void ReArrangeDay(Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Long dateId = Long.valueOf(dateFormat.format(date)); // e.g. 20140410
		boolean blChangedAlready = false;
		int sortnumber_order = 1;
		for (MASCustomer customer : mObjects)
		{
			if (dateId.equals(customer.firstSchedulePlanDateInstallationDay) && customer.sortNumber > 0) // these are of the same day
			{
				LogInstrumentation.i("jjo", "customer sortNumber: " + customer.sortNumber + ", sortNumber_order: " + sortnumber_order);
				if (customer.sortNumber != sortnumber_order) // only change when it's needed
				{
					customer.sortNumber = sortnumber_order;
					customer._dirtyopeningtimes=true;
					blChangedAlready = true;
				}
				sortnumber_order++;
			}
		}
		if (blChangedAlready)
			notifyDataSetChanged();
	}
}
