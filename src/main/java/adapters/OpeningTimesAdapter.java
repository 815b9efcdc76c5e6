/*
 * Turns each OpeningTime into a row with one column of day labels and one of time ranges. Both
 * columns are filled by adding child views on each call, so they are emptied first in every
 * getView. Entries with no repetition get a date or date range and are shown as whole day.
 * Repeating entries list the opening hours split around any breaks.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import businessobjects.Constants;
import businessobjects.MDS.Break;
import businessobjects.MDS.OpeningTime;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class OpeningTimesAdapter extends ArrayAdapter<OpeningTime> {

	private final LayoutInflater inflater;
	
	public OpeningTimesAdapter(Context context, List<OpeningTime> objects) {
		super(context, R.layout.list_item_openingtime, objects);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		OpeningTime openingtime = this.getItem(position);
		
		if(convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_openingtime, parent, false);
			convertView.setBackgroundResource(R.drawable.selector_light_pca);
		}
		
		LinearLayout days_layout = convertView.findViewById(R.id.days);
		LinearLayout times_layout = convertView.findViewById(R.id.times);
		// Recycled rows still hold the children of an earlier item; without clearing, labels would
		// pile up.
		days_layout.removeAllViews();
		times_layout.removeAllViews();
		
		if(openingtime != null) {
			List<String> daysOfWeek = openingtime.consecutiveDays();
			if(!daysOfWeek.isEmpty()) {
				for(String day : daysOfWeek) {
					Utils.Views.addBoldText(getContext(), days_layout, day);
				}
			}
			
			// With no repetition, the single date is added, or "start-finish" dates when start and
			// finish fall on different days.
			if(openingtime.repetition == null) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				start.setTime(openingtime.start);
				end.setTime(openingtime.finish);
				if(Utils.DateUtils.isSameDay(start, end)) {
					Utils.Views.addBoldText(getContext(), days_layout, Constants.DATE_FORMAT_DATE().format(openingtime.start));
				}
				else {
					Utils.Views.addBoldText(getContext(), days_layout, Utils.join("-", Constants.DATE_FORMAT_DATE().format(openingtime.start), Constants.DATE_FORMAT_DATE().format(openingtime.finish)));
				}
			}
			
			if(openingtime.wholeday || openingtime.repetition == null) {
				Utils.Views.addText(getContext(), times_layout, Translation.Translate("wholeday"));
			}
			else {
				// Without breaks, the row gets one start-finish range.
				if(openingtime.breaks == null || openingtime.breaks.isEmpty()) {
					Utils.Views.addText(getContext(), times_layout, Utils.join("-", Constants.DATETIME_FORMAT_TIME().format(openingtime.start), Constants.DATETIME_FORMAT_TIME().format(openingtime.finish)));
				}
				else {
					String time = Constants.DATETIME_FORMAT_TIME().format(openingtime.start);
					// Sorts the item's own break list in place so the ranges run in order. For
					// example, opening 8:00 to 17:00 with a break from 12:00 to 13:00 gives
					// 8:00-12:00 and 13:00-17:00; each break closes one range and opens the next.
					Collections.sort(openingtime.breaks);
					for(Break b : openingtime.breaks) {
						Utils.Views.addText(getContext(), times_layout, Utils.join("-", time, Constants.DATETIME_FORMAT_TIME().format(b.start)));
						time = Constants.DATETIME_FORMAT_TIME().format(b.finish);
					}
					// The last range runs from the end of the final break to closing time.
					Utils.Views.addText(getContext(), times_layout, Utils.join("-", time, Constants.DATETIME_FORMAT_TIME().format(openingtime.finish)));
				}
			}
		}
		return convertView;
	}

}
