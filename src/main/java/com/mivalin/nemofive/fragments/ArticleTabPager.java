/*
 * Shows the articles for a task, an order or a stock transaction in a tabbed ViewPager whose pages
 * come from ArticleTabAdapter. The factories fill different arguments: the transaction form sets
 * TRANSACTION with a type and a warehouse, and the task form sets the task, the order and the
 * planned-material flag. onCreateView reads these back and loads the task and order from the
 * database. It then works out how many planned materials apply and hands everything to the
 * adapter.
 */
package com.mivalin.nemofive.fragments;

import adapters.ArticleTabAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.OrderRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.UUID;

import views.ViewPager;

public class ArticleTabPager extends BaseFragment {

    private static final String TRANSACTION = "TRANSACTION";
    private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";
    private static final String SHOWPLANNED = "SHOWPLANNED";
    private static final String WAREHOUSEID = "WAREHOUSEID";
    private static final String ORDERID = "ORDERID";

    private boolean isTransaction;
    private String mTransactionType;
    private Task mTask;
    private OrderRegistration mOrder;
    private boolean mShowPlanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ArticleFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These values are reset on each view creation, so values from an earlier view do not
		// survive when the arguments lack a key.
		isTransaction = false;
		mShowPlanned = false;
		UUID orderid = null;
		UUID warehouse = null;

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

		if (getArguments() != null) {
			orderid = (UUID) getArguments().getSerializable(ORDERID);
			isTransaction = getArguments().getBoolean(TRANSACTION, false);
			mTransactionType = getArguments().getString(TRANSACTIONTYPE);
			warehouse = (UUID) getArguments().getSerializable(WAREHOUSEID);
			mShowPlanned = getArguments().getBoolean(SHOWPLANNED, false);
		}

		if (orderid != null) {
            mOrder = NemoApplication.dbHelper.getMASObject(orderid, OrderRegistration.class);
        }

		if (mShowPlanned) {
            mTitle = Translation.Translate(inflater.getContext(), R.string.planned_material);
        } else {
            mTitle = Translation.Translate(inflater.getContext(), R.string.articles);
        }

        int plannedMaterialCount = 0;
        // Planned materials count only when the setting is on and the view is for a task alone,
        // not an order or a transaction. For example, a task with 4 planned materials and no order
        // gives 4, and the same task opened with an order gives 0.
        if (NemoApplication.getSettings().isPlannedMaterialsEnabled() && mOrder == null && !isTransaction && mTask != null && mTask.getPlannedMaterials() != null) {
            plannedMaterialCount = mTask.getPlannedMaterials().size();
        }

        View view = inflater.inflate(R.layout.tabview, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewpager_tab);
        viewPager.setAdapter(new ArticleTabAdapter(getActivity(), getChildFragmentManager(), mShowPlanned, plannedMaterialCount, mTask, mOrder, isTransaction, mTransactionType, warehouse));

        // The tab strip is hidden when the pager shows only planned material or when the planned
        // material count is 0.
        if (mShowPlanned || plannedMaterialCount == 0) {
            view.findViewById(R.id.tablayout_view).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * No order id is stored in this form, and TRANSACTION is true, so onCreateView leaves mOrder
     * unset and plannedMaterialCount at 0.
     */
    public static BaseFragment newInstance(String transactiontype, UUID storelocationid)
    {
        ArticleTabPager articleFragment = new ArticleTabPager();
        Bundle b = new Bundle();
		b.putBoolean(TRANSACTION, true);
        b.putString(TRANSACTIONTYPE, transactiontype);
        b.putSerializable(WAREHOUSEID, storelocationid);
        articleFragment.setArguments(b);
        return articleFragment;
    }

    public static BaseFragment newInstance(UUID taskid, UUID orderid)
    {
        // This form shows the full article list rather than planned material only.
        return newInstance(taskid, orderid, false);
    }

    public static BaseFragment newInstance(UUID taskid, UUID orderid, Boolean showPlanned)
    {
        ArticleTabPager articleFragment = new ArticleTabPager();
        Bundle b = new Bundle();
        b.putSerializable("TASKID", taskid);
        b.putSerializable(ORDERID, orderid);
		b.putBoolean(SHOWPLANNED, showPlanned);
        articleFragment.setArguments(b);
        return articleFragment;
    }
}
