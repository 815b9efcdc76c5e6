/*
 * Shows the details of one installation, found by its external code either in a stored customer or
 * in a task's customer details, and lets the user act on it from there. onCreateView loads the
 * task and customer from the local database, resolves the installation, sets the title, then calls
 * updateDetails, which ends by calling updateDisclosure. When the installation has a parent, the
 * parent's data is shown first and the child's below it. Disclosure rows for comment, actions,
 * photos and free content all share one click listener that opens the next screen, starting the
 * task first when needed. If no installation is found, the screen pops itself off the back stack.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.InstallationRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/*
*   This class holds all information of the selected installation, to be used within the History and
*   Planning tabs.
*
*
* */
public class InstallationDetailsFragment extends BaseFragment {

    /**
     * Argument key for the customer UUID; the task id is stored under the literal key "TASKID"
     * instead of a constant.
     */
    private static final String CUSTOMERID = "CUSTOMERID";

    /**
     * Argument key for the external code that identifies the installation within its customer's
     * installations.
     */
    private static final String INSTALLATIONEXTERNAL = "INSTALLATIONEXTERNAL";

    /**
     * Wrapper returned as the fragment's view, so the inflated details layout can be swapped
     * inside it without replacing the fragment's root view.
     */
    private FrameLayout mFrameLayout;

    /**
     * Current details layout; updateDetails and updateDisclosure look up their groups in it, so it
     * must be replaced before they run again.
     */
    private View mInstallationDetails;

    /**
     * Loaded from the inherited mTaskID and reloaded in the click listener before the started
     * check.
     */
    private Task mTask;

    /**
     * Set only when a customer id argument was given; it decides where the installation is looked
     * up and whether the edit menu is offered.
     */
    private MASCustomer mCustomer;

    /**
     * Installation on display; when it stays null the fragment leaves the screen instead of
     * showing details.
     */
    private Installation mInstallation;

    /**
     * Tags given to the disclosure rows; discloseOnClick switches on the clicked view's tag, and
     * any other tag is treated as a free-content key.
     */
    private static final String COMMENT_DISCLOSE = "comment_disclose";

    private static final String ACTIONS_DISCLOSE = "actions_disclose";

    private static final String PHOTO_DISCLOSE = "photo_disclose";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction in New Relic monitoring.
        NewRelic.setInteractionName("InstallationDetailsFragment");
    }

    public static BaseFragment newInstance(UUID customerId, UUID taskId, String installationExternalCode) {
        // The ids and code go into the arguments bundle rather than fields, so they can be read
        // back in onCreateView.
        InstallationDetailsFragment fragment = new InstallationDetailsFragment();
        Bundle args = new Bundle();

        args.putSerializable(CUSTOMERID, customerId);
        args.putSerializable("TASKID", taskId);
        args.putString(INSTALLATIONEXTERNAL, installationExternalCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Missing arguments leave both the customer id and the external code null, so no customer
        // is loaded.
        Bundle args = this.getArguments();
        UUID customerid = null;
        String installationExternal = null;

        if (args != null) {
            customerid = (UUID) getArguments().getSerializable(CUSTOMERID);
            installationExternal = getArguments().getString(INSTALLATIONEXTERNAL);
        }

        // mTaskID is an inherited field; the task is read from the local database only when it is
        // set.
        if (mTaskID != null)
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        if (customerid != null)
            mCustomer = NemoApplication.dbHelper.getMASObject(customerid, MASCustomer.class);

        mFrameLayout = new FrameLayout(inflater.getContext());

        // A customer takes precedence over the task; when neither was loaded, the lookup is
        // skipped and mInstallation keeps its current value.
        if (mCustomer != null)
            mInstallation = mCustomer.getInstallationByExternalCode(installationExternal);
        else if (mTask != null)
            mInstallation = mTask.getCustomerDetails().getInstallationByExternalCode(installationExternal);

        // Inflated without attaching, using the container only for layout parameters, and then
        // placed in the frame by hand.
        mInstallationDetails = inflater.inflate(R.layout.installationdetails, container, false);

        mFrameLayout.addView(mInstallationDetails);

        if (mInstallation != null) {
            // A child gets a "parent -> child" title: a parent described "Boiler" and a child
            // described "Pump" give "Boiler -> Pump". When the parent code is not found, the raw
            // parent code takes the parent description's place. Without a parent, the translated
            // word for installation is followed by the description, or by toString() when the
            // description is empty.
            if (mInstallation.parent != null) {
                Installation parent = mTask.getCustomerDetails().getInstallationByExternalCode(mInstallation.parent);
                if (parent != null)
                    mTitle = parent.description + " -> " + mInstallation.description;
                else
                    mTitle = mInstallation.parent + " -> " + mInstallation.description;
            } else
                mTitle = Translation.Translate(inflater.getContext(), R.string.installation) + " " + (TextUtils.isEmpty(mInstallation.description) ? mInstallation.toString() : mInstallation.description);

            updateDetails();
            // The menu is only offered for a customer's installation when editing or deleting is
            // enabled: the edit screen needs the customer. Only an edit item is added, in
            // onCreateOptionsMenu.
            setHasOptionsMenu(mCustomer != null && (NemoApplication.getSettings().isInstallationEditEnabled() || NemoApplication.getSettings().isInstallationDeleteEnabled()));
        } else {
            // Without an installation nothing is filled in; the empty frame is still returned
            // while the back stack is popped.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null)
                mainActivity.popBackStack();
        }

        return mFrameLayout;
    }

    /**
     * Rebuilds the details layout on a configuration change so the layout resources for the new
     * configuration apply; removeAllViews comes first so only one copy stays in the frame.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // No inflater is passed to this callback, so one is taken from the frame's context.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFrameLayout.removeAllViews();
        mInstallationDetails = inflater.inflate(R.layout.installationdetails, mFrameLayout, false);
        mFrameLayout.addView(mInstallationDetails);
        if (mInstallation != null)
            updateDetails();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getContext() != null) {
            // Added only while a context is attached, because the title is translated through it;
            // it uses order 1 and always shows in the action bar with a pencil icon.
            MenuItem item = menu.add(Menu.NONE, R.id.edit_installation, 1, Translation.Translate(getContext(), R.string.edit));
            item.setIcon(R.drawable.pencil);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true consumes the edit item; any other item goes to the superclass.
        if (id == R.id.edit_installation) {
            if (getActivity() != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // The edit screen always receives the customer id, as the menu is only offered with
                // a customer. The task id is null when the details were opened without a task.
                mainActivity.showFragment(InstallationEditFragment.newInstance(mCustomer.getId(), mTask != null ? mTask.getId() : null, mInstallation.externalcode));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the first group with the parent when it has one and it is found, otherwise with the
     * installation itself. The second group holds the child's own data. Label 0 adds the extra
     * description row without a label. The externalcode row also carries the description.
     */
    private void updateDetails() {
        ViewGroup installationDetailsGrp = mInstallationDetails.findViewById(R.id.installation_details1);
        ViewGroup installationDetailsGrp2 = mInstallationDetails.findViewById(R.id.installation_details2);

        Installation installation = mInstallation;
        Installation parent = null;

        // A child installation shows its parent first, followed by its own details
        if (mInstallation.parent != null) {
            // If the parent code is not found, the child itself fills the first group.
            parent = mTask.getCustomerDetails().getInstallationByExternalCode(mInstallation.parent);
            if (parent != null)
                installation = parent;
        }

        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.externalcode, installation.externalcode, installation.getDescription());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, 0, installation.getExtraDescription());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.brand, installation.getBrand());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.model, installation.getModel());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.serial, installation.getSerial());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.installation_date, installation.getInstalledString());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.buildyear, installation.getBuildYear());
        Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp, R.string.position, installation.getPosition());

        // Equal only when no parent was used; the second group is then hidden so the same data is
        // not shown twice.
        if (mInstallation.equals(installation)) {
            installationDetailsGrp2.setVisibility(View.GONE);
        } else {
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.externalcode, mInstallation.externalcode, mInstallation.getDescription());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, 0, mInstallation.getExtraDescription());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.brand, mInstallation.getBrand());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.model, mInstallation.getModel());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.serial, mInstallation.getSerial());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.installation_date, mInstallation.getInstalledString());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.buildyear, mInstallation.getBuildYear());
            Utils.Views.addLabeledValue(getActivity(), installationDetailsGrp2, R.string.position, mInstallation.getPosition());
        }

        updateDisclosure();
    }

    /**
     * Adds the rows for comment, actions, photo count and free content to the extra-info group;
     * plain labeled rows go to the third details group.
     */
    public void updateDisclosure() {
        ViewGroup extrainfoGrp = mInstallationDetails.findViewById(R.id.installation_extrainfo);
        ViewGroup detailsGrp3 = mInstallationDetails.findViewById(R.id.installation_details3);

        View disclose;

        String comment = null;

        // A comment registered on the task for this installation takes precedence over the stored
        // one. For example, a registered comment "" and a stored comment "Leaks" give "Leaks".
        CustomerRegistration customerRegistration = mTask.getCustomerRegistration();

        if (customerRegistration != null) {
            InstallationRegistration installationRegistration = mTask.getCustomerRegistration().getInstallation(mInstallation.externalcode);
            if (installationRegistration != null) {
                comment = installationRegistration.comments;
            }
        }

        if (comment == null || comment.length() <= 0)
            comment = mInstallation.getComments();

        // With comment editing enabled, the comment becomes a tappable disclosure row even when
        // empty, showing a translated "no comments" text. Otherwise a plain, unclickable row
        // appears only when there is a comment.
        if (NemoApplication.getSettings().installationCommentsEditEnabled()) {
            if (comment.length() <= 0)
                comment = Translation.Translate(getContext(), R.string.no_comments);
            disclose = Utils.Views.addDiscloseValue(getActivity(), extrainfoGrp, COMMENT_DISCLOSE, R.string.comment, comment);
            // The listener is set only when the helper returns a row.
            if (disclose != null)
                disclose.setOnClickListener(discloseOnClick);
        } else if (!comment.isEmpty()) {
            Utils.Views.addLabeledValue(getActivity(), detailsGrp3, R.string.comment, comment);
        }

        // Action descriptions are joined with ", ", so "Clean" and "Inspect" give "Clean,
        // Inspect". The builder is created on the first item, which the non-empty check guarantees
        // exists.
        List<MasActionType> actionTypes = mTask.getActions(mInstallation.externalcode);
        if (actionTypes != null && !actionTypes.isEmpty()) {
            StringBuilder txt = null;
            for (MasActionType actionType : actionTypes) {
                if (txt != null) {
                    txt.append(", ");
                    txt.append(actionType.actiondescription);
                } else
                    txt = new StringBuilder(actionType.actiondescription);
            }

            disclose = Utils.Views.addDiscloseValue(getActivity(), extrainfoGrp, ACTIONS_DISCLOSE, R.string.actions, txt.toString());
            disclose.setOnClickListener(discloseOnClick);
        }
        // Counts the task's images that are not deleted and whose external object id equals this
        // installation's code. Three images, one deleted and one for another installation, give a
        // count of 1. The row is shown even when the count is 0.
        if (NemoApplication.getSettings().installationPhotosEnabled()) {
            int amount = 0;
            for (ImageRegistration image : mTask.getImages()) {
                if (!image.isDeleted()) {
                    if (mInstallation.externalcode.equals(image.getExternalObjectId()))
                        amount++;
                }
            }
            disclose = Utils.Views.addDiscloseValue(getActivity(), extrainfoGrp, PHOTO_DISCLOSE, R.string.photos, Translation.Translate(getContext(), R.string.amount) + ": " + amount);
            disclose.setOnClickListener(discloseOnClick);
        }
        // Free-content rows are built by the shared helper with the same click listener; their
        // tags fall to the listener's default branch.
        FreeContent freecontent = mInstallation.getFreecontent();
        if (freecontent != null) {
            JSONObject freeContentDocument = freecontent.getDocument();
            if (freeContentDocument != null) {
                Utils.Views.addFreecontentDisclosures(getContext(), freeContentDocument, extrainfoGrp, discloseOnClick, detailsGrp3);
            }
        }
    }

    /**
     * For the comment, actions and photo rows, the task is reloaded so the started check uses the
     * stored state rather than the copy loaded when the view was built. A task that is not started
     * and whose class is not "Timesheet" is started with status "Started", and the next screen is
     * opened from the callback handed to startTask. Otherwise the screen opens directly.
     */
    private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the one set on the row when it was added by the Utils helpers.
            String tag = (String) view.getTag();
            switch (tag) {
                case COMMENT_DISCLOSE:
                    if (mTaskID != null)
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            Callable callback = () -> {
                                showCommentEditFragment();
                                return null;
                            };
                            mTask.startTask((MainActivity) getActivity(), "Started", callback);
                        } else {
                            showCommentEditFragment();
                        }
                    }
                    break;
                case ACTIONS_DISCLOSE:
                    if (mTaskID != null)
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            Callable callback = () -> {
                                showActionFragment();
                                return null;
                            };
                            mTask.startTask((MainActivity) getActivity(), "Started", callback);
                        } else {
                            showActionFragment();
                        }
                    }
                    break;
                case PHOTO_DISCLOSE:
                    if (mTaskID != null)
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            Callable callback = () -> {
                                showPhotoFragment();
                                return null;
                            };
                            mTask.startTask((MainActivity) getActivity(), "Started", callback);
                        } else {
                            showPhotoFragment();
                        }
                    }
                    break;
                // Any tag besides the three fixed ones is a free-content key; that screen gets the
                // installation and the key but no ids.
                default:
                    if(getActivity() != null) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.showFragment(FreeContentFragment.newInstance(null, null, mInstallation, tag));
                    }
                    break;
            }

        }
    };

    /**
     * Opens the comment editor for this installation, identified by the task id and external code.
     * It opens nothing when the fragment has no activity.
     */
    private void showCommentEditFragment() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(InstallationCommentFragment.newInstance(mTask.getId(), mInstallation.externalcode));
        }
    }

    /**
     * Opens the action group list for this installation's task and external code, doing nothing
     * without an activity.
     */
    private void showActionFragment() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(ActionGroupListFragment.newInstance(mTask.getId(), mInstallation.externalcode));
        }
    }

    /**
     * Opens the photo screen for the task and installation code; like the other helpers, it needs
     * an attached activity.
     */
    private void showPhotoFragment() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(PhotoFragment.newInstance(mTask.getId(), mInstallation.externalcode));
        }
    }
}
