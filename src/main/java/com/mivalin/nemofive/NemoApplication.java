/*
 * Sets up process-wide state at app start and keeps static caches for the database adapter,
 * settings and translations. onCreate installs the default authenticator and cookie handler, loads
 * icon fonts, starts monitoring and the time worker, and opens the database last. The static
 * getters load settings and translations through dbHelper on first use or on a forced reload.
 * closeDB and clearDatabase drop the adapter, and clearDatabase then reopens a fresh one.
 */
package com.mivalin.nemofive;

import adapters.NemoDbAdapter;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import businessobjects.CustomAuthenticator;
import businessobjects.FontIconTypefaceHolder;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.UUID;

import workers.TrueTimeWorker;

public class NemoApplication extends MultiDexApplication {
    private static final String TAG = "NemoApplication";
    private static Settings appSettings;
    private static Translation appTranslation;
    public static NemoDbAdapter dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        LogInstrumentation.i(TAG, "onCreate " + this);
        // These become process-wide defaults for java.net connections made afterwards, which is
        // why they are installed before the workers and the database start.
        Authenticator.setDefault(new CustomAuthenticator());
        CookieHandler.setDefault(new CookieManager());
        FontIconTypefaceHolder.init(getAssets(), "fonts/fa-light-300.ttf");
        FontIconTypefaceHolder.initExtra(getAssets(), "fonts/fa-brands-400.ttf");
        NewRelic.enableFeature(FeatureFlag.NetworkRequests);
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this);
        TrueTimeWorker.startWorker();
        NemoApplication.getNemoDB(getApplicationContext());
    }

    public static Settings getSettings() {
        return getSettings(false);
    }

    public static Settings getSettings(boolean forceReload) {
        // With no adapter the cache is left untouched, so this returns null until getNemoDB has
        // run; otherwise it reloads only when the cache is empty or the reload is forced.
        if (dbHelper != null && (appSettings == null || forceReload)) {
            appSettings = dbHelper.getSettings();
        }
        return appSettings;
    }

    public static void setSettings(Settings newSettings) {
        // Null is ignored, so the cache cannot be emptied here; resetSettings does that.
        if (newSettings != null)
            appSettings = newSettings;
    }

    public static Translation getTranslations() {
        return getTranslations(false);
    }

    public static Translation getTranslations(boolean forceReload) {

        if (appTranslation == null || forceReload) {
            // Without an adapter, a new empty Translation is returned on each call and is not
            // cached, so a later call tries the database again.
            if (dbHelper == null) {
                return new Translation();
            } else {
                appTranslation = dbHelper.getTranslations();
            }
        }
        return appTranslation;
    }


    public static boolean getNemoDB(Context context) {
        if (dbHelper == null) {
            dbHelper = new NemoDbAdapter(context);
        }
        // open() runs on every call, not only when the adapter is first created, and its result is
        // returned.
        return dbHelper.open();
    }

    public static void closeDB() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        // Set to null even if it already was, so the next getNemoDB builds a new adapter.
        dbHelper = null;
    }

    public static void clearDatabase(Context context) {
        // The adapter is closed before the file is deleted and a new one is opened afterwards, so
        // the static adapter is not left pointing at the deleted database.
        closeDB();
        context.deleteDatabase("NEMO5");
        getNemoDB(context);
        // A new random device id is stored to go with the emptied database.
        Preferences.setString("devID", UUID.randomUUID().toString());
    }

    public static void resetSettings(){
        appSettings = null;
    }


}
