/*
 * Lets the Android account system add accounts of this type by returning an Intent for
 * LoginActivity. The AccountAuthenticatorResponse travels in that Intent so the activity can
 * report the outcome back to AccountManager. Editing properties and updating credentials throw,
 * and the remaining queries return null.
 */
package com.mivalin.nemofive.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivalin.nemofive.LoginActivity;

/**
 * Authenticator of the "mivalin.com" accounts. Adding an account opens LoginActivity, which signs
 * in and creates the account.
 */
public class PcaAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public PcaAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Throwing makes AccountManager report the operation as unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // The bundle holds only KEY_INTENT, so AccountManager launches LoginActivity rather than
        // receiving a finished account here.
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // No auth tokens are issued here, so a token request yields nothing from this
        // authenticator.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Null gives no answer on features.
        return null;
    }
}
