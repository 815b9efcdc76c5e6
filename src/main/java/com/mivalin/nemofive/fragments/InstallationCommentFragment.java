/*
 * Lets the user edit the free-text comment of one installation within a task and insert predefined
 * comment codes into it. onCreateView loads the task, finds the installation by its external code
 * and builds the view only when the task is started or is a Timesheet. Comment codes are
 * optionally filtered by the task's company and type according to settings, then sorted. Clicking
 * a code remembers its description, the add button inserts that text at the cursor, and the save
 * button writes the text into the task's customer registration and leaves the screen.
 * mCommentAdapter is null exactly when no view was built, which onConfigurationChanged relies on.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.Task;
import businessobjects.MDS.Commentcode;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.InstallationRegistration;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Trace;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;

public class InstallationCommentFragment extends BaseFragment {
	// the fragment initialization parameters
	private static final String INSTALLATIONEXTERNAL = "INSTALLATIONEXTERNAL";

	private ArrayAdapter<Commentcode> mCommentAdapter;
	/**
	 * Description of the last clicked code; while it is empty, the add button inserts at most a
	 * single space.
	 */
	private String mSelectedComment = "";
	private Task mTask;
	private ClearEditText mInstallationCommentText;
	private FrameLayout mFrameLayout;
	private Installation mInstallation;

	@Override
	@Trace
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("CommentFragment");
	}

	@Override
	@Trace
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Stays null when the argument is absent, and the installation lookup below then receives
		// null.
		String installationExternal = null;
		if (getArguments() != null
				&& getArguments().getString(INSTALLATIONEXTERNAL) != null) {
			installationExternal = getArguments().getString(INSTALLATIONEXTERNAL);
		}
		if (mTaskID != null) {
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}
		mFrameLayout = new FrameLayout(inflater.getContext());

		String company = null;
		String tasktype = null;
		if (mTask != null) {
			mInstallation = mTask.getCustomerDetails()
					.getInstallationByExternalCode(installationExternal);
			// Each filter is applied only when its setting is on; otherwise null is passed for it
			// to MAS.getCodes.
			if (NemoApplication.getSettings().masterdataTaskCompany()) {
				company = mTask.companyid;
			}

			if (NemoApplication.getSettings().masterdataTaskType()) {
				tasktype = mTask.getTaskType();
			}

		}

		mTitle = Translation.Translate(inflater.getContext(), R.string.comment);
		// Without an installation, or for a task that is neither started nor a Timesheet, only the
		// empty frame and the title are produced.
		if (mInstallation != null && mTask != null
				&& (mTask.isTaskStarted()
						|| mTask.getTaskClass().equals("Timesheet"))) {
			List<Commentcode> commentcodes = MAS.getCodes(Commentcode.class,
					company, tasktype);
			// Uses Commentcode's natural ordering, so the list order comes from its compareTo.
			Collections.sort(commentcodes);
			mCommentAdapter = new ArrayAdapter<>(inflater.getContext(),
					R.layout.spinner_item, commentcodes);
			createView(inflater);
		}

		return mFrameLayout;
	}

	private void createView(LayoutInflater inflater) {
		View comment = inflater.inflate(R.layout.installation_comment,
				mFrameLayout, false);
		ListView _listview = comment
				.findViewById(R.id.spinner_installation_comment_code);
		mInstallationCommentText = comment
				.findViewById(R.id.textview_installation_comment_text);
		_listview.setAdapter(mCommentAdapter);
		_listview.setOnItemClickListener(commentClickListener);

		// A comment already stored in the registration takes precedence, even an empty one; the
		// installation's own comment is used only when the registration has none.
		String comments = null;
		if (mTask.getCustomerRegistration() != null) {
			InstallationRegistration installationreg = mTask
					.getCustomerRegistration().getInstallation(
							mInstallation.externalcode);
			if (installationreg != null) {
				comments = installationreg.comments;
			}
		}

		if (comments == null) {
			comments = mInstallation.getComments();
		}

		mInstallationCommentText.setText(comments);

		DiscloseImageView addCode = comment
				.findViewById(R.id.button_add_code);
		addCode.setOnClickListener(buttonClicked);
		DiscloseImageView saveComment = comment
				.findViewById(R.id.button_save_comment);
		saveComment.setOnClickListener(buttonClicked);

		mFrameLayout.addView(comment);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are rebuilt from scratch, and createView reloads the comment text from the
		// registration or the installation.
		LayoutInflater mInflater = (LayoutInflater) mFrameLayout.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFrameLayout.removeAllViews();
		// The comment view only exists when the adapter was set up in onCreateView
		if (mCommentAdapter != null) {
			createView(mInflater);
		}
	}

	private final AdapterView.OnItemClickListener commentClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			view.setSelected(true);
			MDSSimpleCodeType code = mCommentAdapter.getItem(position);
			if (code != null) {
				// The description, not the code, is what gets inserted into the text later.
				mSelectedComment = code.getDescription();
			}
			InputMethodManager imm = null;
			if (getActivity() != null) {
				imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
			}

			if (imm != null) {
				// Hides the keyboard so the code list and buttons stay visible after a pick.
				imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
			}

		}
	};

	public final View.OnClickListener buttonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View btnView) {
			if (getActivity() == null) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			int viewID = btnView.getId();
			if (viewID == R.id.button_save_comment) {
				// Saving happens before leaving the screen so the text is read while the view
				// still exists.
				saveCommentReg();
				((MainActivity) getActivity()).popBackStack();
				if (imm != null) {
					imm.hideSoftInputFromWindow(btnView.getWindowToken(), 0);
				}
			} else if (viewID == R.id.button_add_code) {
				// min and max turn a reversed selection into a forward range, so selecting from 10
				// back to 4 replaces 4..10; with no selection, start equals end and the text is
				// inserted at the cursor.
				Integer start = Math.min(mInstallationCommentText.getSelectionStart(),
						mInstallationCommentText.getSelectionEnd());
				Integer end = Math.max(mInstallationCommentText.getSelectionStart(),
						mInstallationCommentText.getSelectionEnd());
				Editable commentText = mInstallationCommentText.getEditableText();
				// A space is put before the code unless it goes at the very beginning: "Leak" with
				// the cursor at 4 and the code "Rust" gives "Leak Rust".
				commentText = commentText.replace(start, end,
						(start > 0 ? " " : "") + mSelectedComment);
				mInstallationCommentText.setText(commentText);
				// The cursor is moved to the end of the whole text, not to the end of the inserted
				// code.
				Selection.setSelection(
						mInstallationCommentText.getEditableText(),
						mInstallationCommentText.getText().length());
			}
		}
	};

	private void saveCommentReg() {
		// Reuses the task's registration if there is one, otherwise starts a new one from the
		// customer details.
		CustomerRegistration reg = mTask.getCustomerRegistration();
		if (reg == null) {
			reg = new CustomerRegistration(mTask.getCustomerDetails());
		}

		InstallationRegistration installation = reg
				.getInstallation(mInstallation.externalcode);
		// The installation entry is created and attached only once, so repeated saves update the
		// same entry.
		if (installation == null) {
			installation = new InstallationRegistration(mInstallation);
			reg.addInstallation(installation);
		}
		installation.comments = mInstallationCommentText.getText().toString();
		// The registration is flagged dirty before it is stored with the task's id.
		reg.setDirty(true);
		NemoApplication.dbHelper.saveRegistration(reg, mTask._id);
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param taskid
	 *            Id of the task.
	 * @param installationexternal
	 *            External code of the installation.
	 *
	 */
	public static BaseFragment newInstance(UUID taskid,
			String installationexternal) {
		InstallationCommentFragment fragment = new InstallationCommentFragment();
		// With both values null, no arguments are set, so onCreateView finds no installation code
		// and the task comes only from mTaskID.
		if (taskid == null && installationexternal == null) {
			return fragment;
		}
		Bundle args = new Bundle();
		// The task id is stored even when it is null, as long as an installation code was given.
		args.putSerializable("TASKID", taskid);
		args.putString(INSTALLATIONEXTERNAL, installationexternal);
		fragment.setArguments(args);
		return fragment;
	}
}
