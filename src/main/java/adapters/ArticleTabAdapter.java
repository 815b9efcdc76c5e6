/*
 * Supplies the tabs of an article picker: an article search tab and a planned-material tab. The
 * search tab sits at position 0 unless only planned material is wanted. Two tabs exist only when
 * search is allowed and the planned amount is non-zero; otherwise the single tab is search or
 * planned material depending on the flag.
 */
package adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.OrderRegistration;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ArticleListFragment;
import com.mivalin.nemofive.fragments.PlannedMaterialListFragment;

import java.util.UUID;

public class ArticleTabAdapter extends TabPagerAdapter {

	private final Context mContext;
	private final boolean mPlannedMatOnly;
	private final int mPlannedMatAmount;
	private final Task mTask;
	private final OrderRegistration mOrder;
	private final boolean mIsTransaction;
	private final String mTransactionType;
	private final UUID mWarehouseID;
	
	public ArticleTabAdapter(Context context, FragmentManager fm, boolean plannedMatOnly, 
			int plannedMatAmount, Task task, OrderRegistration order, boolean isTransaction, 
			String transactionType, UUID warehouseID) {
		super(fm);
		
		mContext = context;
		mPlannedMatOnly = plannedMatOnly;
		mPlannedMatAmount = plannedMatAmount;
		mTask = task;
		mOrder = order;
		mIsTransaction = isTransaction;
		mTransactionType = transactionType;
		mWarehouseID = warehouseID;
	}
	
	@Override
	public Fragment getItem(int position) {
		if(position == 0 && mPlannedMatOnly == false) {			
			return ArticleListFragment.newInstance(mTask, mOrder, mIsTransaction, mTransactionType, mWarehouseID);
		} else {
			// Reached for position 1, or for every position in planned-only mode; mTask must be
			// non-null here.
			return PlannedMaterialListFragment.newInstance(mTask.getId(), mOrder);
		}
	}

	@Override
	public int getCount() {
		// Example: flag false with amount 3 gives two tabs; flag false with amount 0 gives just
		// the search tab.
		if(mPlannedMatOnly == false && mPlannedMatAmount != 0) {
			return 2;
		}
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if(position == 0 && mPlannedMatOnly == false) {
			return Translation.Translate(mContext, R.string.search);
		} else {
			return Translation.Translate(mContext, R.string.planned_material);
		}
	}
}
