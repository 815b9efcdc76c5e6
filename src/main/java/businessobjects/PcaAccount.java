/*
 * Keeps the current Android account in static fields and copies its credentials and user data into
 * Utils statics for use elsewhere. mManager must be assigned before setAccount or RemoveAccount is
 * called, since both use it directly. setAccount also tags New Relic reports with lowercased
 * account attributes. checkAccountCredentials then signs in with the values setAccount loaded.
 */
package businessobjects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.os.Bundle;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.sync.ParseServerAuthenticate;

import java.io.IOException;
import java.util.Locale;

public class PcaAccount {
    public static final String AUTHORITY = "com.mivalin.nemofive.provider";
    public static final String ACCOUNT_TYPE = "mivalin.com";
    private static final ParseServerAuthenticate sServerAuthenticate = new ParseServerAuthenticate();

    public static AccountManager mManager;
    public static Account mAccount;

    public static void setAccount(Account account) {
        mAccount = account;
        Utils.loggedoff = false;
        // The name is trimmed before storage; the other values come unchanged from the
        // AccountManager password and user-data keys.
        Utils.username = mAccount.name != null ? mAccount.name.trim() : null;
        Utils.password = mManager.getPassword(mAccount);
        Utils.server = mManager.getUserData(mAccount, "SERVER");
        Utils.license = mManager.getUserData(mAccount, "LICENSEKEY");
        Utils.token = mManager.getUserData(mAccount, "TOKEN");
        Utils.firstname = mManager.getUserData(mAccount, "FIRSTNAME");
        Utils.lastname = mManager.getUserData(mAccount, "LASTNAME");
        Utils.useremail = mManager.getUserData(mAccount, "EMAIL");
        // set attributes for New Relic
        NewRelic.setAttribute("username", Utils.username.toLowerCase(Locale.US));
        NewRelic.setAttribute("server", Utils.server.toLowerCase(Locale.US));
        NewRelic.setAttribute("token", Utils.token.toLowerCase(Locale.US));
        NewRelic.setAttribute("license", Utils.license.toLowerCase(Locale.US));
        NewRelic.setAttribute("pca_device_id", Preferences.getString("devID", ""));
    }

    public static Account getAccount() {
        return mAccount;
    }

    /**
     * Returns true only when sign-in yields an account. An IOException is logged with its message,
     * or a placeholder when it has none, and gives false, while other exceptions propagate. The
     * target host is chosen from Utils.server before signing in.
     */
    public static boolean checkAccountCredentials() throws Exception {
        // first make sure to set the appropriate server for the login
        if (Utils.server.equals("testenv.example")) {
            ParseServerAuthenticate.server = "testenv.example";
        } else {
            ParseServerAuthenticate.server = "start.example";
        }

        ParseServerAuthenticate.UserAccount userAccount = null;

        try {
            userAccount = sServerAuthenticate.userSignIn(Utils.username, Utils.password, Utils.token);
        } catch (IOException exc) {
            if (exc.getMessage() != null) {
                LogInstrumentation.e("IOException", exc.getMessage());
            } else {
                LogInstrumentation.e("IOException", "unknown error");
            }
        }

        // only check if we could get valid credentials
        if (userAccount != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both overloads do nothing when no account is set. The null handler makes AccountManager run
     * the callback on the main thread.
     */
    public static void RemoveAccount(AccountManagerCallback<Boolean> callback) {
        if (mAccount != null) {
            mManager.removeAccount(mAccount, callback, null);
        }
    }

    /**
     * This overload lets AccountManager start any activity the removal needs from the given
     * activity, and it reports a Bundle result.
     */
    public static void RemoveAccount(Activity activity, AccountManagerCallback<Bundle> callback) {
        if (mAccount != null) {
            mManager.removeAccount(mAccount, activity, callback, null);
        }
    }
}
