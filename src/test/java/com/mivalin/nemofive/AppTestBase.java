package com.mivalin.nemofive;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import adapters.TaskAdapter;
import adapters.TaskTabAdapter;
import businessobjects.MAS.MinimalTask;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.instacart.library.truetime.TrueTime;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.mivalin.nemofive.fragments.TilePager;
import com.mivalin.nemofive.sync.AuthenticatorService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.NtpResponder;
import stubserver.StubServer;
import views.MultiSpinner;
import views.StickyListHeadersListView;
import workers.SyncWorker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a stub server with fresh data and fresh app state for each test, and
 * the sign-in through the app's own screens. The stub's sign-in service must be on port 443,
 * because the app names start.example without a port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.AccountManagerHost.class)
public abstract class AppTestBase {
    public static final String USER = "mechanic";
    public static final String PASSWORD = "nemo5";
    public static final String TOKEN = "TOKEN-MECHANIC-01";
    /** The stub's settings, its first task (CUST-001) and its second task (REPAIR, CUST-002, no SLA). */
    static final String SETTINGS_ID = "e4171d97-228c-578c-8fef-ff0ff4840975";
    static final String TASK1 = "c211aeb7-6810-5c34-bcdd-2485657de1ab";
    static final String TASK2 = "a9a05632-82c2-57b4-87f4-1a6b54b09380";

    private static NtpResponder timeServer;
    protected StubServer server;
    protected Application app;
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor();

    /** The time server answers before each test's application starts (NemoApplication asks it then). */
    @BeforeClass
    public static void startTimeServer() {
        timeServer = NtpResponder.start(123);
    }

    @AfterClass
    public static void stopTimeServer() {
        timeServer.stop();
    }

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
        // TrueTime keeps the clock offset that this test's start took.
        java.lang.reflect.Field offset = TrueTime.class.getDeclaredField("offset");
        offset.setAccessible(true);
        offset.set(null, null);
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
        // The periodic sync that starts with the main menu downloads the tasks again: a test's edit
        // made meanwhile would be overwritten.
        waitFor(this::periodicSyncRan);
        return main;
    }

    // ---- the server's data (before sign-in) and the app's sync

    /** Merges fields (relaxed JSON) into the mechanic's own entry of the settings on the server. */
    protected void userSettings(String fields) {
        JsonObject setting = JsonParser.parseString(server.get("MDS", "setting", SETTINGS_ID)).getAsJsonObject();
        JsonObject user = setting.getAsJsonArray("user").get(0).getAsJsonObject();
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
        server.put("MDS", "setting", setting.toString());
    }

    /** Changes a task on the server. */
    protected void editTask(String id, Consumer<JsonObject> edit) {
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", id)).getAsJsonObject();
        edit.accept(task);
        server.put("MAS", "task", task.toString());
    }

    /** What the server holds of this collection, as one text. */
    protected String stored(String system, String collection) {
        return String.join("\n", server.query(system, collection, "{}"));
    }

    /**
     * Asks for the app's manual sync, as the app does after a change, until the condition holds. One
     * request may bring nothing: it is dropped while a manual sync is queued or running
     * (ExistingWorkPolicy.KEEP), which may have passed the step that sends the change, and a sync
     * that starts while the periodic one runs ends at once.
     */
    protected void syncUntil(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            SyncWorker.startWorkerManual(app);
            return false;
        });
    }

    /**
     * One whole manual sync that starts after the syncs queued or running now have ended; one that
     * ended at once because another sync ran (it has no output) is asked for again.
     */
    protected void sync() throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            assertTrue("no sync ran", attempt < 5);
            waitFor(this::syncIdle);
            Set<UUID> before = new HashSet<>();
            for (WorkInfo work : manualSyncs()) before.add(work.getId());
            WorkInfo[] run = new WorkInfo[1];
            waitFor(() -> {
                for (WorkInfo work : manualSyncs()) if (!before.contains(work.getId())) run[0] = work;
                // The app's own request may still be on its way to WorkManager's queue (KEEP drops ours then).
                if (run[0] == null && syncIdle()) SyncWorker.startWorkerManual(app);
                return run[0] != null && run[0].getState().isFinished();
            });
            if (!run[0].getOutputData().getKeyValueMap().isEmpty()) return;
        }
    }

    /** No sync runs and no manual one is queued (the periodic one waits for its next turn). */
    protected boolean syncIdle() {
        for (WorkInfo work : workInfos(SyncWorker.class.getName()))
            if (work.getState() == WorkInfo.State.RUNNING
                    || (work.getState() == WorkInfo.State.ENQUEUED && !work.getTags().contains(SyncWorker.PERIODICSYNC))) return false;
        return true;
    }

    /** The periodic sync has run once and waits for its next turn. */
    private boolean periodicSyncRan() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        for (WorkInfo work : workInfos(SyncWorker.PERIODICSYNC)) {
            // Room refuses the main thread.
            FutureTask<WorkSpec> spec = new FutureTask<>(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()));
            workManager.getWorkTaskExecutor().getSerialTaskExecutor().execute(spec);
            try {
                if (work.getState() == WorkInfo.State.ENQUEUED && spec.get() != null && spec.get().getPeriodCount() > 0) return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    private List<WorkInfo> manualSyncs() {
        return workInfos(SyncWorker.MANUALSYNC);
    }

    private List<WorkInfo> workInfos(String tag) {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- the screen

    /** The views of a type under root, depth first. */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A text of the app as its translations give it. */
    static String translated(int id) {
        return Translation.Translate(RuntimeEnvironment.getApplication(), id);
    }

    static ViewPager pager(Fragment fragment) {
        return findPager(fragment.getView());
    }

    static ViewPager findPager(View view) {
        if (view instanceof ViewPager) return (ViewPager) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The tile with this name of the menu shown, swiping through the menu's pages until it is there. */
    static View tile(MainActivity main, String name) {
        View root = main.getWindow().getDecorView();
        ViewPager pages = pager(main.getActiveFragment());
        for (int i = 0; root.findViewWithTag(name) == null && i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return root.findViewWithTag(name);
    }

    /** The tile of this type in the menu shown, swiping through the menu's pages until it is there, or null. */
    static <T extends View> T tile(MainActivity main, Class<T> type) {
        View menu = main.getActiveFragment().getView();
        ViewPager pages = findPager(menu);
        for (int i = 0; findAll(menu, type).isEmpty() && i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<T> found = findAll(menu, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the entry of the side menu (drawer) with this label. */
    static void drawer(MainActivity main, int label) {
        ListView list = main.findViewById(R.id.main_drawer_list);
        String text = Translation.Translate(main, label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer entry " + text);
    }

    /** Selects the item with this text in a code spinner. */
    static void select(MultiSpinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (spinner.getAdapter().getItem(i).toString().contains(text)) {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    /** The dialog on screen whose message reads so (a message from the office may pop up meanwhile), or null. */
    static Dialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.content) instanceof TextView
                    && message.equals(((TextView) dialog.findViewById(R.id.content)).getText().toString())) return dialog;
        return null;
    }

    /** Taps this button of the dialog on screen that says so. */
    static void answer(String message, int button) throws InterruptedException {
        waitFor(() -> dialog(message) != null);
        dialog(message).findViewById(button).performClick();
        waitFor(() -> true);
    }

    /** Types into a field, or into the edit field of a compound input (EditTime, EditNumber, ClearEditText...). */
    static void type(View field, String text) throws InterruptedException {
        (field instanceof EditText ? (EditText) field : findAll(field, EditText.class).get(0)).setText(text);
        waitFor(() -> true);
    }

    /** Opens a MultiSpinner's popup and taps the entries with these labels. */
    static void pick(View spinner, String... labels) throws InterruptedException {
        spinner.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView list = popup.findViewById(R.id.list_spinner);
        if (list.getVisibility() != View.VISIBLE)
            list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) popup.findViewById(R.id.list_spinner_sticky)).getWrappedList();
        for (String label : labels) clickLabel(list, label);
        if (popup.isShowing()) popup.findViewById(R.id.okButton).performClick();
        waitFor(() -> true);
    }

    /** Taps the list entry whose item reads so. */
    static void clickLabel(ListView list, String label) throws InterruptedException {
        int pos = 0;
        while (pos < list.getCount() && !label.equals(String.valueOf(list.getItemAtPosition(pos)))) pos++;
        assertTrue(label + " not in " + rows(list), pos < list.getCount());
        clickItem(list, pos);
    }

    static void clickItem(AdapterView<?> list, int pos) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        waitFor(() -> true);
    }

    /** The texts each row of the list shows. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    // ---- the task list and a task's details

    /** Opens the task list from the main menu's task tile. */
    static TaskListTabPager openTaskList(MainActivity main) throws InterruptedException {
        tile(main, "task").performClick();
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
        return (TaskListTabPager) main.getActiveFragment();
    }

    /** The list of tab i of the task list, once it shows its tasks. */
    static StickyListHeadersListView tabList(TaskListTabPager tabs, int i) throws InterruptedException {
        pager(tabs).setCurrentItem(i);
        waitFor(() -> {
            Fragment tab = ((TaskTabAdapter) pager(tabs).getAdapter()).getFragment(i);
            StickyListHeadersListView list = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.listview_task);
            return list != null && list.getAdapter() != null && ((TaskAdapter) list.getAdapter()).getCount() > 0;
        });
        return ((TaskTabAdapter) pager(tabs).getAdapter()).getFragment(i).getView().findViewById(R.id.listview_task);
    }

    static List<String> workorders(StickyListHeadersListView list) {
        List<String> ids = new ArrayList<>();
        for (MinimalTask task : ((TaskAdapter) list.getAdapter()).getItems()) ids.add(task.workorderid);
        return ids;
    }

    /** Taps row i of a task list the way the list view hands it on. */
    static void tapRow(StickyListHeadersListView list, int i) {
        ListView rows = list.getWrappedList();
        rows.performItemClick(list.getAdapter().getView(i, null, rows), i, i);
    }

    /** The page of the task details pager that is shown. */
    static Fragment detailsPage(TaskDetailsPager details) {
        ViewPager pager = pager(details);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Opens the details of the first task of the allocation tab; waits for its blocks. */
    static TaskDetailsPager openFirstTask(MainActivity main) throws InterruptedException {
        return openTask(main, 0);
    }

    /** Opens the details of task i of the allocation tab; waits for its blocks. */
    static TaskDetailsPager openTask(MainActivity main, int i) throws InterruptedException {
        tapRow(tabList(openTaskList(main), 0), i);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && pager(main.getActiveFragment()) != null
                && pager(main.getActiveFragment()).getAdapter() != null && detailsPage((TaskDetailsPager) main.getActiveFragment()).getView() != null
                && detailsPage((TaskDetailsPager) main.getActiveFragment()).getView().findViewWithTag("customer_disclose") != null);
        return (TaskDetailsPager) main.getActiveFragment();
    }

    /** The registrations menu of the first task, through its details. */
    static TilePager openRegistrationsMenu(MainActivity main) throws InterruptedException {
        detailsPage(openFirstTask(main)).getView().findViewWithTag("registrations_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof TilePager && "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        return (TilePager) main.getActiveFragment();
    }

    /** Waits until the shown task details page has its start bar filled in. */
    static View detailsShown(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && main.getActiveFragment().getView() != null
                && main.getActiveFragment().getView().findViewById(R.id.startBar).getVisibility() == View.VISIBLE);
        return main.getActiveFragment().getView();
    }

    // ---- the device

    /**
     * The host's part of addAccount, which Robolectric's AccountManager lacks: Android binds the
     * app's AuthenticatorService and hands the request to its authenticator, whose answer (the
     * sign-in screen's intent) reaches the caller's callback.
     */
    @Implements(AccountManager.class)
    public static class AccountManagerHost extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class)
                    .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
            Bundle[] answer = new Bundle[1];
            try {
                authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        answer[0] = result;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                }, accountType, authTokenType, requiredFeatures, options);
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
            AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public Bundle getResult() {
                    return answer[0];
                }

                @Override
                public Bundle getResult(long timeout, TimeUnit unit) {
                    return answer[0];
                }
            };
            new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
            return future;
        }
    }

    /** Stands in for the device's MediaStore (a platform provider Robolectric lacks): keeps inserted media as files. */
    public static class MediaStoreStandIn extends ContentProvider {
        private final Map<Uri, File> files = new HashMap<>();
        private final Map<Uri, String> types = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            File dir = new File(getContext().getCacheDir(), "media");
            dir.mkdirs();
            files.put(item, new File(dir, (files.size() + 1) + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            types.put(item, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!files.containsKey(uri)) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return files.containsKey(uri) ? 1 : 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return files.containsKey(uri) && files.remove(uri).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
            if (files.containsKey(uri)) cursor.addRow(new Object[]{files.get(uri).getName(), files.get(uri).length()});
            return cursor;
        }
    }
}
