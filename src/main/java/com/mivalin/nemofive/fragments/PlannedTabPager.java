/*
 * Hosts a tabbed pager for planned materials and planned equipment. It counts the planned rows of
 * each kind and picks the title from those counts. It passes the counts to PlannedTabAdapter,
 * which builds the pages, and hides the tab strip unless both kinds exist.
 */
package com.mivalin.nemofive.fragments;

import adapters.PlannedTabAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import views.ViewPager;

public class PlannedTabPager extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("PlannedTabPager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Are there any equipment or materials at all
        int materials = NemoApplication.dbHelper.getPlannedCount(PlannedMaterial.getTable());
        // Example: 3 materials and 0 equipment give the planned_material title and hidden tabs. 2
        // and 4 give the combined planned title with tabs shown. 0 and 0 also fall through to
        // planned_material.
        int equipment = NemoApplication.dbHelper.getPlannedCount(PlannedEquipment.getTable());

        // Title depends on which kinds of planned items exist
        mTitle = Translation.Translate(inflater.getContext(), materials > 0 && equipment > 0 ? R.string.planned : equipment > 0 ? R.string.planned_equipment : R.string.planned_material);

        View rootView = inflater.inflate(R.layout.tabview, container, false);

        ViewPager pager = rootView.findViewById(R.id.viewpager_tab);
        // Child fragments go to the child fragment manager, so the pages belong to this fragment
        // rather than to the activity.
        pager.setAdapter(new PlannedTabAdapter(getActivity(), getChildFragmentManager(), materials, equipment));

        // Only one kind present, so hide the tabs
        if (materials == 0 || equipment == 0) {
            // With only one kind, or none, the tab strip is hidden and the pager alone is shown.
            rootView.findViewById(R.id.tablayout_view).setVisibility(View.GONE);
        }

        return rootView;
    }

    public static BaseFragment newInstance() {
        return new PlannedTabPager();
    }
}
