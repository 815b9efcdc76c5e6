/*
 * Lets the user change their password. A form with the old, new and repeated new password is
 * checked locally and sent to the server through CllRequest; on success, the stored device account
 * password is updated before navigating back. A ViewSwitcher flips between the form and a loading
 * view while the request is pending, and mSaveClicked blocks repeat submissions during that time.
 * Configuration changes rebuild the layout by hand, carrying over the typed values and the loading
 * state.
 */
package com.mivalin.nemofive.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import businessobjects.MDS.Translation;
import businessobjects.PcaAccount;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.CllCallback;
import com.mivalin.nemofive.net.CllRequest;

import views.EditLabeledText;

public class ChangePasswordFragment extends BaseEditFragment {
    private EditLabeledText mOldPassword;
    private EditLabeledText mNewPassword;
    private EditLabeledText mNewPasswordRepeat;
    private ViewSwitcher mLoadSwitcher;
    /**
     * Created on the first send and reused after that; the new password and the application
     * context it needs are kept in fields, so the reply does not depend on the fragment's views.
     */
    private CllCallback mCllCallback;
    private String mPendingNewPass;
    private Context mAppContext;
    /**
     * True from a successful request dispatch until onError. It keeps the save button from sending
     * twice and tells onConfigurationChanged to show the loading view again.
     */
    private boolean mSaveClicked = false;

    private final View.OnClickListener onClick = (view) -> {
        switch (view.getId()) {
            case R.id.saveButton:
                if (!mSaveClicked)
                    savePassword();
                break;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ChangePasswordFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(inflater.getContext());
        mTitle = Translation.Translate(inflater.getContext(), R.string.change_password);

        createView(inflater);

        return mFrameLayout;
    }

    private void createView(LayoutInflater inflater) {
        View parent = inflater.inflate(R.layout.change_password, mFrameLayout, false);

        mLoadSwitcher = parent.findViewById(R.id.viewswitcher);
        mOldPassword = parent.findViewById(R.id.oldPassword);
        mNewPassword = parent.findViewById(R.id.newPassword);
        mNewPasswordRepeat = parent.findViewById(R.id.newPasswordRepeat);
        parent.findViewById(R.id.saveButton).setOnClickListener(onClick);

        mFrameLayout.addView(parent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt for the new configuration, so field values are copied into a
        // bundle first and then written back into the new views.
        Bundle bundle = new Bundle();
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        saveState(bundle);

        mFrameLayout.removeAllViews();

        createView(inflater);

        restoreState(bundle);

        // A newly inflated switcher shows the form, so a pending request needs the loading view
        // shown again.
        if (mSaveClicked)
            mLoadSwitcher.showNext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mLoadSwitcher = null;
        mOldPassword = null;
        mNewPassword = null;
        mNewPasswordRepeat = null;
        mFrameLayout = null;
    }

    /**
     * Fields whose view is absent are skipped, leaving their keys out of the bundle.
     */
    private void saveState(Bundle bundle) {
        if (mOldPassword != null)
            bundle.putString("oldpass", mOldPassword.getValue());

        if (mNewPassword != null)
            bundle.putString("newpass", mNewPassword.getValue());

        if (mNewPasswordRepeat != null)
            bundle.putString("newpassrepeat", mNewPasswordRepeat.getValue());
    }

    private void restoreState(Bundle bundle) {
        mOldPassword.setText(bundle.getString("oldpass"));
        mNewPassword.setText(bundle.getString("newpass"));
        mNewPasswordRepeat.setText(bundle.getString("newpassrepeat"));
    }

    /**
     * Checks run in order, and each failure marks its field. The dialog shows the last warning
     * set, so an empty old password together with mismatched new passwords shows the mismatch
     * message. The repeat field is only compared, so an empty repeat fails as a mismatch when the
     * new password is filled in.
     */
    private void savePassword() {
        boolean canSave = true;
        String showWarning = null;

        if (mOldPassword.getValue().isEmpty()) {
            canSave = false;

            mOldPassword.setError(Translation.Translate(
                mOldPassword.getContext(),
                R.string.required_field
            ));

            if (getContext() != null)
                showWarning = Translation.Translate(
                    getContext(),
                    R.string.required_fields_warning
                );
        } else {
            mOldPassword.setError(null);
        }

        if (mNewPassword.getValue().isEmpty()) {
            canSave = false;

            mNewPassword.setError(Translation.Translate(
                mNewPassword.getContext(),
                R.string.required_field
            ));

            if (getContext() != null)
                showWarning = Translation.Translate(
                    getContext(),
                    R.string.required_fields_warning
                );
        } else if (!mNewPassword.getValue().equals(mNewPasswordRepeat.getValue())) {
            canSave = false;

            mNewPassword.setError(Translation.Translate(
                mNewPassword.getContext(),
                R.string.password_match_error));

            if (getContext() != null)
                showWarning = Translation.Translate(
                    getContext(),
                    R.string.password_match_error
                );
        } else {
            mNewPassword.setError(null);
        }

        if (canSave) {
            sendPassword(mOldPassword.getValue(), mNewPassword.getValue());
        } else if (getContext() != null && showWarning != null) {
            Dialogs.Alert(getContext(),
                Translation.Translate(getContext(), R.string.warning),
                showWarning,
                Translation.Translate(getContext(), R.string.ok),
                null);
        }
    }

    private void sendPassword(String oldPass, String newPass) {
        mPendingNewPass = newPass;
        // The application context outlives the fragment, so the callback can still reach
        // AccountManager after the view is gone.
        mAppContext = mLoadSwitcher.getContext().getApplicationContext();
        if (mCllCallback == null) {
            mCllCallback = new CllCallback() {
                @Override
                public void onDataComplete() {
                    AccountManager am = AccountManager.get(mAppContext);
                    // Only the first account of this type is updated; if there is none, the server
                    // change still stands and the fragment just goes back.
                    Account[] accounts = am.getAccountsByType("mivalin.com");
                    Account account = accounts.length > 0 ? accounts[0] : null;

                    if (account != null) {
                        am.setPassword(account, mPendingNewPass);
                        PcaAccount.setAccount(account);
                    }

                    goBack();
                }

                @Override
                public void onError(String error) {
                    // The views may already be destroyed; in that case only the dialog is shown,
                    // and only if a context exists.
                    if (mLoadSwitcher != null && mOldPassword != null) {
                        mLoadSwitcher.showPrevious();
                        mOldPassword.setError(Translation.Translate(mOldPassword.getContext(), R.string.invalid_password));
                    }
                    if (getContext() != null) {
                        Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.invalid_password),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                    }
                    // Re-enables the save button for another attempt.
                    mSaveClicked = false;
                }
            };
        }

        // The loading view and the guard are set only when changePassword returns a request;
        // otherwise the form stays active and save can be pressed again.
        if (CllRequest.changePassword(oldPass, newPass, mCllCallback) != null) {
            mLoadSwitcher.showNext();
            mSaveClicked = true;
        }
    }

    /**
     * Takes no arguments.
     */
    public static BaseFragment newInstance() {
        return new ChangePasswordFragment();
    }
}
