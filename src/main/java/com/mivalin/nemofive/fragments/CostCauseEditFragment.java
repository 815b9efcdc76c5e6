/*
 * Edits one code registration on a task: a cause, a costs-charged-to code or a comment, chosen by
 * the code type in the fragment arguments. onCreateView loads the task, picks an existing
 * registration or creates one, and loads and sorts the matching code list. createView then builds
 * the form, and fillForm preselects the stored code, installation and text. Tapping a code sets
 * mSelectedCode, which also decides whether the free text field is enabled, and the save button
 * validates and writes the registration. A cause edit lives in mCauseRegistration and the other
 * types in mCodeRegistration, and most methods branch on which of the two is non-null.
 */
package com.mivalin.nemofive.fragments;

import adapters.ChildInstallationAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.Task;
import businessobjects.MDS.Causecode;
import businessobjects.MDS.Commentcode;
import businessobjects.MDS.CostsChargedTo;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Translation;
import businessobjects.Registration.BaseCodeRegistration;
import businessobjects.Registration.CauseRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.CostsChargedToRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.MultiSpinner;

public class CostCauseEditFragment extends BaseEditFragment {

    /**
     * Values for the CODETYPE argument. onCreateView treats any value other than comments or cause
     * as costs-charged-to.
     */
    public static final String CODETYPECOMMENTS = "codetypecomments";
    public static final String CODETYPECOSTS = "codetypecosts";
    public static final String CODETYPECAUSE = "codetypecause";

    protected static final String CODETYPE = "codetype";
    protected static final String COMMENTID = "commentid";

    /**
     * Set only on the cause path; mCodeRegistration is set for comments and costs, so at most one
     * of the two is used per fragment.
     */
    protected String mCodeType;
    protected BaseCodeRegistration mCodeRegistration;
    protected CauseRegistration mCauseRegistration;
    /**
     * Built in onCreateView and shared by createView and fillForm, so it must exist before either
     * of them runs.
     */
    protected ArrayAdapter<MDSSimpleCodeType> mCodeAdapter;
    protected FrameLayout mFrameLayout;

    private ClearEditText mCommentText;
    private MultiSpinner mInstallationSpinner;
    private ListView mCommentCodeList;
    /**
     * The code the user currently has chosen, or the one fillForm preselected; null when nothing
     * is chosen.
     */
    private MDSSimpleCodeType mSelectedCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("CostCauseEditFragment");
    }

    /**
     * Shared by the save and delete buttons. The fragment goes back only when saveCodeRegistration
     * reports a successful save. Delete prefers the cause registration when both are present.
     */
    private final View.OnClickListener onClick = view -> {
        int viewID = view.getId();

        if (viewID == R.id.saveButton) {
            if (saveCodeRegistration()) {
                goBack();
            }
        } else if (viewID == R.id.deleteButton) {
            if (mCauseRegistration != null) {
                removeRegistration(mCauseRegistration);
            } else {
                if (mCodeRegistration != null) {
                    removeRegistration(mCodeRegistration);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UUID commentid = null;

        // Without arguments, mCodeType and commentid keep their defaults.
        if (getArguments() != null) {
            mCodeType = getArguments().getString(CODETYPE);
            commentid = (UUID) getArguments().getSerializable(COMMENTID);
        }

        // mTaskID comes from the base class; the task is reloaded from the database each time the
        // view is created.
        if (mTaskID != null) mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        mFrameLayout = new FrameLayout(inflater.getContext());

        // The form is built only for a started task or a task of class "Timesheet"; otherwise an
        // empty FrameLayout is returned.
        if (mTask != null && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet"))) {
            // Each setting decides whether the code list gets the task's company and type; when a
            // setting is off, null is passed instead.
            String companyid = NemoApplication.getSettings().masterdataTaskCompany() ? mTask.companyid : null;
            String tasktype = NemoApplication.getSettings().masterdataTaskType() ? mTask.getTaskType() : null;
            List mCodeList;

            if (mCodeType.equals(CODETYPECAUSE)) {
                // Reuses the task's cause registration unless it is missing or deleted; a new one
                // is written to the database only when the user saves.
                mCauseRegistration = mTask.getRegistrations().cause != null && !mTask.getRegistrations().cause.isDeleted() ? mTask.getRegistrations().cause : new CauseRegistration();

                // When the task details carry a cause and the registration has no code yet, the
                // detail's code is copied in so that fillForm preselects it.
                if (mTask.getDetails().cause != null) {
                    if (mCauseRegistration.getCode().externalcode == null) {
                        mCauseRegistration.setCode(new Causecode(mTask.getDetails().cause.externalcode));
                    }
                }

                mCodeList = MAS.getCodes(Causecode.class, companyid, tasktype);
                mTitle = Translation.Translate(inflater.getContext(), R.string.cause);

            } else if (mCodeType.equals(CODETYPECOMMENTS)) {
                // A comment id means an existing comment is being edited; without one, a new
                // comment with a fresh random id is created.
                if (commentid != null) {
                    mCodeRegistration = mTask.getRegistrations().getComment(commentid);
                } else {
                    mCodeRegistration = new CommentRegistration(UUID.randomUUID());
                }

                mCodeList = MAS.getCodes(Commentcode.class, companyid, tasktype);
                mTitle = Translation.Translate(inflater.getContext(), R.string.comment);
            } else {
                // This branch covers the costs type and any other code type. Like the cause path,
                // it reuses the stored registration unless it is missing or deleted.
                mCodeRegistration = mTask.getRegistrations().costschargedto != null && !mTask.getRegistrations().costschargedto.isDeleted() ? mTask.getRegistrations().costschargedto : new CostsChargedToRegistration();

                if (mTask.getDetails().costschargedto != null) {
                    if (mCodeRegistration.getCode().externalcode == null) {
                        mCodeRegistration.setCode(new CostsChargedTo(mTask.getDetails().costschargedto.externalcode));
                    }
                }

                mCodeList = MAS.getCodes(CostsChargedTo.class, companyid, tasktype);
                mTitle = Translation.Translate(inflater.getContext(), R.string.costschargedto);
            }

            // Appends the current code's description to the title, or an empty string when there
            // is none.
            if (mCodeRegistration != null) {
                mTitle = Utils.join(" ", mTitle, mCodeRegistration.getCode() != null && mCodeRegistration.getCode().description != null ? mCodeRegistration.getCode().description : "");
            } else {
                if (mCauseRegistration != null) {
                    mTitle = Utils.join(" ", mTitle, mCauseRegistration.getCode() != null && mCauseRegistration.getCode().description != null ? mCauseRegistration.getCode().description : "");
                }
            }

            // Sorting uses the codes' own natural order, so adapter positions follow that order.
            Collections.sort(mCodeList);
            mCodeAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, mCodeList);

            // createView must run before fillForm, because fillForm checks items in the list and
            // spinner that createView wires up.
            createView(inflater);

            fillForm();
        }

        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is rebuilt for the new configuration. User edits are saved into a Bundle
        // first, then fillForm resets the form to the stored registration, and restoreState lays
        // the unsaved edits back on top.
        super.onConfigurationChanged(newConfig);
        Bundle bundle = new Bundle();
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        saveState(bundle);

        mFrameLayout.removeAllViews();

        createView(inflater);

        fillForm();

        restoreState(bundle);
    }

    private void saveState(Bundle bundle) {
        // Each key is written only when its view or selection exists, so restoreState sees its -1
        // default for missing entries.
        if (mCodeAdapter != null && mSelectedCode != null)
            bundle.putInt("commentcode", mCodeAdapter.getPosition(mSelectedCode));

        if (mCommentText != null)
            bundle.putString("freetext", mCommentText.getText().toString());

        if (mInstallationSpinner != null && mInstallationSpinner.getSelectedItemPosition() != null)
            bundle.putInt("installation", mInstallationSpinner.getSelectedItemPosition());
    }

    private void restoreState(Bundle bundle) {
        // A missing "commentcode" key reads as -1 and leaves the fillForm selection in place.
        if (bundle.getInt("commentcode", -1) >= 0)
            mCommentCodeList.setItemChecked(bundle.getInt("commentcode"), true);
        // Overwrites the text fillForm set with what the user had typed.
        mCommentText.setText(bundle.getString("freetext"));

        // The index is checked against the adapter count, because the installation adapter was
        // rebuilt by createView.
        if (bundle.getInt("installation", -1) >= 0 && bundle.getInt("installation") < mInstallationSpinner.getAdapter().getCount())
            mInstallationSpinner.setSelection(bundle.getInt("installation"));
    }

    protected void createView(LayoutInflater inflater) {
        // The view is inflated without attaching and added to mFrameLayout at the end of the
        // method.
        View v = inflater.inflate(R.layout.commentedit, mFrameLayout, false);

        v.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        v.findViewById(R.id.saveButton).setOnClickListener(onClick);

        mCommentText = v.findViewById(R.id.textview_comment_text);

        // While a free-text comment code is configured, the text field starts disabled;
        // enableDisableFreeTxt enables it again when that code is chosen or the type is not
        // comments.
        if (!NemoApplication.getSettings().commentcodeFreeTxtExternal().isEmpty())
            mCommentText.setEnabled(false);

        mCommentCodeList = v.findViewById(R.id.spinner_comment_code);
        mCommentCodeList.setAdapter(mCodeAdapter);
        mCommentCodeList.setOnItemClickListener(CommentCodeSelected);

        View installationRow = v.findViewById(R.id.installation);
        mInstallationSpinner = v.findViewById(R.id.spinner_installation);

        // The installation row is shown only when editing a cause.
        if (mCauseRegistration != null) {
            if (mTask.getCustomerDetails() != null && mTask.getCustomerDetails().installations != null && !mTask.getCustomerDetails().installations.isEmpty() && getActivity() != null) {
                // The task's own installations are preferred; when there are none, the customer's
                // installation list is used.
                List<Installation> mInstallations = mTask.getInstallations();

                if (!mInstallations.isEmpty()) {
                    // Sorted and prepended in place on the list the task returned.
                    Collections.sort(mInstallations);

                    // Empty first entry, so that no installation can be chosen
                    Installation installation = new Installation();
                    // The blank entry copies the parent fields of the first sorted installation.
                    installation.parent = mInstallations.get(0).parent;
                    installation.parentinstallation = mInstallations.get(0).parentinstallation;
                    mInstallations.add(0, installation);

                    ChildInstallationAdapter adapter = new ChildInstallationAdapter(getActivity(), mInstallations);
                    mInstallationSpinner.setAdapter(adapter);
                } else {
                    List<Installation> customerInstallations;
                    // Copied, so that sorting and inserting the blank entry leave the customer
                    // details list untouched.
                    customerInstallations = new ArrayList<>(mTask.getCustomerDetails().installations);

                    Collections.sort(customerInstallations);
                    // A blank first entry has no external code, so choosing it clears the
                    // installation when saving.
                    customerInstallations.add(0, new Installation());

                    ArrayAdapter<Installation> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, customerInstallations);
                    mInstallationSpinner.setAdapter(adapter);
                }
            }

            installationRow.setVisibility(View.VISIBLE);
        } else {
            installationRow.setVisibility(View.GONE);
        }

        mFrameLayout.addView(v);
    }

    protected void fillForm() {
        mCommentCodeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (mCodeAdapter != null && !mCodeAdapter.isEmpty()) {

            // With exactly one code, that code is preselected even when the registration has none.
            // For example, a list of one code gives pos 0, and a stored code that matches nothing
            // still leaves pos at 0.
            int pos = mCodeAdapter.getCount() == 1 ? 0 : -1;

            String code = null;
            // The cause registration is checked first, then the comment or costs registration.
            if (mCauseRegistration != null && mCauseRegistration.getCode() != null && mCauseRegistration.getCode().externalcode != null)
                code = mCauseRegistration.getCode().externalcode;
            else if (mCodeRegistration != null && mCodeRegistration.getCode() != null && mCodeRegistration.getCode().externalcode != null)
                code = mCodeRegistration.getCode().externalcode;

            if (code != null) {
                // Matches on external code ignoring case, so a stored "abc" selects the entry
                // "ABC". The first match wins.
                for (int i = 0; i < mCodeAdapter.getCount(); i++) {
                    MDSSimpleCodeType c = mCodeAdapter.getItem(i);
                    if (c != null && c.externalcode != null && c.externalcode.equalsIgnoreCase(code)) {
                        pos = i;
                        break;
                    }
                }
            }

            if (pos > -1) {
                mSelectedCode = mCodeAdapter.getItem(pos);

                mCommentCodeList.setItemChecked(pos, true);
            }

            // Runs after the preselection so the free text state matches the preselected code. It
            // is skipped when there are no codes.
            enableDisableFreeTxt();
        }

        if (mInstallationSpinner != null && mInstallationSpinner.getAdapter() != null && !mInstallationSpinner.getAdapter().isEmpty()) {
            if (mCauseRegistration != null && mCauseRegistration.getInstallationExternalCode() != null) {
                List<Installation> installations = new ArrayList<>();

                // The spinner items are copied into a list so they can be looked up by external
                // code and then found by index.
                for (int i = 0; i < mInstallationSpinner.getAdapter().getCount(); i++) {
                    installations.add((Installation) mInstallationSpinner.getAdapter().getItem(i));
                }

                Installation installation = Installation.getInstallationByExternalCode(mCauseRegistration.getInstallationExternalCode(), installations);

                int pos = installation != null ? installations.indexOf(installation) : -1;

                if (pos > -1 && pos < installations.size())
                    mInstallationSpinner.setSelection(pos);
            }
        }

        // Fills the text from the registration, replacing anything in the field.
        if (mCauseRegistration != null) {
            mCommentText.setText(mCauseRegistration.getText());
        } else {
            if (mCodeRegistration != null) {
                mCommentText.setText(mCodeRegistration.getText());
            }
        }

    }

    private final AdapterView.OnItemClickListener CommentCodeSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position passed in is the adapter index, because the list is backed directly by
            // mCodeAdapter.
            view.setSelected(true);
            mSelectedCode = mCodeAdapter.getItem(i);
            enableDisableFreeTxt();
        }
    };

    private void enableDisableFreeTxt() {
        // For comments with a configured free-text code, the text can be edited only while that
        // code is selected; the match ignores case.
        if (mCodeType.equals(CODETYPECOMMENTS) && !NemoApplication.getSettings().commentcodeFreeTxtExternal().isEmpty()) {
            if (mSelectedCode != null && mSelectedCode.externalcode != null && mSelectedCode.externalcode.equalsIgnoreCase(NemoApplication.getSettings().commentcodeFreeTxtExternal())) {
                mCommentText.setEnabled(true);
            } else {
                // Choosing another code disables the text and warns if text is present. The text
                // is not cleared here, but saving stores null for disabled text, so it is dropped.
                mCommentText.setEnabled(false);
                if (mCommentText.getText().length() > 0) {
                    Context c = getContext();
                    if (c != null) {
                        Dialogs.Alert(c,
                                Translation.Translate(c, R.string.warning),
                                Translation.Translate(c, R.string.freewarning),
                                Translation.Translate(c, R.string.ok),
                                null);
                    }
                }
            }
        } else if (!mCodeType.equals(CODETYPECOMMENTS) || NemoApplication.getSettings().commentcodeFreeTxtExternal().isEmpty()) {
            mCommentText.setEnabled(true);
        }
    }

    protected boolean saveCodeRegistration() {
        Context c = getContext();

        // Without a context nothing is checked or saved, and the method returns false.
        if (c != null) {
            // Cause and costs always need a code; for comments a code is required only when the
            // mandatory-code setting is on.
            if (mSelectedCode == null && !mCodeType.equals(CODETYPECOMMENTS)) {
                Dialogs.Alert(c,
                        Translation.Translate(c, R.string.warning),
                        Translation.Translate(c, R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);
            } else if (mCodeType.equals(CODETYPECOMMENTS) && NemoApplication.getSettings().commentcodeCodeMandatory() && mSelectedCode == null) {
                Dialogs.Alert(c,
                        Translation.Translate(c, R.string.warning),
                        Translation.Translate(c, R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);
            } else if (mCodeType.equals(CODETYPECOMMENTS) && NemoApplication.getSettings().commentcodeFreeTxtMandatory() && mCommentText.isEnabled() && (mCommentText.getText() == null || mCommentText.getText().length() < 4)) {
                mCommentText.setError(Translation.Translate(c, R.string.mandatory_field));
                Dialogs.Alert(c,
                        Translation.Translate(c, R.string.warning),
                        Translation.Translate(c, R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);
            } else {
                // Clears any error left from an earlier failed save.
                mCommentText.setError(null);

                if (mCauseRegistration != null) {
                    // On this path mSelectedCode is non-null, because the first check rejects
                    // cause edits without a code.
                    mCauseRegistration.setCode(mSelectedCode);

                    // Disabled text is stored as null even when the field still shows text.
                    if (mCommentText.isEnabled() && mCommentText.getText() != null && mCommentText.getText().length() > 0) {
                        mCauseRegistration.setText(mCommentText.getText().toString());
                    } else {
                        mCauseRegistration.setText(null);
                    }

                    // Only an installation with an external code is stored; the blank first entry
                    // clears it.
                    Installation installation = (Installation) mInstallationSpinner.getSelectedItem();

                    if (installation != null && installation.externalcode != null)
                        mCauseRegistration.setInstallation((Installation) mInstallationSpinner.getSelectedItem());
                    else
                        mCauseRegistration.setInstallation(null);

                    // The timestamp and dirty flag are set before saving, so the saved record
                    // carries the change.
                    mCauseRegistration.timestamp = Time.now();
                    mCauseRegistration.setDirty(true);
                    NemoApplication.dbHelper.saveRegistration(mCauseRegistration, mTask._id);
                } else {
                    if (mCodeRegistration != null) {
                        // A comment may be saved without a code when codes are not mandatory, and
                        // then its earlier code is kept.
                        if (mSelectedCode != null)
                            mCodeRegistration.setCode(mSelectedCode);

                        if (mCommentText.isEnabled() && mCommentText.getText() != null && mCommentText.getText().length() > 0) {
                            mCodeRegistration.setText(mCommentText.getText().toString());
                        } else {
                            mCodeRegistration.setText(null);
                        }

                        mCodeRegistration.timestamp = Time.now();
                        mCodeRegistration.setDirty(true);
                        NemoApplication.dbHelper.saveRegistration(mCodeRegistration, mTask._id);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * The task id goes under the key "TASKID". A null commentid makes the fragment create a new
     * comment. The code type is stored as a Serializable and read back with getString, which works
     * because a String is Serializable.
     */
    public static BaseFragment newInstance(final UUID taskID, final UUID commentid, String codetype) {
        CostCauseEditFragment fragment = new CostCauseEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("TASKID", taskID);
        bundle.putSerializable(COMMENTID, commentid);
        bundle.putSerializable(CODETYPE, codetype);
        fragment.setArguments(bundle);

        return fragment;
    }
}
