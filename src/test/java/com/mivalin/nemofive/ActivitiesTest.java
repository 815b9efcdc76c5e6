/*
 * Robolectric tests that sign in through MainActivity and drive it by clicking task buttons,
 * tiles, activity buttons and dialogs. Each step waits for the active fragment and the task
 * activity bar to change, then checks task state in the local database. After syncing, they check
 * the records stored on the test server. Settings and server records are seeded before
 * startSignedIn. The static helpers locate an activity button by code, read a text view inside the
 * activity bar, confirm the newest dialog and build GPS fixes.
 */
package com.mivalin.nemofive;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivalin.nemofive.dialogs.SLAChangeDialog;
import com.mivalin.nemofive.fragments.ActivityFragment;
import com.mivalin.nemofive.fragments.SLAFragment;
import com.mivalin.nemofive.fragments.TilePager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import businessobjects.MAS.Task;
import views.ActivityButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activities with and without a task, the SLA of a task and location logging, driven from MainActivity. */
public class ActivitiesTest extends AppTestBase {

    /** The button of this activity code on the shown ActivityFragment. */
    static ActivityButton activityButton(MainActivity main, String internalcode) throws InterruptedException {
        // Both conditions are needed because the buttons are searched in the fragment's view,
        // which may not exist yet when the fragment becomes active.
        waitFor(() -> main.getActiveFragment() instanceof ActivityFragment && main.getActiveFragment().getView() != null);
        // Buttons are matched by their code's internalcode, not their label, and the first match
        // is returned.
        for (ActivityButton button : findAll(main.getActiveFragment().getView(), ActivityButton.class))
            if (button.getCode().internalcode.equals(internalcode)) return button;
        // An unknown code fails the test here instead of returning null to the caller.
        throw new AssertionError("no button " + internalcode);
    }

    static String barText(MainActivity main, int id) {
        // The id is looked up inside the activity bar only, so a view with the same id elsewhere
        // in the layout is not read; it must be a TextView.
        return ((TextView) main.findViewById(R.id.main_task_activity_bar).findViewById(id)).getText().toString();
    }

    /** Clicks OK on the dialog shown last. */
    static void confirm() {
        // Only the most recently shown dialog is used, so a dialog opened later would be confirmed
        // instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix time matters in logsLocations, where the second fix is timed 61000 ms after the
        // first.
        location.setTime(time);
        return location;
    }

    @Test
    public void startTravelFetchMaterialAndPauseATask() throws Exception {
        // This setting lets the task details show the fetch material button used later in this
        // test.
        userSettings("{taskdetails_fetch_material: true}");
        MainActivity main = startSignedIn();
        openTask(main, 1);
        detailsShown(main).findViewById(R.id.travelButton).performClick();
        waitFor(() -> "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        assertEquals(translated(R.string.task) + " travel", barText(main, R.id.activity));
        assertTrue(NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK2), Task.class).isTaskTravel("Travel"));

        main.onBackPressed();
        View details = detailsShown(main);
        // Once the task is travelling, the travel button is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.travelButton).getVisibility());
        details.findViewById(R.id.startButton).performClick();
        // Starting a task asks for confirmation first.
        confirm();
        waitFor(() -> "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        assertEquals("Labour", barText(main, R.id.activity));
        assertTrue(NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK2), Task.class).isTaskStarted());

        main.findViewById(R.id.start_pause).performClick();
        activityButton(main, "Pause").performClick();
        // The bar text and the menu fragment are checked together because one may update before
        // the other.
        waitFor(() -> "Pause".equals(barText(main, R.id.activity)) && "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        assertTrue(NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK2), Task.class).isTaskInterrupted());

        main.onBackPressed();
        detailsShown(main).findViewById(R.id.fetchMaterialButton).performClick();
        waitFor(() -> "Fetch material".equals(barText(main, R.id.activity)));
        // Fetching material leaves the task in the same travel state as travelling.
        assertTrue(NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK2), Task.class).isTaskTravel("Travel"));

        // The server task shows Interrupted only after the pause has synced. It must also still
        // hold the earlier Travel and Started states.
        syncUntil(() -> stored("MAS", "activity").contains("\"FetchMaterial\"") && server.get("MAS", "task", TASK2).contains("\"Interrupted\""));
        String task = server.get("MAS", "task", TASK2);
        assertTrue(task.contains("\"Travel\"") && task.contains("\"Started\""));
        assertTrue(stored("MAS", "activity").contains("\"Pause\""));
    }


    @Test
    public void registersActivitiesWithoutATask() throws Exception {
        MainActivity main = startSignedIn();
        tile(main, "activity").performClick();
        activityButton(main, "Pause").performClick();
        // Without a task, choosing an activity returns to the TilePager rather than a
        // registrations menu.
        waitFor(() -> "Pause".equals(barText(main, R.id.activity)) && main.getActiveFragment() instanceof TilePager);

        tile(main, "activity").performClick();
        activityButton(main, "Indirect").performClick();
        // The code dialog is kept so the spinner can be filled before confirm() clicks OK on it.
        Dialog codes = ShadowDialog.getLatestDialog();
        select(codes.findViewById(R.id.spinner_code), "Workshop");
        confirm();
        waitFor(() -> "Workshop".equals(barText(main, R.id.activity)) && main.getActiveFragment() instanceof TilePager);

        tile(main, "activity").performClick();
        activityButton(main, "EndWorkingDay").performClick();
        waitFor(() -> "End of working day".equals(barText(main, R.id.activity)));

        syncUntil(() -> stored("MAS", "activity").contains("\"EndWorkingDay\""));
        // Choosing "Workshop" is stored under its external code IH-SHOP.
        assertTrue(stored("MAS", "activity").contains("IH-SHOP"));
        assertTrue(stored("MAS", "activity").contains("\"Pause\""));
    }


    @Test
    public void changesTheSlaOfATask() throws Exception {
        // An extra SLA waiting reason is seeded on the server before sign-in.
        server.put("MDS", "reasoncode/SLA_waiting", "{_id: '1b7e3f0a-7c1d-4d7e-9f0a-3e2b1c0d0003', externalcode: 'RW-CUST', description: 'Customer absent', sequencenr: 2}");
        MainActivity main = startSignedIn();
        // From the task's registrations menu, with no task current on the device.
        openRegistrationsMenu(main);
        tile(main, "sla").performClick();
        waitFor(() -> main.getActiveFragment() instanceof SLAFragment && main.getActiveFragment().getView() != null);
        ListView deadlines = main.getActiveFragment().getView().findViewById(R.id.list_sla);
        // The task is expected to show exactly two SLA deadlines.
        assertEquals(2, deadlines.getAdapter().getCount());

        // The START deadline waits, with a reason; without one the dialog says it is mandatory.
        deadlines.getAdapter().getView(0, null, deadlines).findViewById(R.id.waiting).performClick();
        // The dialog is kept because the error check below must read it after the first OK click.
        Dialog reasons = ShadowDialog.getLatestDialog();
        confirm();
        // With no reason selected, OK leaves the dialog open and sets a mandatory-field error on
        // its content view.
        assertEquals(translated(R.string.mandatory_field), ((TextView) reasons.findViewById(R.id.content)).getError().toString());
        select(reasons.findViewById(R.id.spinner_code), "Waiting for parts");
        confirm();
        sync();   // the sync that the waiting state began ends first: it would mark the change below as sent

        shadowOf(main).clickMenuItem(R.id.edit_sla);
        // Idling the main looper lets the dialog fragment from the menu click be added before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        SLAChangeDialog change = (SLAChangeDialog) main.getSupportFragmentManager().findFragmentByTag("SLAChangeDialog");
        select(change.getView().findViewById(R.id.spinner_sla), "Within 48 hours");
        select(change.getView().findViewById(R.id.spinner_reasoncode), "Customer request");
        change.getView().findViewById(R.id.okButton).performClick();

        syncUntil(() -> server.get("MAS", "task", TASK1).contains("SLA48"));
        String task = server.get("MAS", "task", TASK1);
        // RW-PARTS is the waiting reason chosen above, and RS-CUST is the SLA change reason.
        assertTrue(task.contains("RW-PARTS") && task.contains("RS-CUST"));
        assertTrue(task, task.contains("\"statecode\":{\"externalcode\":\"SW\""));   // the SLA's own waiting state
    }


    @Test
    public void logsLocations() throws Exception {
        userSettings("{location_interval: {priority: 1, travel: 60}}");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first fix is simulated before sign-in so the travel activity can record it.
        shadowOf(locations).simulateLocation(location(52.0, 5.0, System.currentTimeMillis()));
        MainActivity main = startSignedIn();
        openTask(main, 1);
        detailsShown(main).findViewById(R.id.travelButton).performClick();
        waitFor(() -> (translated(R.string.task) + " travel").equals(barText(main, R.id.activity)));
        // The activity's stored latitude must match the first fix within 0.0001.
        assertEquals(52.0, NemoApplication.dbHelper.getCurrentActivity().location.latitude, 0.0001);

        shadowOf(locations).simulateLocation(location(52.1, 5.1, System.currentTimeMillis() + 61000));
        // Sync repeats until the coordinates from the second fix reach the server.
        syncUntil(() -> stored("MAS", "coordinates").contains("52.1"));
        waitFor(() -> {
            // The test ends only when no coordinates record is left dirty locally. The cursor is
            // closed in finally even if getCount throws.
            Cursor dirty = NemoApplication.dbHelper.fetchDirtyRecords("coordinates", null, false);
            try {
                return dirty.getCount() == 0;
            } finally {
                dirty.close();
            }
        });
    }
}
