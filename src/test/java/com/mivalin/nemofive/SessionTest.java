/*
 * Robolectric tests that drive the app through its own screens against the stub server, then check
 * both ends of each job. Each test builds activities, clicks real views and then polls with
 * waitFor or syncUntil until the local database behind NemoApplication.dbHelper, a Utils static or
 * the server's copy reaches the expected state. The server, the NemoApplication statics and the
 * account store are shared by the steps of a test, so each check waits for the sync that the
 * earlier clicks set off. The private helpers at the end parse server JSON, find a task's photo
 * and read content URIs, and startFirstTask walks the task menu for any test that needs a running
 * task.
 */
package com.mivalin.nemofive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.PcaAccount;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.instacart.library.truetime.TrueTime;
import com.mivalin.nemofive.fragments.PhotoFragment;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TilePager;
import com.mivalin.nemofive.tiles.ActivityTileView;
import com.mivalin.nemofive.tiles.PhotosTileView;
import com.mivalin.nemofive.tiles.TaskTileView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import views.ActivityButton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session jobs: sign-in, background sync, conditions, documents, notifications, trusted time, messages. */
public class SessionTest extends AppTestBase {
    /**
     * Id under which the server keeps the message whose acknowledgement list the last test checks.
     */
    private static final String MESSAGE = "3ea84633-ecd9-5453-bf2e-ca1f6bbfd389";

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wrong password must leave an error on the login screen and add no account of the
        // app's type.
        LoginActivity login = signIn(main, USER, "wrong", TOKEN);
        assertEquals("Wrong user name, password or token", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        assertEquals(0, AccountManager.get(app).getAccountsByType(PcaAccount.ACCOUNT_TYPE).length);

        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        // Sign-in runs asynchronously, so the checks below wait until LoginActivity finishes
        // before reading the account store.
        login.findViewById(R.id.login_signin).performClick();
        waitFor(login::isFinishing);
        AccountManager accounts = AccountManager.get(app);
        assertEquals(USER, accounts.getAccountsByType(PcaAccount.ACCOUNT_TYPE)[0].name);
        // A successful sign-in stores the server in the account's user data and fills the static
        // license and token in Utils.
        assertEquals("nemo.example", accounts.getUserData(PcaAccount.getAccount(), "SERVER"));
        assertEquals("NEMO-DEMO-01", Utils.license);
        assertEquals(TOKEN, Utils.token);
    }

    @Test
    public void sendsWhatTheAppRegistersAndBringsServerChanges() throws Exception {
        MainActivity main = startSignedIn();
        // The task is changed on the server before any sync of this test, so the sync that the
        // clicks below start must bring the new description down.
        JsonObject task = json(server.get("MAS", "task", TASK1));
        task.getAsJsonObject("details").addProperty("description1", "Changed on the server");
        server.put("MAS", "task", task.toString());

        // Starting an activity queues the sync that MainActivity observes.
        findAll(main.findViewById(R.id.main_content), ActivityTileView.class).get(0).performClick();
        // The activity buttons exist only once the tile has opened its fragment.
        waitFor(() -> !findAll(main.findViewById(R.id.main_content), ActivityButton.class).isEmpty());
        // The button is chosen by its internal code; the server query below finds the registration
        // by the external code PAU, which shows the mapping survived the upload.
        findAll(main.findViewById(R.id.main_content), ActivityButton.class).stream()
                .filter(b -> "Pause".equals(b.getCode().internalcode)).findFirst().get().performClick();

        waitFor(() -> server.query("MAS", "activity", "{\"code.externalcode\":\"PAU\"}").size() == 1);
        // Reading the description from the local database proves the same sync also downloaded the
        // server change.
        waitFor(() -> "Changed on the server".equals(NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK1), Task.class).getDetails().description1));
    }

    @Test
    public void showsTheConditionsAndSendsTheAgreement() throws Exception {
        String url = "https://nemo.example/conditions.html";
        userSettings("{conditions_url: '" + url + "'}");
        MainActivity main = startSignedIn();
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!ConditionsActivity.class.getName().equals(started.getComponent().getClassName())) started = shadowOf(main).getNextStartedActivity();
        // Building from the captured intent passes its extras, the conditions URL among them, to
        // ConditionsActivity.
        ConditionsActivity conditions = Robolectric.buildActivity(ConditionsActivity.class, started).setup().get();
        WebView page = conditions.findViewById(R.id.conditions_webview);
        View agree = conditions.findViewById(R.id.conditions_agree);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        ((Switch) conditions.findViewById(R.id.conditions_switch)).setChecked(true);
        // The agree button needs both the checked switch and a finished page load; checking only
        // the switch must still leave it disabled.
        assertFalse(agree.isEnabled());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertTrue(conditions.isFinishing());

        // syncUntil repeats syncs until the agreement reaches the server's user settings.
        syncUntil(() -> serverUserSettings().has("conditions_agreed"));
        assertTrue(serverUserSettings().get("conditions_agreed").getAsBoolean());
    }

    @Test
    public void downloadsTaskDocumentsAndUploadsPhotos() throws Exception {
        // Content URIs under the MediaStore authority are served by MediaStoreStandIn for this
        // test.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MainActivity main = startSignedIn();
        // The sync that MainActivity starts downloads the document of task 1 from the DMS.
        waitFor(() -> NemoApplication.dbHelper.getDocumentByExternalCode("DOC-MANUAL-AVANTA") != null
                && !NemoApplication.dbHelper.getDocumentByExternalCode("DOC-MANUAL-AVANTA").isDirty());
        // A stored document that is no longer dirty has finished downloading, so its bytes must
        // equal the server's copy.
        Uri manual = NemoApplication.dbHelper.getDocumentByExternalCode("DOC-MANUAL-AVANTA").getLocation();
        assertArrayEquals(server.document("DOC-MANUAL-AVANTA"), read(manual));

        // A photo taken on a task is uploaded.
        UUID taskId = startFirstTask(main);
        View root = main.getWindow().getDecorView();
        tile(main, PhotosTileView.class).performClick();
        waitFor(() -> main.getActiveFragment() instanceof PhotoFragment);
        root.findViewById(R.id.discloseimage_add).performClick();
        // Robolectric records the camera intent instead of launching it; the test writes the file
        // named by the EXTRA_OUTPUT URI itself and then returns RESULT_OK, as a camera would.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        Files.write(new File(app.getFilesDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()).toPath(), "the photo".getBytes());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo becomes a document of the task; photoOf stays null until then.
        waitFor(() -> photoOf(taskId) != null);

        syncUntil(() -> server.document(photoOf(taskId).externalcode) != null);
        // The uploaded bytes on the server must equal the local file.
        assertArrayEquals(read(photoOf(taskId).getLocation()), server.document(photoOf(taskId).externalcode));
    }

    @Test
    public void notifiesOfANewTaskAndOpensIt() throws Exception {
        userSettings("{notifications: true}");
        startSignedIn();
        String id = UUID.randomUUID().toString();
        JsonObject task = json(server.get("MAS", "task", TASK1));
        // A new task id and a new state id make the copy a separate task on the server rather than
        // an update of task 1.
        task.addProperty("_id", id);
        task.addProperty("workorderid", "WO-1009");
        task.getAsJsonObject("registrations").getAsJsonObject(USER).getAsJsonArray("states").get(0).getAsJsonObject()
                .addProperty("_id", UUID.randomUUID().toString());
        server.put("MAS", "task", task.toString());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // With notifications switched on in the user settings, a sync that brings the new task
        // posts a notification.
        syncUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New task", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().contains("WO-1009"));
        // The notification's pending intent must reopen MainActivity with the newtasknotification
        // action and carry the new task's id.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("newtasknotification", open.getAction());
        assertEquals(id, open.getStringExtra("notificationid"));

        // Launching MainActivity with that intent must open the task's details.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> opened.getActiveFragment() instanceof TaskDetailsPager);
    }

    @Test
    public void takesTheTimeFromTheTimeServer() throws Exception {
        // NemoApplication's start asks time.google.com, here the stub's time server.
        waitFor(TrueTime::isInitialized);
        // Time.now() may differ from the device clock by less than one second once TrueTime has
        // synced.
        assertTrue(Math.abs(Time.now().getTime() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void showsAndAcknowledgesAServerMessage() throws Exception {
        startSignedIn();
        // The sync that MainActivity starts brings the message; MainActivity shows it.
        String welcome = "Welcome to NeMO 5. Your tasks for this week are ready.";
        waitFor(() -> dialog(welcome) != null);
        // A later sync brings another message: that one shows, the one on screen does not show again.
        server.put("MAS", "message", "{message:'Call the office',userid:'mechanic',datetime:'2025-06-02T08:00:00Z',read:false,outbound:false,ack:[]}");
        sync();
        waitFor(() -> dialog("Call the office") != null);
        // After OK, the welcome dialog must be gone; a second sync must not have shown it again.
        dialog(welcome).findViewById(R.id.okButton).performClick();
        assertNull("shown again", dialog(welcome));

        // Acknowledging adds the user name to the message's ack array on the server, and later
        // syncs carry it there.
        syncUntil(() -> json(server.get("MAS", "message", MESSAGE)).getAsJsonArray("ack").contains(new JsonPrimitive(USER)));
    }

    private static JsonObject json(String text) {
        // Throws if the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject serverUserSettings() {
        // The user settings sit in the first element of the setting object's user array.
        return json(server.get("MDS", "setting", SETTINGS_ID)).getAsJsonArray("user").get(0).getAsJsonObject();
    }

    /** Main menu, task tile, the first task, start: the registrations menu of that task, whose id it returns. */
    static UUID startFirstTask(MainActivity main) throws InterruptedException {
        View root = main.getWindow().getDecorView();
        findAll(root, TaskTileView.class).get(0).performClick();
        // The list view appears first and the sync fills it later, so both conditions are awaited
        // before row 0 is used.
        waitFor(() -> !findAll(root, StickyListHeadersListView.class).isEmpty() && findAll(root, StickyListHeadersListView.class).get(0).getCount() > 0);
        ListView tasks = findAll(root, StickyListHeadersListView.class).get(0).getWrappedList();
        // performItemClick needs a row view, so one is made from the adapter for position 0.
        tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, tasks.getItemIdAtPosition(0));
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && root.findViewById(R.id.startButton).isShown());
        root.findViewById(R.id.startButton).performClick();
        // Starting the task asks for confirmation in a dialog that must be accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof TilePager && "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        // The started task is the current task in the local database.
        return NemoApplication.dbHelper.getCurrentTask(main).getId();
    }

    private static DmsDocument photoOf(UUID taskId) {
        // Any document of the task other than the downloaded manual counts as the photo; null when
        // there is none.
        return NemoApplication.dbHelper.getDocumentsByTaskId(taskId).stream()
                .filter(d -> !"DOC-MANUAL-AVANTA".equals(d.externalcode)).findFirst().orElse(null);
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the ContentResolver, so file URIs and MediaStore URIs both work.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
