/*
 * Shows one stored task read-only and lets the user set a new duration and a distribution
 * description before planning it again. onCreateView loads the Task for mTaskID from the database.
 * When the task exists, createView inflates the form into a FrameLayout and fillForm fills it. The
 * plan button calls reallocate, which checks the duration and opens TaskPlanrangeFragment with the
 * duration in minutes and the description. On a configuration change the form is rebuilt in place,
 * and the entered duration is carried across through a Bundle.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import businessobjects.MAS.Address;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.math.BigDecimal;
import java.util.UUID;

import views.EditDuration;
import views.EditLabeledText;
import views.EditNumber;

public class ReallocateMarlinFragment extends BaseFragment {
    /**
     * Outer container that is returned as the fragment's view; it is kept so the form inside can
     * be removed and rebuilt without replacing the fragment's root view.
     */
    private FrameLayout mFrameLayout;
    private View mTaskDetailsView;
    private EditLabeledText mDistributionDescription;
    /**
     * Editable duration; saveState, restoreState and reallocate all read it, so it must be created
     * by fillForm before any of them runs.
     */
    private EditDuration mDuration;
    /**
     * Stays null when there is no task id or no matching row, and then the fragment shows only an
     * empty frame.
     */
    private Task mTaskToReallocate;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NewRelic.setInteractionName("ReallocateMarlinFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.reallocate);
        mFrameLayout = new FrameLayout(inflater.getContext());
        // The database is only queried when an id is present.
        if (mTaskID != null)
            mTaskToReallocate = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        // createView and fillForm must run in this order, because fillForm looks up its groups
        // inside mTaskDetailsView.
        if (mTaskToReallocate != null) {
            createView(inflater);
            fillForm();
        }
        return mFrameLayout;
    }

    private void createView(LayoutInflater layoutInflater) {
        // The layout is inflated with attachToRoot false and then added by hand, so the inflated
        // root is what mTaskDetailsView holds.
        mTaskDetailsView = layoutInflater.inflate(R.layout.reallocatetask, mFrameLayout, false);
        mFrameLayout.addView(mTaskDetailsView);
    }

    private void fillForm() {
        CustomerDetails customerDetails= mTaskToReallocate.getCustomerDetails();
        TaskDetails taskDetails = mTaskToReallocate.getDetails();
        Address address = customerDetails.getAddress();
        ViewGroup task = mTaskDetailsView.findViewById(R.id.task_assignment1);
        ViewGroup customer = mTaskDetailsView.findViewById(R.id.task_assignment2);
        ViewGroup phone = mTaskDetailsView.findViewById(R.id.task_assignment3);
        ViewGroup duration = mTaskDetailsView.findViewById(R.id.task_assignment4);
        ViewGroup caller = mTaskDetailsView.findViewById(R.id.task_assignment5);
        ViewGroup description = mTaskDetailsView.findViewById(R.id.task_assignment6);
        ViewGroup comment = mTaskDetailsView.findViewById(R.id.task_assignment7);
        ViewGroup distribution = mTaskDetailsView.findViewById(R.id.task_assignment8);


        // Clearing every group first keeps the layout's placeholder children out and prevents
        // duplicate rows if the form is filled again.
        task.removeAllViews();
        customer.removeAllViews();
        phone.removeAllViews();
        duration.removeAllViews();
        caller.removeAllViews();
        description.removeAllViews();
        comment.removeAllViews();
        distribution.removeAllViews();


        Utils.Views.addLabeledValue(getContext(), task, R.string.task, Utils.join(" - ", mTaskToReallocate.getTaskid(), mTaskToReallocate.getWorkorderid()), Utils.join(" ", taskDetails.getVisittype().externalcode, taskDetails.getVisittype().getDescription()), Utils.join(" ", taskDetails.getReportcode().externalcode, taskDetails.getReportcode().getDescription()));
        if (taskDetails.project != null) {
            Utils.Views.addLabeledValue(getContext(), task, R.string.project, taskDetails.project.number, (taskDetails.project.projectinfo != null) ? taskDetails.project.projectinfo.description:null, taskDetails.project.part, (taskDetails.project.partinfo != null) ? taskDetails.project.partinfo.description:null);
        }
        Utils.Views.addLabeledValue(getContext(), customer, R.string.work_address, Utils.join(" ", address.getExternalcode(), address.getName()), Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()), Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()), Utils.join(" ", address.getState(), address.getCountry().getName()));
        Utils.Views.addLabeledValue(getContext(), phone, R.string.telephone, Utils.formatPhoneNumber(address.phone));
        Utils.Views.addLabeledValue(getContext(), phone, R.string.mobile, Utils.formatPhoneNumber(address.mobile));
        Utils.Views.addLabeledValue(getContext(), phone, R.string.mobile, Utils.formatPhoneNumber(address.mobile2));

        // Duration and description editors are built in code and recreated on every fill, so any
        // earlier instance is replaced.
        mDuration = new EditDuration(getContext());
        mDuration.setLabelText(Translation.Translate(mDuration.getContext(), R.string.duration));
        mDuration.setLabelWeight(0.35f);
        mDuration.setContentWeight(0.65f);
        mDuration.setLabelAlign(EditNumber.align_right);
        // 10 dp is converted to pixels and truncated to an int by the cast.
        int spacing = (int)Utils.Views.getDpPixels(mDuration.getContext(),10);
        mDuration.setSpacing(spacing);
        mDuration.setInterval(15);
        // A task with no stored duration starts at a zero Duration rather than an empty field, so
        // reallocate accepts it unless the user clears the field.
        if (mTaskToReallocate.getDetails().duration != null)
            mDuration.setDuration(mTaskToReallocate.getDetails().duration);
        else
            mDuration.setDuration(new Duration(0L));

        duration.addView(mDuration);

        Utils.Views.addLabeledValue(getContext(), duration, R.string.priority, mTaskToReallocate.getDetails().getPriority());

        Utils.Views.addLabeledValue(getContext(), caller, R.string.call, taskDetails.getCaller().name, taskDetails.getReference());
        Utils.Views.addLabeledValue(getContext(), description, R.string.description, taskDetails.getDescription1(), taskDetails.getDescription2());
        Utils.Views.addLabeledValue(getContext(), comment, R.string.comment, mTaskToReallocate.getDetails().getComments());

        mDistributionDescription  = new EditLabeledText(getContext());
        mDistributionDescription.setLabelText(Translation.Translate(mDistributionDescription.getContext(), R.string.description));
        mDistributionDescription.setLabelWeight(0.35f);
        mDistributionDescription.setContentWeight(0.65f);
        mDistributionDescription.setLabelAlign(EditLabeledText.align_right);
        spacing = (int)Utils.Views.getDpPixels(mDistributionDescription.getContext(),10);
        mDistributionDescription.setSpacing(spacing);
        mDistributionDescription.setMaxLength(100);
        distribution.addView(mDistributionDescription);

        // Groups left without children are hidden. The duration and distribution groups always
        // hold the editor added above, so they stay visible.
        task.setVisibility(task.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        customer.setVisibility(customer.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        phone.setVisibility(phone.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        duration.setVisibility(duration.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        caller.setVisibility(caller.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        description.setVisibility(description.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        comment.setVisibility(comment.getChildCount() == 0 ? View.GONE:View.VISIBLE);
        distribution.setVisibility(distribution.getChildCount() == 0 ? View.GONE:View.VISIBLE);

        mTaskDetailsView.findViewById(R.id.planButton).setOnClickListener(onClick);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The form is rebuilt with the new configuration's resources. Only the duration survives
        // the rebuild, through the local Bundle.
        super.onConfigurationChanged(newConfig);

        // Skipped while the fragment is not attached to an activity or has no task to show.
        if (getActivity() != null && mTaskToReallocate != null) {
            Bundle bundle = new Bundle();
            LayoutInflater layoutInflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The duration must be saved before fillForm runs, because fillForm resets the field
            // to the task's stored value.
            saveState(bundle);

            mFrameLayout.removeAllViews();

            createView(layoutInflater);
            fillForm();

            restoreState(bundle);
        }
    }

    /**
     * Stores the duration as milliseconds; nothing is stored when the field holds no valid
     * duration.
     */
    private void saveState (Bundle bundle) {
        if (mDuration != null && mDuration.getDuration() != null)
            bundle.putLong("duration", mDuration.getDuration().getTime());
    }

    private void restoreState (Bundle bundle) {
        // A missing "duration" key means the field was cleared, so it is cleared again and the
        // duration stays null.
        if (bundle.containsKey("duration"))
            mDuration.setDuration(new Duration(bundle.getLong("duration")));
        else
            mDuration.setText("");
    }

    /**
     * A null duration means the field is empty or invalid, so a warning is shown instead of
     * navigating.
     */
    private void reallocate() {
        if (mDuration.getDuration() == null) {
            if (getContext() != null) {
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.invalid_duration),
                        Translation.Translate(getContext(), R.string.ok),
                        null);
            }
        } else {
            if (getActivity() != null) {
                // duration in minutes
                BigDecimal minutes = new BigDecimal(mDuration.getDuration().getTime() / 60L / 1000L);
                ((MainActivity)getActivity()).showFragment(TaskPlanrangeFragment.newInstance(mTaskToReallocate._id, mTaskToReallocate.workorderid, mTaskToReallocate.taskid, null, minutes, false, mDistributionDescription.getValue()));

            }
        }
    }
    /**
     * With a null taskId no arguments are set on the fragment.
     */
    public static BaseFragment newInstance(UUID taskId) {
        Bundle bundle;
        ReallocateMarlinFragment reallocateMarlinFragment = new ReallocateMarlinFragment();
        if (taskId != null) {
            bundle = new Bundle();
            bundle.putSerializable("TASKID", taskId);
            reallocateMarlinFragment.setArguments(bundle);
        }
        return reallocateMarlinFragment;
    }

    /**
     * One listener handles clicks and acts only on the plan button.
     */
    private final View.OnClickListener onClick= view -> {
            if (view.getId() == R.id.planButton)
                reallocate();
    };

}
