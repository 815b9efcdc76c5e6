/*
 * Shows maintenance schedules as rows of description and interval with its unit, reusing recycled
 * rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.MaintenanceSchedule;

import com.mivalin.nemofive.R;

import java.util.List;

public class MaintenanceScheduleAdapter extends ArrayAdapter<MaintenanceSchedule>
{
	private final LayoutInflater inflater;

    public MaintenanceScheduleAdapter(Context context, List<MaintenanceSchedule> maintenancelist)
    {
		super(context, R.layout.list_item_maintenance, maintenancelist);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		MaintenanceSchedule m = getItem(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_maintenance, parent, false);
			// The selector background is set only on a fresh inflate; recycled rows already carry
			// it.
			view.setBackgroundResource(R.drawable.selector_light_pca);
		}

		// A null item leaves the row's previous texts in place.
		if( m != null ) {
			// Trailing zeros are dropped, so 4.0 gives "4" and 4.5 gives "4.5".
			String interval = m.interval.stripTrailingZeros().toPlainString()+ " " + m.intervalunit;
			((TextView) view.findViewById(R.id.description)).setText(m.description);
			((TextView) view.findViewById(R.id.interval)).setText(interval);
		}
		return view;
	}
}
