/*
 * Supplies one or two tabs for planned items, materials and equipment. There are two tabs,
 * materials first, only when both counts are above zero; otherwise there is a single tab.
 */
package adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.PlannedEquipmentListFragment;
import com.mivalin.nemofive.fragments.PlannedMaterialListFragment;

public class PlannedTabAdapter extends TabPagerAdapter 
{
	private final Context mContext;
	private final int mPlannedMaterialsAmount;
	private final int mPlannedEquipmentAmount;
	
	public PlannedTabAdapter(Context context, FragmentManager fm, int materialAmount, int equipmentAmount)
	{
		super(fm);
		
		this.mContext = context;
		this.mPlannedMaterialsAmount = materialAmount;
		this.mPlannedEquipmentAmount = equipmentAmount;
	}
	
	@Override
	public Fragment getItem(int position) 
	{
		// Position 0 shows materials only when there are materials; 0 materials and 3 pieces of
		// equipment give one tab showing the equipment list.
		if (position == 0 && mPlannedMaterialsAmount > 0)
			return PlannedMaterialListFragment.newInstance(null, null);
		else
			return PlannedEquipmentListFragment.newInstance(null);
	}

	@Override
	public int getCount() 
	{
		// When both counts are zero there is still one tab, and it shows the equipment list.
		return (mPlannedMaterialsAmount > 0 && mPlannedEquipmentAmount > 0) ? 2 : 1;
	}

	@Override
 	public CharSequence getPageTitle(int position) 
	{
		// Titles depend on position alone: position 0 gets the planned-material title and any
		// other position the planned-equipment title.
		return position == 0 ? Translation.Translate(mContext, R.string.planned_material) : Translation.Translate(mContext, R.string.planned_equipment);
	}
}
