/*
 * Drives one step of a multi-step task-finish flow, and is the base class for each step screen.
 * The static newInstance looks up the step name at an index in the configured list of finish
 * steps. It packs the task id, state registration and step list into arguments and builds the
 * matching step screen, moving on to the next index when the name is not recognised. On view
 * creation, postCreateView reads those arguments back, loads the task and saves a temporary finish
 * status. It then either stops the running activity's hours at the flagged step or switches to an
 * Administration activity, remembering the previous one. nextStep shows the next step, offers to
 * continue with the next task of a bundle, or confirms finishing; stopTaskFinish and goBack then
 * unwind the fragment stack, and onPause/onDestroy keep and restore the remembered activity.
 */
package com.mivalin.nemofive.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import businessobjects.GetLocationListener;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskTempStatus;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Settings.FinishFragment;
import businessobjects.MDS.Translation;
import businessobjects.Registration.StateRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class FinishFragmentBase extends BaseFragment {
    /**
     * Compared with the settings value finishBackTo() in goBack to choose the task list as the
     * return target.
     */
    public static final String BACKTOTASKLIST = "tasklist";
    /**
     * Keys of the arguments bundle written by newInstance and read in postCreateView; ACTIVITYCODE
     * and OLDTASKID are also written back in onPause.
     */
    private static final String FINISHINDEX = "FINISHINDEX";
    private static final String FINISHFRAGMENTS = "FINISHFRAGMENTS";
    private static final String STATE = "STATE";
    private static final String DEFERREDSIGNATURE = "DEFERREDSIGNATURE";
    private static final String ACTIVITYCODE = "ACTIVTYCODE";
    private static final String OLDTASKID = "OLDTASKID";
    private static final String FIRSTFINISHFRAGMENT = "FIRSTFINISHFRAGMENT";

    /**
     * Registration being finished; its code selects the step list and its fields are copied into
     * the temporary task status.
     */
    protected StateRegistration mStateFinished;
    protected Task mTask;
    /**
     * When true, goBack returns to SignatureListFragment instead of the task list or main menu.
     */
    protected Boolean mDeferredSignature;
    /**
     * Code and task id of the activity that was running before this flow switched to
     * Administration; null code means no switch happened, and onDestroy uses both to restart it.
     */
    protected String mOldActivityCode;
    protected UUID mOldActivityTaskId;
    /**
     * True only for a fragment created without an explicit step list, so only that fragment starts
     * Administration and undoes it in onDestroy.
     */
    protected Boolean mFirstFinishFragment = false;
    /**
     * Position of this step in mFinishFragments; the next step is mFinishIndex + 1.
     */
    private int mFinishIndex;
    private List<FinishFragment> mFinishFragments;
    /**
     * The same Bundle object as getArguments(), kept so onPause can update the old-activity values
     * in place.
     */
    private Bundle mArguments;

    /**
     * Subclasses call this at the start of onCreateView, before they use mTask or
     * mFinishFragments. It restores the arguments, loads the task via mTaskID and persists the
     * temporary status, then handles the running activity.
     */
    protected void postCreateView() {
        if (getArguments() != null) {
            mFinishIndex = getArguments().getInt(FINISHINDEX);
            mStateFinished = (StateRegistration) getArguments().getSerializable(STATE);
            mDeferredSignature = getArguments().getBoolean(DEFERREDSIGNATURE, false);
            mOldActivityCode = getArguments().getString(ACTIVITYCODE);
            mOldActivityTaskId = (UUID) getArguments().getSerializable(OLDTASKID);
            mFirstFinishFragment = getArguments().getBoolean(FIRSTFINISHFRAGMENT, false);
            // The step list is wrapped in FinishFragmentSetting so the whole List can be stored as
            // one Serializable value.
            FinishFragmentSetting finishFragmentSetting = (FinishFragmentSetting) getArguments().getSerializable(FINISHFRAGMENTS);
            if(finishFragmentSetting != null) {
                mFinishFragments = finishFragmentSetting.finishFragments;
            }


            mArguments = getArguments();
        }
        if(mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            // Reuses the stored temporary status if there is one, so each step's view creation
            // rewrites it with the current state.
            saveTempStatus(NemoApplication.dbHelper.getTaskTempStatus(mTaskID));
        }
        MASActivity currentActivity = NemoApplication.dbHelper.getCurrentActivity();

        if (mTask != null) {

            // Falls back to the settings' step list for this task and state code when the
            // arguments carried none.
            if (mFinishFragments == null) {
                mFinishFragments = NemoApplication.getSettings().getFinishFragments(mTask, mStateFinished.code.internalcode);
            }

            if (currentActivity != null) {

                //Start Administration itself
                if (!NemoApplication.getSettings().startAdministrationOnFinish()) {
                    // Only the first step with getStopActivity set counts, and hours stop only
                    // when that step is this one. Example: flags at indexes 1 and 3 with
                    // mFinishIndex 3 break at 1 and stop nothing.
                    for (int i = 0; i < mFinishFragments.size(); i++) {
                        if (mFinishFragments.get(i).getStopActivity()) {

                            //if i == finishIndex te activity opslaan
                            if (i == mFinishIndex) {
                                stopTimeStampHours(currentActivity);
                            }
                            break;
                        }
                    }
                } else {
                    // if it starts Administration
                    if (!currentActivity.code.internalcode.equals("Administration") && mOldActivityCode == null && mFirstFinishFragment) {
                        mOldActivityCode = currentActivity.code.internalcode;
                        mOldActivityTaskId = currentActivity.task_id;

                        MASActivity.startActivity((MainActivity) getActivity(), Activitycode.fromInternalcode("Administration"), mTask, null);
                    }
                }
            }
        } else {
            // Without a task there is nothing to finish, so the flow is popped off the stack
            // without the goBack navigation.
            stopTaskFinish(false);
        }
    }

    /**
     * Acts only when the running activity belongs to this task. createActivityHourRegistrations
     * fills timestampsToSave and returns a registration id, and the list is saved in one call. The
     * setting is in minutes, e.g. 480 gives 28,800,000 ms; a value of zero or less turns the
     * too-many-hours check off.
     */
    private void stopTimeStampHours(MASActivity currentActivity) {
        List timestampsToSave = new ArrayList<>();
        if (mTask._id.equals(currentActivity.task_id)) {
            UUID timeRegistrationId = mTask.createActivityHourRegistrations(currentActivity, timestampsToSave);
            int maxDurationActivity = NemoApplication.getSettings().maxDurationActivity() * 60 * 1000;
            Date now = Time.now();
            Duration activityDuration = new Duration(now.getTime() - currentActivity.starttimestamp.getTime());
            if (!timestampsToSave.isEmpty()) {
                NemoApplication.dbHelper.saveRegistrations(timestampsToSave, mTask);
            }
            // The too-many-hours screen opens only when a registration was created and the
            // activity has run longer than the limit.
            if (timeRegistrationId != null && maxDurationActivity > 0 && activityDuration.getTime() > maxDurationActivity) {
                if (getActivity() != null)
                    MASActivity.changeTooManyHours((MainActivity) getActivity(), mTask, timeRegistrationId);
            }
        }
    }

    protected final View.OnClickListener onNextClick = view -> nextStep();

    /**
     * On the last step the button becomes a finish button with a check icon. Example: 3 steps at
     * index 2 gives 3 >= 3. A null listener falls back to onNextClick.
     */
    protected void setNextButton(DiscloseImageView nextButton, View.OnClickListener clickListener) {
        if (mFinishIndex + 1 >= mFinishFragments.size() && getContext() != null) {
            nextButton.setLabelText(Translation.Translate(getContext(), R.string.finish));
            nextButton.setIconResource(getContext().getString(R.string.checkcircleoicon));
        }
        nextButton.setOnClickListener(clickListener == null ? onNextClick : clickListener);
    }

    /**
     * Copies code, email, performance indicator, signature and reason from the state, plus the
     * task's bundle code, into the status and writes it with replaceObject. It does nothing
     * without a task, and other fields such as deferredSignature keep their current values.
     */
    private void saveTempStatus(TaskTempStatus taskTempStatus) {
        if (mTask != null) {
            if (taskTempStatus == null) {
                taskTempStatus = new TaskTempStatus();
            }
            taskTempStatus.taskid = mTask.getId();
            taskTempStatus.code = mStateFinished.code;
            taskTempStatus.email = mStateFinished.email;
            taskTempStatus.performanceindicator = mStateFinished.performanceindicator;
            taskTempStatus.signature = mStateFinished.getSignature();
            taskTempStatus.reason = mStateFinished.getReason();
            taskTempStatus.bundlecode = mTask.getDetails().bundlecode;

            NemoApplication.dbHelper.replaceObject(taskTempStatus);
        }
    }

    /**
     * Marks the stored status as having a deferred signature, then starts the Idle activity and
     * runs goBack from its callback; it does nothing when no status is stored.
     */
    protected void deferSignature() {
        TaskTempStatus taskTempStatus = NemoApplication.dbHelper.getTaskTempStatus(mTaskID);
        if (taskTempStatus != null) {
            taskTempStatus.deferredSignature = true;
            saveTempStatus(taskTempStatus);
            Callable action = () -> {
                goBack();
                return null;
            };

            MASActivity.startActivity((MainActivity) getActivity(), Activitycode.fromInternalcode("Idle"), null, null, null, action);
        }
    }

    public void nextStep() {
        int index = mFinishIndex + 1;

        if (getActivity() != null && getContext() != null && mTask != null) {
            // Bundle handling applies only to a bundled task when the settings don't finish the
            // whole bundle together.
            if (mTask.isBundledTask() && !NemoApplication.getSettings().finishBundle()) {
                // Bij een bundel taak
                // Geef een melding voor de volgende taak uit de bundel
                List<UUID> unfinishedTasks = mTask.getBundleUnfinishedTasks();

                Task bundledNextTask =
                        !unfinishedTasks.isEmpty() ? NemoApplication.dbHelper.getMASObject(unfinishedTasks.get(0), Task.class) : null;
                // When no unfinished bundle task can be loaded, this behaves like the plain flow.
                if (bundledNextTask == null) {

                    if (index < mFinishFragments.size()) {
                        // finishfragment nog niet compleet, dus een naar volgende fragment
                        ((MainActivity) getActivity()).showFragment(newInstance(index, mTask, mStateFinished, mDeferredSignature, mFinishFragments, null));
                    } else {
                        finishDialog();
                    }

                } else {
                    // Er is nog een taak die bij de bundel hoort
                    String currentStepName = "";
                    if (mFinishFragments.size() > index && index >= 0) {
                        currentStepName = mFinishFragments.get(index).getName();
                    }
                    // Overview, signature, customer signature and print steps are held back while
                    // other bundle tasks remain; reaching one, or the end, asks whether to go on
                    // to the next task instead. Example: steps [hours, signature] at index 0 give
                    // next name "signature", so the dialog shows. OK passes true to bundledTask
                    // and the other button passes false.
                    if (index < mFinishFragments.size() && !currentStepName.equals("overview") && !currentStepName.equals("signature") && !currentStepName.equals("customersignature") && !currentStepName.equals("print")) {
                        ((MainActivity) getActivity()).showFragment(newInstance(index, mTask, mStateFinished, mDeferredSignature, mFinishFragments, null), null);
                    } else {
                        Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.bundle),
                                String.format(Translation.Translate(getContext(), R.string.bundle_message), unfinishedTasks.size()),
                                Translation.Translate(getContext(), R.string.no), Translation.Translate(getContext(), R.string.yes),
                                view -> bundledTask(view.getId() == R.id.okButton, bundledNextTask));
                    }
                }
            } else {
                if (index < mFinishFragments.size()) {
                    // finishfragment nog niet compleet, dus een naar volgende fragment
                    ((MainActivity) getActivity()).showFragment(newInstance(index, mTask, mStateFinished, mDeferredSignature, mFinishFragments, null), null);
                } else {
                    finishDialog();
                }
            }
        }
    }

    /**
     * Runs after Labour has started on the next bundle task: it returns to the registrations menu,
     * or creates it, for that task. The title joins "Registrations" and a description, using
     * statusBarDescription2 when the first field is empty.
     */
    private void bundledTaskStartCallBack(Task nextTaskInBundle) {
        if (getActivity() != null && getContext() != null) {
            Fragment fragmentRegistrationMenu = ((MainActivity) getActivity()).backToFragment("RegistrationsMenu");

            String description = nextTaskInBundle.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
            if (description.isEmpty()) description = nextTaskInBundle.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);
            String menuTitle = Utils.join(": ", Translation.Translate(getContext(), R.string.registrations), description);

            if (fragmentRegistrationMenu == null) {
                ((MainActivity) getActivity()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), menuTitle, nextTaskInBundle._id, "RegistrationsMenu"),
                        "RegistrationsMenu");
            } else {
                ((TilePager) fragmentRegistrationMenu).taskUpdate(nextTaskInBundle._id);
                ((TilePager) fragmentRegistrationMenu).setTitle(menuTitle);
            }
        }
    }

    /**
     * Runs once Idle has started: it first unwinds the finish flow with goBack, then, if chosen,
     * starts Labour on the next task with the same location and opens its menu from the Labour
     * callback.
     */
    private void interruptBundledTaskCallback(boolean goToLabour, Task nextTaskInBundle, Location location) {
        stopTaskFinish(true);
        if (goToLabour) {
            Callable action = () -> {
                bundledTaskStartCallBack(nextTaskInBundle);
                return null;
            };

            MASActivity.startActivity((MainActivity) getActivity(), Activitycode.fromInternalcode("Labour"), null, nextTaskInBundle, null, action, location);
        }

    }

    /**
     * Starts the Idle activity once the last location lookup finishes, passing the location on
     * success and null on failure. The chain therefore runs Idle, unwind, optional Labour, then
     * the registrations menu.
     */
    private void bundledTask(boolean goToLabour, Task nextTaskInBundle) {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            mainActivity.getLastLocation(new GetLocationListener() {
                @Override
                public void onSuccess(Location currentLocation) {

                    Callable action = () -> {
                        interruptBundledTaskCallback(goToLabour, nextTaskInBundle, currentLocation);
                        return null;
                    };
                    MASActivity.startActivity(mainActivity, Activitycode.fromInternalcode("Idle"), null, null, null, action, currentLocation);
                }

                @Override
                public void onFailure() {
                    Callable action = () -> {
                        interruptBundledTaskCallback(goToLabour, nextTaskInBundle, null);
                        return null;
                    };
                    MASActivity.startActivity(mainActivity, Activitycode.fromInternalcode("Idle"), null, null, null, action, null);
                }
            });
        }

    }

    /**
     * Only OK finishes the task; stopTaskFinish(true) runs from finishTask's callback. Cancel
     * leaves the user on the current step.
     */
    private void finishDialog() {
        if (getContext() != null) {
            Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.finish), Translation.Translate(getContext(), R.string.finish_confirm),
                    Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), view -> {
                        if (view.getId() == R.id.okButton && getActivity() != null) {
                            Callable action = () -> {
                                stopTaskFinish(true);
                                return null;
                            };
                            mTask.finishTask((MainActivity) getActivity(), mStateFinished, action);
                        }
                    }
            );
        }
    }

    /**
     * deleteHistoryTasks always runs, but navigation happens only when a finish-flow fragment is
     * found on the stack. goback selects goBack; otherwise the stack is popped through that
     * fragment's class name, inclusive.
     */
    public void stopTaskFinish(boolean goback) {
        Fragment backToFragment = null;

        if (getActivity() != null) {
            backToFragment = ((MainActivity) getActivity()).getFinishbaseFragmentOnStack();
        }

        NemoApplication.dbHelper.deleteHistoryTasks();

        String classname = null;

        if (backToFragment != null) {
            classname = backToFragment.getClass().getSimpleName();
        }

        if (classname != null) {
            if (goback) {
                goBack();
            } else {
                ((MainActivity) getActivity()).popBackStack(classname, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Return target: the signature list when the signature was deferred, the task list when the
     * settings say so, otherwise the main menu. A null from backToFragment falls back to the main
     * menu.
     */
    private void goBack() {
        if (getActivity() != null) {
            if (mDeferredSignature) {
                if (((MainActivity) getActivity()).backToFragment("SignatureListFragment") == null) {
                    ((MainActivity) getActivity()).backToFragment("MainMenu");
                }
            } else if (NemoApplication.getSettings().finishBackTo().equals(BACKTOTASKLIST)) {
                if (((MainActivity) getActivity()).backToFragment("TaskListTabPager") == null) {
                    ((MainActivity) getActivity()).backToFragment("MainMenu");
                }
            } else {
                ((MainActivity) getActivity()).backToFragment("MainMenu");
            }
        }
    }

    // Als de Activitie back wordt hersteld
    @Override
    public void onDestroy() {
        // Only the first fragment undoes what postCreateView did. If it switched to Administration
        // and that is still running, the previous activity is restarted with its old task id. When
        // Administration is not started on finish, the task's hour registration that starts at the
        // current activity's start time is removed.
        if(mFirstFinishFragment) {
            MASActivity currentActivity = NemoApplication.dbHelper.getCurrentActivity();
            if (currentActivity != null) {
                if (mOldActivityCode != null) {
                    if (currentActivity.code.internalcode.equals("Administration")) {
                        MASActivity.startActivityTaskId((MainActivity) getActivity(), Activitycode.fromInternalcode(mOldActivityCode), mOldActivityTaskId);
                    }
                } else if (!NemoApplication.getSettings().startAdministrationOnFinish()) {
                    if (mTask != null) {
                        mTask.removeHourRegistrationByTimestamp(currentActivity.starttimestamp);
                    }
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Writes the remembered activity back into the same arguments, so a recreated fragment
        // reads a non-null code and does not start Administration a second time.
        if(mArguments != null) {
            mArguments.putString(ACTIVITYCODE, mOldActivityCode);
            mArguments.putSerializable(OLDTASKID, mOldActivityTaskId);
        }
        super.onPause();
    }

    /**
     * Entry point for the first step: the null list makes newInstance mark the fragment as first
     * and load the steps from the settings.
     */
    public static BaseFragment newInstance(int finishIndex, Task task, StateRegistration state, Boolean deferredSignature) {
        return newInstance(finishIndex, task, state, deferredSignature, null, null);
    }


    public static BaseFragment newInstance(int finishIndex, Task task, StateRegistration state, Boolean deferredSignature,
                                           List<FinishFragment> finishFragments, Boolean firstFinishFragment) {
        Bundle finishFragmentsBundle = new Bundle();

        //Start De Administratie
        if(firstFinishFragment == null) {
            // A fragment counts as first only when no step list was passed in.
            firstFinishFragment = finishFragments == null;
        }

        if(finishFragments == null) {
            finishFragments = NemoApplication.getSettings().getFinishFragments(task, state.code.internalcode);
        }
        String currentStepName = "";

        // An index outside the list leaves the name empty, which matches no case below.
        if (finishFragments.size() > finishIndex && finishIndex >= 0) {
            currentStepName = finishFragments.get(finishIndex).getName();
        }

        // An empty configured list means there is no step to show, and the caller gets null.
        if(finishFragments.isEmpty()) {
            return null;
        }

        finishFragmentsBundle.putSerializable("TASKID", task._id);
        finishFragmentsBundle.putBoolean(DEFERREDSIGNATURE, deferredSignature);
        finishFragmentsBundle.putBoolean(FIRSTFINISHFRAGMENT, firstFinishFragment);
        finishFragmentsBundle.putInt(FINISHINDEX, finishIndex);
        finishFragmentsBundle.putSerializable(FINISHFRAGMENTS, new FinishFragmentSetting(finishFragments));
        finishFragmentsBundle.putSerializable(STATE, state);

        BaseFragment baseFragment = null;

        // "customer" and "customersignature" open the same screen; solution and comment are told
        // whether this is the last step (size == index + 1).
        switch (currentStepName) {
            case "solution":
                baseFragment = FinishSolutionFragment.newInstance(finishFragmentsBundle, task.companyid, task, finishFragments.size() == finishIndex + 1);
                break;
            case "form":
                baseFragment = FinishFormFragment.newInstance(finishFragmentsBundle);
                break;
            case "hours":
                baseFragment = FinishHourFragment.newInstance(finishFragmentsBundle);
                break;
            case "cause":
                baseFragment = FinishCostCauseEditFragment.newInstance(finishFragmentsBundle, "codetypecause");
                break;
            case "costschargedto":
                baseFragment = FinishCostCauseEditFragment.newInstance(finishFragmentsBundle, "codetypecosts");
                break;
            case "comment":
                baseFragment = FinishCommentFragment.newInstance(finishFragmentsBundle, task.companyid, task.getTaskType(), finishFragments.size() == finishIndex + 1);
                break;
            case "materials":
                baseFragment = FinishMaterialFragment.newInstance(finishFragmentsBundle);
                break;
            case "action":
                baseFragment = FinishActionGroupListFragment.newInstance(finishFragmentsBundle);
                break;
            case "progress":
                baseFragment = FinishProgressFragment.newInstance(finishFragmentsBundle);
                break;
            case "photos":
                baseFragment = FinishPhotoFragment.newInstance(finishFragmentsBundle);
                break;
            case "signature":
                baseFragment = FinishSignatureFragment.newInstance(finishFragmentsBundle);
                break;
            case "customer":
            case "customersignature":
                baseFragment = FinishSignatureCustomerFragment.newInstance(finishFragmentsBundle);
                break;
            case "print":
                baseFragment = FinishPrintFragment.newInstance(finishFragmentsBundle);
                break;
            case "overview":
                baseFragment = FinishOverviewFragment.newInstance(finishFragmentsBundle);
                break;
            case "ledo":
                baseFragment = FinishLedoListFragment.newInstance(finishFragmentsBundle, task.getLedos());
                break;
        }

        // Unrecognised names skip to the next index with the same list and first flag, so the flag
        // carries over to the step actually shown.
        if (baseFragment == null) {
            return newInstance(finishIndex + 1, task, state, deferredSignature, finishFragments, firstFinishFragment);
        }

        return baseFragment;
    }
}
