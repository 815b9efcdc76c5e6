/*
 * Lists planned materials under sticky date headers. Each row shows the amount to expend, the
 * article code and description and, when a task is given, the amount already registered for that
 * material. That amount is the sum of the task's non-deleted material registrations that the
 * planned material accepts as its own. Header ids and titles follow the allocation date, and
 * undated rows are grouped under id 0.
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
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.ArticleRegistration;

import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PlannedMaterialsAdapter extends ArrayAdapter<PlannedMaterial> implements StickyListHeadersAdapter
{
	private final LayoutInflater inflater;
	/**
	 * May be null; then no registered amount is summed or shown.
	 */
	private final Task mTask;
	
	public PlannedMaterialsAdapter(Context context, List<PlannedMaterial> items, Task task)
	{
		super(context, R.layout.list_item_planned_material, items);
		
		this.mTask = task;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		PlannedMaterial item = getItem(position);
		LinearLayout rowView;
		
		if (view == null) 
			rowView =  (LinearLayout)inflater.inflate(R.layout.list_item_planned_material, parent, false);
		else
			rowView = (LinearLayout)view;
				
			if (item != null)
			{
				// The sum starts at zero, so a material with no matching registrations shows 0.
				BigDecimal amount = new BigDecimal(0);

				if(mTask != null)
				{
					// For example, matching registrations of 2 and 3 plus a deleted one of 4 give
					// 5.
					for (ArticleRegistration registration : mTask.getRegistrations().materials)
					{
						if(! registration.isDeleted())
						{
							if (item.isMaterialRegistration(registration))
							{
								amount = amount.add(registration.amount);
							}
						}
					}
					
					if(amount.compareTo(item.toexpend) >= 0)
					{
						rowView.setActivated(true);
					}
				}

				rowView.setActivated(true);

				NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
				format.setGroupingUsed(false);

				//> initialize the control
				if(mTask != null)
					((TextView)rowView.findViewById(R.id.textview_amount)).setText(format.format(amount));

				((TextView)rowView.findViewById(R.id.textview_toexpend)).setText(format.format(item.toexpend));

				// A missing code or one longer than 15 characters hides the view; VISIBLE is set
				// explicitly so a recycled row that was hidden shows again.
				TextView externalCodeView = rowView.findViewById(R.id.textview_externalcode);
				if (item.article.externalcode != null && item.article.externalcode.length() <= 15)
				{
					externalCodeView.setText(item.article.externalcode);
					externalCodeView.setVisibility(View.VISIBLE);
				}
				else
					externalCodeView.setVisibility(View.GONE);

				((TextView)rowView.findViewById(R.id.textview_description)).setText(item.article.getDescription());
			}
		
		return rowView;
	}
	
	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) 
	{
		PlannedMaterial item = getItem(position);
		
		if (view == null) 
			view = inflater.inflate(R.layout.list_item_group_header, parent, false);
				
		if (item != null)
		{
			String groupName;
		
			// A dated row is titled with its formatted date; an undated row uses the free-task
			// title when it has an internal task id.
			if(item.allocation != null)
				groupName = Constants.DATE_FORMAT_DATE().format(item.allocation);
			else
			{
				if(item.internaltaskid != null)
					groupName = Translation.Translate(getContext(), R.string.free_task);
				else
					groupName = Translation.Translate(getContext(), R.string.planned_material);
			}

			((TextView)view.findViewById(R.id.textview_group)).setText(groupName);
		}
		
		return view;
	}

	@Override
	public long getHeaderId(int position) 
	{
		long header = 0L;
    	
		PlannedMaterial item = getItem(position);
    	
		if (item != null && item.allocation != null)
		{
			// Removing the dashes turns the formatted date into a digit string, so rows on the
			// same date share a header id; parseLong throws if other characters remain.
			String date = Constants.DATE_FORMAT_DATE().format(item.allocation);
			date = date.replace("-", "");
			header = Long.parseLong(date);
		}
		else
		{
			// Both branches give 0, so all undated rows share one header.
			if (item != null && item.internaltaskid != null)
				header = 0L;
			else
				header = 0L;
		}
		
		return header;
	}
}
