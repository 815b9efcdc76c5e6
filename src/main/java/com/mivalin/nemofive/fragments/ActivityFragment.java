/*
 * Offers the activity codes a user may start, laid out as buttons in three groups, for a given
 * task or with no task at all. onCreateView loads the task, the current task and activity, keeps
 * each enabled code whose isPossible check passes, and sorts it into one of three layouts by its
 * group number. A tap starts that activity, asking first for an indirect hour code where one
 * applies, or, for working codes on a task, starts the task and moves to its registrations menu.
 * Other taps return through goBack, which prefers letting a finish screen on the stack close the
 * flow.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import businessobjects.MAS.MAS;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Task;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.IndirectHourcode;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.ActivityButton;

public class ActivityFragment extends BaseFragment {

    /**
     * Null when the fragment was created without a task ID, which changes which codes are possible
     * and how buttons are built.
     */
    private Task mTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ActivityFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.activity);
        View v = null;

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        Task oTask = NemoApplication.dbHelper.getCurrentTask((MainActivity) getActivity());
        MASActivity oActivity = NemoApplication.dbHelper.getCurrentActivity();

        // True when there is no task or it is the current one; with a task but no current task the
        // ID is compared with null and gives false.
        boolean bIsCurrentTask = (mTask == null) ||
                mTask.getId().equals((oTask != null ? oTask.getId() : null));

        v = inflater.inflate(R.layout.activity, container, false);
        final LinearLayout gview1 = v.findViewById(R.id.gridview1);
        final LinearLayout gview2 = v.findViewById(R.id.gridview2);
        final LinearLayout gview3 = v.findViewById(R.id.gridview3);
        final List<Activitycode> aEnabledGroup1 = new ArrayList<Activitycode>();
        final List<Activitycode> aEnabledGroup2 = new ArrayList<Activitycode>();
        final List<Activitycode> aEnabledGroup3 = new ArrayList<Activitycode>();
        List<Activitycode> lActivitycode = MAS.getCodes(Activitycode.class, null, null);

        // The task's own ID is passed in, so the result can depend on which task is being looked
        // at.
        boolean boIsThereATaskStarted = NemoApplication.dbHelper.isThereAnActiveTask(mTask != null ? mTask._id : null);
        for (Activitycode code : lActivitycode) {
            if (code.isPossible(mTask, oActivity, bIsCurrentTask, boIsThereATaskStarted) && code.isEnabled()) {
                // Codes report group 1 or 2 to land in the first two layouts; any other number
                // falls through to the third.
                switch (code.getGroup(mTask != null)) {
                    case 1:
                        aEnabledGroup1.add(code);
                        break;
                    case 2:
                        aEnabledGroup2.add(code);
                        break;
                    default:
                        aEnabledGroup3.add(code);
                        break;
                }
            }
        }

        // Each group is sorted on its own, so order is only kept within a layout.
        Collections.sort(aEnabledGroup1);
        Collections.sort(aEnabledGroup2);
        Collections.sort(aEnabledGroup3);
        createButtons(gview1, aEnabledGroup1);
        createButtons(gview2, aEnabledGroup2);
        createButtons(gview3, aEnabledGroup3);
        return v;
    }

    private void createButtons(LinearLayout gridview, List<Activitycode> aEnabledGroup) {
        gridview.removeAllViews();

        // An empty group's layout is hidden so it takes no space; a non-empty one is made visible
        // again.
        if(aEnabledGroup.isEmpty()){
            gridview.setVisibility(View.GONE);
            return;
        }else{
            gridview.setVisibility(View.VISIBLE);
        }

        for (final Activitycode aC : aEnabledGroup) {
            // The flag says whether a task is in context, matching the flag used for getGroup
            // above.
            final ActivityButton button = new ActivityButton(aC,  (mTask != null) ? true : false, getActivity());
            button.setPadding(10,10,10,10);
            button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            button.setOnClickListener(onActivityClick);
            gridview.addView(button);
        }

    }


    private final View.OnClickListener onActivityClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final ActivityButton button = (ActivityButton) view;
            final Activitycode aC = button.getCode();

            List lIndirectHourCodes = MAS.getCodes(IndirectHourcode.class, null, null);

            // The chooser appears only for the "Indirect" code when indirect hour codes exist;
            // with none, the code falls to the else branch and starts without a chosen code.
            if (aC.internalcode.equals("Indirect") && !lIndirectHourCodes.isEmpty()) {
                if (getContext() != null)
                    Dialogs.ChooseCode(getContext(), Translation.Translate(getContext(), R.string.choose_code), lIndirectHourCodes, null, false, false, (code, value) -> {
                        // Runs only after the user picks a code in the dialog; closing it without
                        // a choice starts nothing.
                        MASActivity.startActivity((MainActivity) getActivity(), aC, code, mTask, null, null);
                        goBack();
                    });
            } else {
                // These three codes on a task start the task itself instead of a plain activity,
                // with the callback below run afterwards.
                if (mTask != null && ("Administration".equals(aC.internalcode) || "Labour".equals(aC.internalcode) || "Travel".equals(aC.internalcode))) {
                    Callable<Void> callback = () -> {
                        if (getActivity() != null) {
                            // Reuses an existing registrations menu on the back stack if there is
                            // one, otherwise a new one is shown under the same tag.
                            Fragment f = ((MainActivity) getActivity()).backToFragment("RegistrationsMenu");
                            String mTaskDescription = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
                            // The second status bar field is used only when the first gives an
                            // empty text.
                            mTaskDescription = mTaskDescription.isEmpty() ? mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null) : mTaskDescription;
                            // Joined with ": " after the translated registrations label to form
                            // the menu title.
                            mTaskDescription = Utils.join(": ", Translation.Translate(getActivity(), R.string.registrations), mTaskDescription);
                            if (f == null) {
                                ((MainActivity) getActivity()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), mTaskDescription, mTask.getId(), "RegistrationsMenu"), "RegistrationsMenu");
                            } else {
                                TilePager tp = (TilePager) f;
                                tp.taskUpdate(mTask.getId());
                                tp.setTitle(mTaskDescription);
                            }
                        }
                        return null;
                    };
                    // The chosen activity code is passed along, so starting the task also records
                    // which of the three activities began.
                    mTask.startTask((MainActivity) getActivity(), "Started", callback, null, true, aC);
                } else {
                    MASActivity.startActivity((MainActivity) getActivity(), aC, mTask, null);
                    goBack();
                }
            }
        }
    };

    /**
     * A finish-flow fragment on the stack is told to stop finishing, with false as argument, and
     * handles navigation itself; otherwise this fragment is simply popped.
     */
    private void goBack() {
        if (getActivity() != null) {
            FinishFragmentBase f = (FinishFragmentBase) ((MainActivity) getActivity()).getFinishbaseFragmentOnStack();
            if (f != null) {
                f.stopTaskFinish(false);
            } else {
                ((MainActivity) getActivity()).popBackStack();
            }
        }
    }

    public static BaseFragment newInstance(UUID aTaskID) {
        ActivityFragment fragment = new ActivityFragment();
        // With no task ID no arguments are set at all, and onCreateView then runs in its no-task
        // mode.
        if (aTaskID != null) {
            Bundle args = new Bundle();
            args.putSerializable("TASKID", aTaskID);
            fragment.setArguments(args);
        }
        return fragment;
    }

}
