/*
 * Lists the overtime categories of one hour registration, one row per category. Each row shows the
 * category's external code, its description and its adjusted duration as text, with a localized
 * day count placed in front when there are whole days.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import businessobjects.MAS.Duration;
import businessobjects.Registration.HourRegistration;

import com.mivalin.nemofive.R;

import views.LabeledTextView;

public class OvertimeAdapter extends ArrayAdapter<HourRegistration.OvertimeCategory> 
{	
	private final LayoutInflater inflater;

	public OvertimeAdapter(Context context, HourRegistration registration)
	{
		// The category list is read from the registration once, here, and the base adapter then
		// serves rows from it.
		super(context, R.layout.list_item_overtime, registration.getOvertimecategories());
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(final int position, View view, final ViewGroup parent) 
	{
		final HourRegistration.OvertimeCategory item = getItem(position);

		if (view == null) 
			view = inflater.inflate(R.layout.list_item_overtime, parent, false);
				
		if (item != null)
		{
			((LabeledTextView)view.findViewById(R.id.LabeledTextView_overtime)).setContentText(item.code.externalcode);
			((LabeledTextView)view.findViewById(R.id.LabeledTextView_description)).setContentText(item.code.getDescription());
			
			// Stays empty when the day count is zero or negative, so only the duration text is
			// shown.
			String days = "";
			
			// getQuantityString picks the plural form by the day count and also passes that count
			// as the format argument; 2 days, for example, fills the plural text with 2.
			if (item.adjustedduration.days > 0)
				days = getContext().getResources().getQuantityString(R.plurals.activityDuration, item.adjustedduration.days, item.adjustedduration.days);
			
			String data = Duration.getDurationText(item.adjustedduration);
			// The day text is put directly in front of the duration text; no separator is added
			// here.
			data = days + data;
			
			((LabeledTextView)view.findViewById(R.id.LabeledTextView_duration)).setContentText(data);
		}
		
		return view;
	}
}
