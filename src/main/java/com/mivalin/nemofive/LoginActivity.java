/*
 * Signs the user in for an AccountManager request. onCreate keeps the request's callback and sets
 * up the translated fields. signIn checks the input, calls the sign-in service on a background
 * thread and hands the outcome back to the UI thread. On success, createAccount stores the account
 * and fills mResult. finish then answers the saved callback with that result, or with a cancel
 * when mResult is still null.
 */
package com.mivalin.nemofive;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import businessobjects.MDS.Translation;
import businessobjects.PcaAccount;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.sync.ParseServerAuthenticate;

import java.io.IOException;

/**
 * Sign-in screen. The user name, password and token are checked by the sign-in service
 * (ParseServerAuthenticate); on success the "mivalin.com" account is created with the server,
 * license, token and names the service returns, and becomes the active account (PcaAccount).
 * Started by PcaAuthenticator.addAccount.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mUsername;
    private EditText mPassword;
    private EditText mToken;
    private Button mSignIn;
    private TextView mError;

    /**
     * Null when the screen was not started through AccountManager; finish clears it, so the
     * request is answered only once.
     */
    private AccountAuthenticatorResponse mResponse;
    /**
     * Set only by createAccount, so a non-null value here means the sign-in succeeded.
     */
    private Bundle mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mResponse != null) {
            // Tells the waiting AccountManager caller that this screen is still handling the
            // request.
            mResponse.onRequestContinued();
        }

        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        mToken = findViewById(R.id.login_token);
        mSignIn = findViewById(R.id.login_signin);
        mError = findViewById(R.id.login_error);

        ((TextView) findViewById(R.id.login_title)).setText(Translation.Translate(this, R.string.login_title));
        mUsername.setHint(Translation.Translate(this, R.string.login_username));
        mPassword.setHint(Translation.Translate(this, R.string.login_password));
        mToken.setHint(Translation.Translate(this, R.string.login_token));
        mSignIn.setText(Translation.Translate(this, R.string.login_signin));

        mSignIn.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // The user name and token are trimmed, but the password is not, so spaces inside a
        // password are kept.
        final String user = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();
        final String token = mToken.getText().toString().trim();

        // Only the user name and password are required; an empty token is sent as "".
        if (user.isEmpty() || password.isEmpty()) {
            showError(R.string.login_required);
            return;
        }

        mError.setVisibility(View.GONE);
        // Prevents a second tap from starting a parallel sign-in; the button is enabled again only
        // when the sign-in fails.
        mSignIn.setEnabled(false);

        // The network call runs off the main thread, because Android does not allow network access
        // on it.
        new Thread(() -> {
            ParseServerAuthenticate.UserAccount userAccount = null;
            // An IOException turns this into the connection message; any other exception, or a
            // null account, keeps the general failure.
            int error = R.string.login_failed;
            try {
                userAccount = new ParseServerAuthenticate().userSignIn(user, password, token);
            } catch (IOException e) {
                LogInstrumentation.e(TAG, "Sign-in error " + e.getMessage());
                error = R.string.login_connection_error;
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Sign-in response error " + e.getMessage());
            }

            final ParseServerAuthenticate.UserAccount signedIn = userAccount;
            final int message = error;
            runOnUiThread(() -> {
                // A reply that arrives after the screen has begun closing is dropped, and no
                // account is created.
                if (isFinishing()) {
                    return;
                }
                if (signedIn != null) {
                    createAccount(user, password, signedIn);
                } else {
                    mSignIn.setEnabled(true);
                    showError(message);
                }
            });
        }).start();
    }

    private void showError(int message) {
        mError.setText(Translation.Translate(this, message));
        mError.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the account with the user data PcaAccount.setAccount reads. An account of the same
     * name that is still present gets the new password and user data.
     */
    private void createAccount(String user, String password, ParseServerAuthenticate.UserAccount userAccount) {
        // The manager may still be unset when only the authenticator started this screen.
        if (PcaAccount.mManager == null) {
            PcaAccount.mManager = AccountManager.get(this);
        }

        Bundle userdata = new Bundle();
        putUserData(userdata, "SERVER", userAccount.server);
        putUserData(userdata, "LICENSEKEY", userAccount.licensekey);
        putUserData(userdata, "TOKEN", userAccount.token);
        putUserData(userdata, "FIRSTNAME", userAccount.firstname);
        putUserData(userdata, "LASTNAME", userAccount.lastname);
        putUserData(userdata, "EMAIL", userAccount.email);

        Account account = new Account(user, PcaAccount.ACCOUNT_TYPE);
        // addAccountExplicitly returns false for an existing account, which is then updated key by
        // key. Keys left out by putUserData keep their old value; for example, a null email leaves
        // the previous EMAIL in place.
        if (!PcaAccount.mManager.addAccountExplicitly(account, password, userdata)) {
            PcaAccount.mManager.setPassword(account, password);
            for (String key : userdata.keySet()) {
                PcaAccount.mManager.setUserData(account, key, userdata.getString(key));
            }
        }
        PcaAccount.setAccount(account);

        // This must be set before finish, which reports it to the caller.
        mResult = new Bundle();
        mResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

        finish();
    }

    /**
     * Null values are left out of the user data.
     */
    private static void putUserData(Bundle userdata, String key, String value) {
        if (value != null) {
            userdata.putString(key, value);
        }
    }

    /**
     * Answers the AccountManager request this screen was started for: the new account, or
     * cancelled when the screen closes without one.
     */
    @Override
    public void finish() {
        // With no pending request, the screen simply closes.
        if (mResponse != null) {
            if (mResult != null) {
                mResponse.onResult(mResult);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }
}
