package com.mivalin.nemofive;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import businessobjects.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a stub server with fresh data and fresh app state for each test, and
 * the sign-in through the app's own screens. The stub's sign-in service must be on port 443,
 * because the app names start.example without a port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String USER = "mechanic";
    public static final String PASSWORD = "nemo5";
    public static final String TOKEN = "TOKEN-MECHANIC-01";

    protected StubServer server;
    protected Application app;
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(443);
        // A WorkManager of this test's application: initialize() would keep the first test's, whose
        // workers then see that application's accounts.
        Configuration configuration = new Configuration.Builder().setExecutor(workExecutor).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The sync's CONNECTED constraint needs a validated network (WorkManager, API 26+), which
        // Robolectric's default network lacks.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void stopServer() throws Exception {
        // A sync still running would write into the next test's database: let it end first.
        WorkManager.getInstance(app).cancelAllWork();
        workExecutor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        server.stop();
        // The app keeps its database and settings in statics, which outlive this test's application.
        if (NemoApplication.dbHelper != null) {
            NemoApplication.dbHelper.resetCurrentActivity();
            NemoApplication.dbHelper.resetCurrentTask();
        }
        NemoApplication.closeDB();
        NemoApplication.resetSettings();
        // The database helper singleton holds this test's application, whose files the next test must not see.
        java.lang.reflect.Field helper = helpers.DatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        // FileProvider keeps the roots (this test's data dir) of its authority in a static cache.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs the main looper until the condition holds, letting background work go on meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in screen that MainActivity started, filled in and sent; returns it once it ends. */
    public static LoginActivity signIn(MainActivity main, String user, String password, String token) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_token)).setText(token);
        login.findViewById(R.id.login_signin).performClick();
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_error).getVisibility() == android.view.View.VISIBLE);
        if (login.isFinishing())
            shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** Launches MainActivity, signs in as the stub's mechanic and waits for the first sync. */
    protected MainActivity startSignedIn() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, USER, PASSWORD, TOKEN);
        waitFor(() -> Preferences.getBoolean(Preferences.DATABASE_INITIALIZED, false) && main.getActiveFragment() != null);
        return main;
    }
}
