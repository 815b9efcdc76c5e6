/*
 * Lists planned equipment under sticky group headers, one header per allocation date. Each row
 * shows the equipment's name, code, description, exterior mark with its location, and an icon when
 * the equipment must be used. getHeaderId turns the allocation date into a number so rows on the
 * same date share a header, while rows without a date share id 0 and getHeaderView titles them as
 * a free task or as planned equipment.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.util.List;

public class PlannedEquipmentAdapter extends ArrayAdapter<PlannedEquipment> implements StickyListHeadersAdapter
{
    private final LayoutInflater inflater;

    public PlannedEquipmentAdapter(Context context, List<PlannedEquipment> items)
    {
        super(context, R.layout.list_item_planned_equipment, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        PlannedEquipment item = getItem(position);
        LinearLayout rowView;

        // The cast needs the row layout's root to be a LinearLayout.
        if (view == null)
            rowView = (LinearLayout)inflater.inflate(R.layout.list_item_planned_equipment, parent, false);
        else
            rowView = (LinearLayout)view;

        if (item != null)
        {
            //> initialize the control
            ((TextView)rowView.findViewById(R.id.textview_name)).setText(item.equipment.name);
            ((TextView)rowView.findViewById(R.id.textview_externalcode)).setText(item.equipment.externalcode);
            ((TextView)rowView.findViewById(R.id.textview_description)).setText(item.equipment.description);
            ((TextView)rowView.findViewById(R.id.textview_exteriormark)).setText(Utils.join(" ", item.equipment.exteriormark, item.equipment.exteriormarklocation));

            // The icon is set to GONE rather than left alone, so a recycled row drops an icon
            // shown for an earlier item.
            rowView.findViewById(R.id.iconview_mustuse).setVisibility(item.mustuse == true ? View.VISIBLE : View.GONE);
        }
        return rowView;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent)
    {
        PlannedEquipment item = getItem(position);

        if (view == null)
            view = inflater.inflate(R.layout.list_item_group_header, parent, false);

        if (item != null)
        {
            String groupName;

            // A dated row is titled with its formatted date; an undated row uses the free-task
            // title when it has an internal task id.
            if (item.allocation != null)
                groupName = Constants.DATE_FORMAT_DATE().format(item.allocation);
            else
            {
                if (item.internaltaskid != null)
                    groupName = Translation.Translate(getContext(), R.string.free_task);
                else
                    groupName = Translation.Translate(getContext(), R.string.planned_equipment);
            }

            ((TextView)view.findViewById(R.id.textview_group)).setText(groupName);
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) 
    {
    	long header = 0L;
    	
    	PlannedEquipment item = getItem(position);
    	
    	if (item != null && item.allocation != null)
    	{
    		// Removing the dashes turns the formatted date into a digit string, and equal dates
    		// give equal ids; parseLong throws NumberFormatException if the format yields anything
    		// besides digits and dashes.
    		String date = Constants.DATE_FORMAT_DATE().format(item.allocation);
    		date = date.replace("-", "");
    		header = Long.parseLong(date);
    	}
    	else
    	{
    		// Both branches give 0, so all undated rows share one header whether or not they have
    		// an internal task id.
    		if (item != null && item.internaltaskid != null)
    			header = 0L;
    		else
    			header = 0L;
    	}
    	
    	return header;
    }
}
