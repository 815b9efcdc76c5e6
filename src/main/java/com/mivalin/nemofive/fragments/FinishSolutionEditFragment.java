/*
 * Adapts the solution editor for the finish flow. It reuses the parent's view, turns the save
 * button into a forward chevron and hides the delete button. After saveSolution succeeds, it moves
 * on with nextStep.
 */
package com.mivalin.nemofive.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.R;

import views.DiscloseImageView;

public class FinishSolutionEditFragment extends SolutionEditFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishSolutionEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        postCreateView();
        // The parent's return value is ignored; the root is read from mFrameLayout, which this
        // call must have filled.
        super.onCreateView(inflater, parent, savedInstanceState);
        updateButtons();
        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the button setup after the parent handles a configuration change.
        updateButtons();
    }

    private void updateButtons()
    {
        DiscloseImageView discloseImageView = mFrameLayout.findViewById(R.id.saveButton);
        // The click listener is attached even without a context; only the icon and colour need
        // one.
        discloseImageView.setOnClickListener(onClick);
        if (getContext() != null)
        {
            discloseImageView.setIconResource(getContext().getString(R.string.chevronrighticon));
            discloseImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_disclose_pca));
        }

        mFrameLayout.findViewById(R.id.deleteButton).setVisibility(View.GONE);
    }

    /****************************************
     * Events
     ****************************************/
    private final View.OnClickListener onClick = view -> {
        if (view.getId() == R.id.saveButton)
        {
            // Stays on this step when saveSolution fails.
            if (saveSolution())
                nextStep();
        }
    };

}
