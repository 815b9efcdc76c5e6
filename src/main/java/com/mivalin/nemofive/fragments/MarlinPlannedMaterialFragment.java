/*
 * Lists the planned materials of a MarlinTask passed in through the fragment arguments. A
 * ViewSwitcher holds the list and a sync-status view. Once the adapter has been set, the switcher
 * is turned back to the list. Without a task, only an empty FrameLayout is shown and no list is
 * built.
 */
package com.mivalin.nemofive.fragments;

import adapters.MarlinPlannedMaterialsAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import businessobjects.Marlin.MarlinTask;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.MarlinPlannedMaterialComparator;

import java.util.Collections;
import java.util.List;

import views.StickyListHeadersListView;

public class MarlinPlannedMaterialFragment extends BaseFragment {
    private StickyListHeadersListView mPlannedMaterialListView;
    private ViewSwitcher mTaskSwitcher;
    private MarlinTask mTask;
    protected static final String MARLINTASK = "MARLINTASK";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // New Relic
        NewRelic.setInteractionName("MarlinPlannedMaterialFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null)
            mTask = (MarlinTask)getArguments().getSerializable(MarlinPlannedMaterialFragment.MARLINTASK);

        FrameLayout root = new FrameLayout(inflater.getContext());
        if(mTask != null){
            // The switcher and list view exist only when a task is present; setLoading relies on
            // mTaskSwitcher being non-null.
            mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.planned_material_list, root, false);
            mPlannedMaterialListView = mTaskSwitcher.findViewById(R.id.listview_planned_materials);
            root.addView(mTaskSwitcher);
        }
        // fillList returns early when there is no task, so it is safe to call even when nothing
        // was inflated.
        fillList();
        return root;
    }

    private void fillList(){
        if(mTask==null)
            return;

        // The list is left as a raw type, so the comparator and adapter receive it unchecked.
        List listPlannedMaterial = mTask.getPlannedMaterials();
        // The comparator sort, keyed on the articleSort setting, is applied only when
        // sortPlannedMaterials() returns false, and it reorders the returned list in place.
        if(!NemoApplication.getSettings().sortPlannedMaterials()) {
            Collections.sort(listPlannedMaterial, new MarlinPlannedMaterialComparator(NemoApplication.getSettings().articleSort()));
        }

        MarlinPlannedMaterialsAdapter adapter = new MarlinPlannedMaterialsAdapter(getContext(), listPlannedMaterial);
        mPlannedMaterialListView.setAdapter(adapter);
        // The list is filled synchronously, so any sync-status view is switched away from right
        // after the adapter is set.
        setLoading(false);
    }

    /**
     * With loading true, the switcher moves forward only from child 0. With loading false, it
     * steps back only while the sync_status view is showing, so repeated calls do not cycle the
     * children.
     */
    public void setLoading(boolean loading){
        if(loading){
            if(mTaskSwitcher.getDisplayedChild() == 0){
                mTaskSwitcher.showNext();
            }
        } else {
            if(mTaskSwitcher.getCurrentView().getId() == R.id.sync_status){
                mTaskSwitcher.showPrevious();
            }
        }
    }

    public static BaseFragment newInstance(MarlinTask task) {
        MarlinPlannedMaterialFragment fragment = new MarlinPlannedMaterialFragment();

        // A null task leaves the arguments unset, which onCreateView treats as no task.
        if(task != null) {
            Bundle b = new Bundle();
            b.putSerializable(MARLINTASK, task);
            fragment.setArguments(b);
        }

        return fragment;
    }
}
