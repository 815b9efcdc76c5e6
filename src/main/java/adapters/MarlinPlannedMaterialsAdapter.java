/*
 * Lists planned materials with amount, article code and description under one sticky header:
 * getHeaderId gives 0 for every position, so all rows share the translated "planned material"
 * caption.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinPlannedMaterial;

import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MarlinPlannedMaterialsAdapter extends ArrayAdapter<MarlinPlannedMaterial> implements StickyListHeadersAdapter
{
	private final LayoutInflater inflater;

    public MarlinPlannedMaterialsAdapter(Context context, List<MarlinPlannedMaterial> plannedMaterials)
    {
		super(context, R.layout.list_item_planned_material, plannedMaterials);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }




	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		MarlinPlannedMaterial koppeling = getItem(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_planned_material, parent, false);
		}

		if (koppeling != null)
		{
			LinearLayout mLinearLayout = (LinearLayout) view;
			// The row is marked activated so drawables with an activated state show it.
			mLinearLayout.setActivated(true);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
			// Grouping is off, so an amount of 1500 shows as "1500".
			nf.setGroupingUsed(false);
			((TextView) view.findViewById(R.id.textview_toexpend)).setText(nf.format(koppeling.amount));
			((TextView) view.findViewById(R.id.textview_externalcode)).setText(koppeling.article.externalcode);
			((TextView) view.findViewById(R.id.textview_description)).setText(koppeling.article.getDescription());
		}
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final MarlinPlannedMaterial koppeling = getItem(position);
		if (convertView == null) 
			convertView = inflater.inflate(R.layout.list_item_group_header, parent, false);
		
		// The caption is set only when an item exists at the position.
		if (koppeling != null)
		{
			String headerText = Translation.Translate(getContext(), R.string.planned_material);
			((TextView) convertView.findViewById(R.id.textview_group)).setText(headerText);
		}
		
		return convertView;
	}

	@Override  
	public long getHeaderId(int position) {
		// A constant id puts every row in a single group.
		return 0;
	}
}// MarlinPlannedMaterialsAdapter
