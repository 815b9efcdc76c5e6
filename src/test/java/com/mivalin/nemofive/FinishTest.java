/*
 * Drives the app under Robolectric through finishing a task: the multi-step finish wizard,
 * finishing as Unfinished with a reason, finishing a bundle from the task list, deferring a
 * customer signature and signing later, approving registrations singly and in bulk, and setting up
 * and printing to a Bluetooth label printer. Each test first shapes the fake server's data and the
 * user settings, then starts a signed-in MainActivity and taps views it finds by walking the
 * window's view tree. It then waits on sync until the server's copy of the task shows the expected
 * state or registration. Shared helpers at the end locate list rows by predicate, click dialog
 * buttons, gather visible text and synthesise a touch stroke.
 */
package com.mivalin.nemofive;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.SimpleFormRoot;
import businessobjects.Preferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalin.nemofive.fragments.FinishCostCauseEditFragment;
import com.mivalin.nemofive.fragments.FinishHourFragment;
import com.mivalin.nemofive.fragments.FinishOverviewFragment;
import com.mivalin.nemofive.fragments.FinishPrintFragment;
import com.mivalin.nemofive.fragments.FinishSignatureCustomerFragment;
import com.mivalin.nemofive.fragments.FormEditFragment;
import com.mivalin.nemofive.fragments.PrinterConfigFragment;
import com.mivalin.nemofive.fragments.SignatureListFragment;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.mivalin.nemofive.tiles.ApproveTaskTileView;
import com.mivalin.nemofive.tiles.ApproveTileView;
import com.mivalin.nemofive.tiles.FinishTileView;
import com.mivalin.nemofive.tiles.FormTaskTileView;
import com.mivalin.nemofive.tiles.SignatureTileView;
import com.mivalin.nemofive.tiles.TaskTileView;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.WrapperView;
import views.DrawingView;
import views.MultiSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a task: the finish wizard, deferred signatures, approvals and printing. */
public class FinishTest extends AppTestBase {
    private static final String TASK3 = "66828038-a85e-5782-9636-637c0ea1e797";   // Project
    /**
     * This id does not exist on the server until approvesProjectTasksInBulkUntilAnUnfinishedForm
     * copies TASK3's document under it.
     */
    private static final String TASK4 = "5d1f7e2a-9b3c-4d8e-a6f1-2c4b8e0d6a97";   // Project, made by a test
    /**
     * The same address is used for the shadow bonded device, the saved printer preference and the
     * key into BluetoothConnection.RECEIVED, so all three must match.
     */
    private static final String PRINTER = "00:22:58:3C:4D:5E";
    /**
     * One hour of the Labour activity. The bulk-approval test derives a second registration by
     * replacing the leading '3e0c2b7a' of the _id, so that text must appear only once in this
     * string.
     */
    private static final String HOUR = "{_id: '3e0c2b7a-8f61-4d55-a1c9-5b7d2e9f0a13', activitycode: {externalcode: 'LAB', internalcode: 'Labour',"
            + " description: 'Labour'}, adjustedduration: '01:00:00', timestamp: '2025-06-03T08:00:00Z',"
            + " adjustedstarttimestamp: '2025-06-03T08:00:00Z', adjustedstoptimestamp: '2025-06-03T09:00:00Z'}";

    /** The server's welcome message is already read, so no message dialog comes between the steps. */
    @Before
    public void readMessages() {
        // Runs before every test; each message the server returns for an empty query is written
        // back with read set to true.
        for (String message : server.query("MAS", "message", "{}")) {
            // The parsed message is changed in place, so all its other fields go back to the
            // server unchanged.
            JsonObject read = JsonParser.parseString(message).getAsJsonObject();
            read.addProperty("read", true);
            server.put("MAS", "message", read.toString());
        }
    }

    @Test
    public void finishesATaskThroughTheWizard() throws Exception {
        // The array order sets each step's position, index plus one; only "hours" also gets
        // stop_activity.
        String[] steps = {"progress", "solution", "cause", "photos", "comment", "form", "materials", "costschargedto", "action",
                "ledo", "print", "hours", "overview", "customersignature"};
        // The builder opens the fragment map but never closes it; the "}" after it in the settings
        // string below does that.
        StringBuilder fragments = new StringBuilder("{");
        // For example, the first two steps produce "{progress: {position: 1, active: true},
        // solution: {position: 2, active: true}", and "hours", at index 11, produces "hours:
        // {position: 12, active: true, stop_activity: true}".
        for (int i = 0; i < steps.length; i++)
            fragments.append(i > 0 ? ", " : "").append(steps[i]).append(": {position: ").append(i + 1).append(", active: true")
                    .append(steps[i].equals("hours") ? ", stop_activity: true}" : "}");
        userSettings("{finish_fragments: " + fragments + "}, start_administration_on_finish: false, signature_mandatory: true,"
                + " after_finish_return: 'tasklist', registrationoverviewblocks: {hours: {position: 1, active: true},"
                + " forms: {position: 2, active: true, totalexternalcode: 'FORM-TOTAL'}}}");
        // The form total is the sum of the answers, computed by the script the settings name.
        putDocument("FORM-TOTAL", "var FinishOverview = { getFormTotal: function (forms, registrations) { var total = 0;"
                + " JSON.parse(registrations).forEach(function (r) { r.answers.forEach(function (a) { a.items.forEach(function (i) {"
                + " i.items.forEach(function (s) { total += parseFloat(s.component.value.value); }); }); }); }); return total; } };");
        // A single answer with the number '12.5'; the FORM-TOTAL script sums such values to 12.5,
        // which the overview shows as 12.50.
        addRegistration(TASK2, "forms", "{_id: '6f1c0a52-3d1b-4c4e-9a51-1f0e8d2b7c11', name: 'Boiler inspection', answers: [{form_id:"
                + " '12aa543d-dde1-5462-9005-498809345394', mainform: true, repeater: 1, component: {name: 'inspection', type: 'form'},"
                + " items: [{_id: '23108509-130e-576d-b271-a9f53e0d686e', component: {name: 'co_ppm', type: 'inputNumber'}, items: [{component:"
                + " {name: 'co_ppm', type: 'inputNumber', value: {value: '12.5', datatype: 'number'}}}]}]}]}");
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK2);
        // The overview can only run the total script once the document is stored locally as a
        // file, so the test waits for the file to exist on disk before finishing.
        waitFor(() -> {
            businessobjects.DMS.DmsDocument script = NemoApplication.dbHelper.getDocumentByExternalCode("FORM-TOTAL", "formtotaloverview");
            return script != null && script.getLocation() != null && new java.io.File(script.getLocation().getPath()).exists();
        });

        find(main, FinishTileView.class).get(0).performClick();
        clickDialog(R.id.okButton);                                    // FinishTaskDialog: Finished
        // Records each step's class name in the order the wizard shows them, so the whole sequence
        // can be checked at once afterwards.
        List<String> shown = new ArrayList<>();
        // The loop stops at the customer signature step, which gets its own handling below because
        // it refuses to go on while unsigned.
        while (!(main.getActiveFragment() instanceof FinishSignatureCustomerFragment)) {
            Fragment step = main.getActiveFragment();
            shown.add(step.getClass().getSimpleName());
            if (step instanceof FinishCostCauseEditFragment) {                                  // a code is required
                ListView codes = step.getView().findViewById(R.id.spinner_comment_code);
                // Clicks the first code. The step appears twice, for "cause" and for
                // "costschargedto", and both need this.
                codes.performItemClick(codes.getAdapter().getView(0, null, codes), 0, 0);
            } else if (step instanceof FinishHourFragment) {                                    // the Labour hours, stopped here
                assertEquals(1, ((ListView) step.getView().findViewById(R.id.list_hours)).getCount());
            } else if (step instanceof FinishOverviewFragment) {
                String overview = texts(step.getView().findViewById(R.id.finish_overview));
                assertTrue(overview.contains(translate(main, R.string.hours_and_activities) + "\nMax Mechanic\nNormal rate"));
                assertTrue(overview.contains("Boiler inspection") && overview.contains("12.50"));       // the form total
            }
            View next = step.getView().findViewById(R.id.nextButton);
            (next != null ? next : step.getView().findViewById(R.id.saveLedoButton)).performClick();  // the ledo step's "next"
            // Waits until the active fragment is a different object. Without this, the next pass
            // could read the same step again and record it twice.
            waitFor(() -> main.getActiveFragment() != step);
        }
        // Thirteen names for fourteen configured steps: the signature step ends the loop, and
        // FinishCostCauseEditFragment appears at both position 3 and position 8.
        assertEquals(java.util.Arrays.asList("FinishProgressFragment", "FinishSolutionFragment", "FinishCostCauseEditFragment",
                "FinishPhotoFragment", "FinishCommentFragment", "FinishFormFragment", "FinishMaterialFragment", "FinishCostCauseEditFragment",
                "FinishActionGroupListFragment", "FinishLedoDetailsPager", "FinishPrintFragment", "FinishHourFragment",
                "FinishOverviewFragment"), shown);

        main.findViewById(R.id.nextButton).performClick();             // unsigned: refused
        // The refusal is checked by searching all text in the latest dialog's window for the
        // translated "signature mandatory" string.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(translate(main, R.string.signature_mandatory)));
        clickDialog(R.id.okButton);
        assertTrue(main.getActiveFragment() instanceof FinishSignatureCustomerFragment);
        // A drawn stroke gives the pad a signature, so the same next button now goes on to the
        // confirm dialog.
        draw(main.findViewById(R.id.drawingview_signature));
        main.findViewById(R.id.nextButton).performClick();
        clickDialog(R.id.okButton);                                    // finish confirm

        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);  // after_finish_return: tasklist
        // The finished task leaves the list: rowOf returns null once no visible ListView holds its
        // MinimalTask.
        waitFor(() -> rowOf(main, TASK2) == null);
        // The check is a plain substring test on the raw server JSON, with the quotes included, so
        // the code must appear as a JSON string value.
        syncUntil(() -> server.get("MAS", "task", TASK2).contains("\"Finished\""));
        JsonObject finished = lastState(TASK2);
        assertEquals("Finished", finished.getAsJsonObject("code").get("internalcode").getAsString());
        // Only checks that the signature image string is longer than 100 characters; its content
        // is not compared.
        assertTrue(finished.getAsJsonObject("signature").get("image").getAsString().length() > 100);
        JsonObject mine = mine(TASK2);
        assertEquals("Labour", mine.getAsJsonArray("hours").get(0).getAsJsonObject().getAsJsonObject("activitycode").get("internalcode").getAsString());
        // The cause and costschargedto steps each stored their choice on the mechanic's
        // registrations.
        assertTrue(mine.has("cause") && mine.has("costschargedto"));
    }

    @Test
    public void unfinishesATaskWithAReasonFromTheTaskBar() throws Exception {
        // The overview is a step of Finished only, so Unfinished has no steps.
        userSettings("{finish_fragments: {overview: {position: 1, active: true, status: 'Finished'}}, task_finish_reason: true,"
                + " task_finish_reason_mandatory: true}");
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK2);

        // Starts the finish from the task bar's stop button instead of the finish tile; the state
        // dialog opens directly.
        main.findViewById(R.id.stop).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((MultiSpinner) dialog.findViewById(R.id.spinner_state)).setSelection(1);          // Unfinished
        dialog.findViewById(R.id.okButton).performClick();                                   // no reason: refused
        // With task_finish_reason_mandatory set, OK leaves the dialog open and puts an error on
        // the reason label.
        assertEquals(translate(main, R.string.mandatory_field), ((TextView) dialog.findViewById(R.id.label_reasoncode)).getError().toString());
        MultiSpinner reasons = dialog.findViewById(R.id.spinner_reasoncode);
        // Selects by label text rather than index. The loop does not break, so if several items
        // matched, the last would stay selected.
        for (int i = 0; i < reasons.getAdapter().getCount(); i++)
            if (reasons.getAdapter().getItem(i).toString().contains("Parts missing")) reasons.setSelection(i);
        dialog.findViewById(R.id.okButton).performClick();
        clickDialog(R.id.okButton);                                                          // finish confirm, no steps

        syncUntil(() -> server.get("MAS", "task", TASK2).contains("\"Unfinished\""));
        JsonObject unfinished = lastState(TASK2);
        assertEquals("Unfinished", unfinished.getAsJsonObject("code").get("internalcode").getAsString());
        // The reason is checked by its external code, while the spinner was matched on its visible
        // label.
        assertEquals("RF-PART", unfinished.getAsJsonObject("reason").get("externalcode").getAsString());
    }

    @Test
    public void finishesABundleFromTheTaskList() throws Exception {
        userSettings("{finish_bundle: true}");
        // Both tasks get the same bundlecode on the server before the app starts, so the first
        // sync already brings them in as one bundle.
        for (String id : new String[]{TASK1, TASK2}) {
            JsonObject task = JsonParser.parseString(server.get("MAS", "task", id)).getAsJsonObject();
            task.getAsJsonObject("details").addProperty("bundlecode", "BUNDLE-7");
            server.put("MAS", "task", task.toString());
        }
        MainActivity main = startSignedIn();
        // The first visible task tile opens the task list directly; no task is started here.
        find(main, TaskTileView.class).get(0).performClick();
        waitFor(() -> rowOf(main, TASK2) != null);

        // Tapping the header of the bundle's rows marks the bundle and shows "finish all".
        Object[] row = rowOf(main, TASK2);
        // rowOf returns the ListView and the position of the matching item.
        ListView list = (ListView) row[0];
        int position = (Integer) row[1];
        WrapperView wrapper = (WrapperView) list.getAdapter().getView(position, null, list);
        while (!wrapper.hasHeader()) wrapper = (WrapperView) list.getAdapter().getView(--position, null, list);
        wrapper.getHeader().performClick();
        View finishAll = main.findViewById(R.id.finish_all_view);
        assertEquals(View.VISIBLE, finishAll.getVisibility());
        main.findViewById(R.id.finish_all_button).performClick();
        clickDialog(R.id.okButton);

        // Both tasks must reach Finished from the single finish-all action.
        syncUntil(() -> server.get("MAS", "task", TASK1).contains("\"Finished\"") && server.get("MAS", "task", TASK2).contains("\"Finished\""));
        assertEquals("Finished", lastState(TASK1).getAsJsonObject("code").get("internalcode").getAsString());
        assertEquals("Finished", lastState(TASK2).getAsJsonObject("code").get("internalcode").getAsString());
        waitFor(() -> rowOf(main, TASK1) == null && rowOf(main, TASK2) == null);
    }

    @Test
    public void completesADeferredSignatureLater() throws Exception {
        // The customer signature is the only wizard step, and afterwards the app returns to the
        // main menu, where the signature tile lives.
        userSettings("{mainmenu: {task: {position: 1, active: true}, signature: {position: 2, active: true}},"
                + " finish_fragments: {customersignature: {position: 1, active: true}}, after_finish_return: 'mainmenu'}");
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK2);
        find(main, FinishTileView.class).get(0).performClick();
        clickDialog(R.id.okButton);
        waitFor(() -> main.getActiveFragment() instanceof FinishSignatureCustomerFragment);
        main.findViewById(R.id.deferSignatureButton).performClick();

        // Waits both for the main menu's tag and for a visible SignatureTileView, since the tile
        // may appear after the menu itself.
        waitFor(() -> "MainMenu".equals(main.getActiveFragment().getTag()) && !find(main, SignatureTileView.class).isEmpty());
        SignatureTileView tile = find(main, SignatureTileView.class).get(0);
        // The badge counts deferred signatures; exactly one is pending.
        assertEquals("1", ((TextView) tile.findViewById(R.id.badge)).getText().toString());
        sync();   // the sync that the deferred finish began ends first: it would mark the signature below as sent
        tile.performClick();
        waitFor(() -> main.getActiveFragment() instanceof SignatureListFragment);
        // Opens TASK2's row in the signature list, which leads back to the same signature step.
        tapTask(main, TASK2);
        waitFor(() -> main.getActiveFragment() instanceof FinishSignatureCustomerFragment);
        draw(main.findViewById(R.id.drawingview_signature));
        main.findViewById(R.id.nextButton).performClick();
        clickDialog(R.id.okButton);

        syncUntil(() -> server.get("MAS", "task", TASK2).contains("\"Finished\""));
        assertTrue(lastState(TASK2).getAsJsonObject("signature").get("image").getAsString().length() > 100);
        // After signing, the task's row leaves the signature list.
        waitFor(() -> main.getActiveFragment() instanceof SignatureListFragment && rowOf(main, TASK2) == null);
    }

    @Test
    public void approvesATasksRegistrationsWithProgress() throws Exception {
        // task_progress makes the approval dialog show a progress seekbar.
        userSettings("{registrationmenu: {approval: {position: 1, active: true}}, task_progress: true}");
        addRegistration(TASK3, "hours", HOUR);
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK3);

        find(main, ApproveTaskTileView.class).get(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_progress)).setProgress(60);
        // The label is the translated progress format string filled with the seekbar's value.
        assertEquals(String.format(translate(main, R.string.progress), 60), ((TextView) dialog.findViewById(R.id.progressText)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();

        // Approval is checked on the mechanic's first hour registration on the server.
        syncUntil(() -> mine(TASK3).getAsJsonArray("hours").get(0).getAsJsonObject().has("approval"));
        assertTrue(mine(TASK3).getAsJsonArray("hours").get(0).getAsJsonObject().getAsJsonObject("approval").get("isapproved").getAsBoolean());
        // Progress is stored separately, in the MARLIN service's progress collection; the test
        // waits until that query returns anything.
        syncUntil(() -> !server.query("MARLIN", "progress", "{}").isEmpty());
        JsonObject progress = JsonParser.parseString(server.query("MARLIN", "progress", "{}").get(0)).getAsJsonObject();
        // The progress record names the task by its work order id, not by its _id.
        assertEquals("WO-1003", progress.get("taskid").getAsString());
        assertEquals(60, progress.get("amount").getAsInt());
    }

    @Test
    public void approvesProjectTasksInBulkUntilAnUnfinishedForm() throws Exception {
        userSettings("{mainmenu: {task: {position: 1, active: true}, approval: {position: 2, active: true}},"
                + " registrationmenu: {forms: {position: 1, active: true}}, form_unfinish_enabled: true}");
        // A second project task, planned a day earlier, with an hour to approve; TASK3 gets one too.
        JsonObject task4 = JsonParser.parseString(server.get("MAS", "task", TASK3)).getAsJsonObject();
        // The copy needs a new _id and work order id; everything else, including the
        // registrations, comes from TASK3.
        task4.addProperty("_id", TASK4);
        task4.addProperty("workorderid", "WO-1004");
        // Only the first allocation's timestamp is moved. That is the planned date the comment
        // above refers to.
        task4.getAsJsonArray("allocations").get(0).getAsJsonObject().addProperty("timestamp", "2025-06-02T08:00:00Z");
        server.put("MAS", "task", task4.toString());
        // The replace gives TASK4's hour a distinct _id; without it both tasks would hold a
        // registration with the same id.
        addRegistration(TASK4, "hours", HOUR.replace("3e0c2b7a", "4e0c2b7a"));
        addRegistration(TASK3, "hours", HOUR);
        // Clones the existing "Boiler inspection" form as "Project check" and limits it to project
        // tasks of type INSTALL, with a repeater of 1.
        JsonObject form = JsonParser.parseString(server.query("MAS", "form", "{name: 'Boiler inspection'}").get(0)).getAsJsonObject();
        form.addProperty("_id", "0b9d3c1e-5a7f-4e22-8c3d-7f6a5b4c3d2e");
        form.addProperty("name", "Project check");
        form.add("formtypes", JsonParser.parseString("['projecttask']"));
        form.add("tasktypes", JsonParser.parseString("['INSTALL']"));
        form.getAsJsonArray("forms").get(0).getAsJsonObject().addProperty("repeater", 1);
        server.put("MAS", "form", form.toString());

        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK3);
        // The form has to reach the local database before the forms tile can list it.
        waitFor(() -> NemoApplication.dbHelper.getFormByName("Project check") != null);
        // The unfinished mark is the device's own: a later sync that brings the task back drops it.
        waitFor(() -> syncIdle());
        find(main, FormTaskTileView.class).get(0).performClick();
        // Selects the form by name among the list rows, through a SimpleFormRoot predicate.
        tapRow(main, item -> item instanceof SimpleFormRoot && "Project check".equals(((SimpleFormRoot) item).getName()));
        waitFor(() -> main.getActiveFragment() instanceof FormEditFragment);
        main.findViewById(R.id.unfinishButton).performClick();                  // the form is left unfinished
        // Presses back until the main menu is active. The main looper is idled after each press so
        // the fragment change settles before the tag is read again.
        while (!"MainMenu".equals(main.getActiveFragment().getTag())) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        find(main, ApproveTileView.class).get(0).performClick();
        // The approval list must show both project tasks before saving.
        waitFor(() -> rowOf(main, TASK3) != null && rowOf(main, TASK4) != null);
        main.findViewById(R.id.saveButton).performClick();
        clickDialog(R.id.okButton);
        // Bulk approval reports the task held back by its unfinished form with a warning dialog
        // rather than failing silently.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(translate(main, R.string.unfinishedforms_multi_approve_warning)));

        // TASK4 has no unfinished form, so its hour is approved, while TASK3's hour stays without
        // an approval.
        syncUntil(() -> mine(TASK4).getAsJsonArray("hours").get(0).getAsJsonObject().has("approval"));
        assertTrue(mine(TASK4).getAsJsonArray("hours").get(0).getAsJsonObject().getAsJsonObject("approval").get("isapproved").getAsBoolean());
        assertTrue(!mine(TASK3).getAsJsonArray("hours").get(0).getAsJsonObject().has("approval"));
    }

    @Test
    public void setsUpTheLabelPrinter() throws Exception {
        MainActivity main = openPrintStep();
        // With no printer MAC saved, the print button opens printer setup instead of printing.
        main.findViewById(R.id.printButton).performClick();           // no printer yet: the setup opens
        waitFor(() -> main.getActiveFragment() instanceof PrinterConfigFragment);
        // Picks the discovered printer whose address matches the bonded shadow device.
        tapRow(main, item -> item instanceof DiscoveredPrinterBluetooth && PRINTER.equals(((DiscoveredPrinterBluetooth) item).address));
        // Choosing the printer saves its address in the preferences.
        waitFor(() -> PRINTER.equals(Preferences.getString(Preferences.PRINTER_MAC, null)));
        clickDialog(R.id.okButton);                                    // paired
        assertTrue(main.getActiveFragment() instanceof FinishPrintFragment);
    }

    @Test
    public void printsTheFinishLabel() throws Exception {
        // Saving the MAC first skips the setup screen, so the print button prints straight away.
        Preferences.setString(Preferences.PRINTER_MAC, PRINTER);      // paired earlier
        MainActivity main = openPrintStep();
        // The preview image is rendered from the layout script before any printing happens.
        assertNotNull(((ImageView) main.findViewById(R.id.printpreview)).getDrawable());
        main.findViewById(R.id.printButton).performClick();

        // RECEIVED is keyed by printer address; the test waits until bytes for PRINTER arrive.
        waitFor(() -> BluetoothConnection.RECEIVED.containsKey(PRINTER));
        String zpl = BluetoothConnection.RECEIVED.get(PRINTER).toString("US-ASCII");
        // The label starts a format with a print width of 400, which matches the layout's
        // printwidth, and ends by closing the last field and the format.
        assertTrue(zpl.startsWith("^XA^PW400^LL"));
        assertTrue(zpl.endsWith("^FS^XZ"));
    }

    /** A bonded Zebra printer, the finish print layout of the settings, and the wizard at its print step. */
    private MainActivity openPrintStep() throws Exception {
        // RECEIVED is static, so it is cleared here; otherwise data from an earlier test could
        // satisfy the wait in printsTheFinishLabel.
        BluetoothConnection.RECEIVED.clear();
        // Both Bluetooth permissions are granted up front so neither scanning nor connecting is
        // blocked.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("ZQ520");
        // The printer is reported as already bonded, so discovery can find it without pairing.
        shadowOf(bluetooth).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(printer)));

        userSettings("{finish_fragments: {print: {position: 1, active: true}}, print_layout_finish: 'PRINT-LAYOUT'}");
        // The script returns a vertical layout 400 wide with two text rows: "Work order" followed
        // by the task's work order id, and the internal code of the state being finished.
        putDocument("PRINT-LAYOUT", "var PrintLayout = { getTask: function (task, state, timeZone) { var t = JSON.parse(task);"
                + " return JSON.stringify({layout: 'linearlayout', orientation: 'vertical', printwidth: 400, childitems: ["
                + " {layout: 'textview', text: 'Work order ' + t.workorderid, textsize: '24sp', color: '#000000'},"
                + " {layout: 'textview', text: JSON.parse(state).code.internalcode, textsize: '18sp', color: '#000000'}]}); } };");
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main, TASK2);
        waitFor(() -> {
            // Looked up by its setting name, printlayouttaskfinish, rather than by external code
            // as in the wizard test; the file must exist before the print step can render.
            businessobjects.DMS.DmsDocument layout = NemoApplication.dbHelper.getDocumentBySettingName("printlayouttaskfinish");
            return layout != null && layout.getLocation() != null && new java.io.File(layout.getLocation().getPath()).exists();
        });
        find(main, FinishTileView.class).get(0).performClick();
        clickDialog(R.id.okButton);
        waitFor(() -> main.getActiveFragment() instanceof FinishPrintFragment);
        return main;
    }

    // ---------------------------------------------------------------------------------------------

    private JsonObject mine(String taskId) {
        // Returns the current user's registrations object from the server's copy of the task. If
        // the task has none for USER, Gson returns null and the caller's next call fails.
        return JsonParser.parseString(server.get("MAS", "task", taskId)).getAsJsonObject().getAsJsonObject("registrations").getAsJsonObject(USER);
    }

    private JsonObject lastState(String taskId) {
        com.google.gson.JsonArray states = mine(taskId).getAsJsonArray("states");
        // Takes the last entry of states as the newest; an empty states array makes get(-1) throw.
        return states.get(states.size() - 1).getAsJsonObject();
    }

    /** Adds a registration of the mechanic to a task on the server. */
    private void addRegistration(String taskId, String kind, String registration) {
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", taskId)).getAsJsonObject();
        JsonObject mine = task.getAsJsonObject("registrations").getAsJsonObject(USER);
        // Creates the array for this kind on first use, so later calls append to it.
        if (!mine.has(kind)) mine.add(kind, new com.google.gson.JsonArray());
        mine.getAsJsonArray(kind).add(JsonParser.parseString(registration));
        // The whole task document is written back, not only the registration.
        server.put("MAS", "task", task.toString());
    }

    /** A DMS document with the given text as its contents. */
    private void putDocument(String externalcode, String text) {
        JsonObject doc = new JsonObject();
        doc.addProperty("externalcode", externalcode);
        doc.addProperty("name", externalcode + ".js");
        doc.addProperty("contenttype", "application/javascript");
        // Contents are sent as Base64 of the UTF-8 bytes; the name gets a ".js" suffix and a
        // JavaScript content type.
        doc.addProperty("contents", java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        server.put("DMS", "document", doc.toString());
    }

    /** Main menu -> task list -> the task's details -> Start: the task's registrations menu. */
    private void openRegistrationsMenu(MainActivity main, String taskId) throws InterruptedException {
        find(main, TaskTileView.class).get(0).performClick();
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
        tapTask(main, taskId);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager);
        // Starting the task is what opens its registrations menu, after the confirm dialog.
        main.findViewById(R.id.startButton).performClick();
        clickDialog(R.id.okButton);
        waitFor(() -> "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
    }

    /** Taps the task's row in the task list that shows it. */
    static void tapTask(MainActivity main, String taskId) throws InterruptedException {
        // Matches the task by comparing its _id through toString with the given id string.
        tapRow(main, item -> item instanceof MinimalTask && taskId.equals(((MinimalTask) item)._id.toString()));
    }

    static void tapRow(MainActivity main, java.util.function.Predicate<Object> item) throws InterruptedException {
        // Waits until some visible list holds a matching item, then looks it up again to get the
        // list and position.
        waitFor(() -> rowOf(main, item) != null);
        Object[] row = rowOf(main, item);
        ListView list = (ListView) row[0];
        int position = (Integer) row[1];
        // Builds a fresh row view, with a null convertView, to pass as the clicked view, along
        // with the position and that position's item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Idling the main looper runs the work the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object[] rowOf(MainActivity main, String taskId) {
        return rowOf(main, item -> item instanceof MinimalTask && taskId.equals(((MinimalTask) item)._id.toString()));
    }

    private static Object[] rowOf(MainActivity main, java.util.function.Predicate<Object> item) {
        // Searches every visible ListView in view-tree order and returns the first match as {list,
        // position}, or null when nothing matches.
        for (ListView list : find(main, ListView.class))
            for (int i = 0; i < list.getCount(); i++)
                if (item.test(list.getItemAtPosition(i)))
                    return new Object[]{list, i};
        return null;
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Appends a newline after each visible TextView's text, which lets assertions match labels
        // that appear one after another, separated by "\n".
        for (TextView text : findIn(view, TextView.class)) all.append(text.getText()).append('\n');
        return all.toString();
    }

    static String translate(MainActivity main, int id) {
        return businessobjects.MDS.Translation.Translate(main, id);
    }

    /** Clicks a button of the dialog on top. */
    static void clickDialog(int buttonId) throws InterruptedException {
        // Waits until the latest dialog exists and is showing, clicks the given button, then idles
        // the looper so the dialog's handlers run.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> find(MainActivity main, Class<T> type) {
        // Searches from the activity window's decor view, so views of dialogs, which have their
        // own windows, are not included.
        return findIn(main.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> findIn(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown is false when any ancestor is hidden, so hidden subtrees are still walked but
        // add nothing. Matches come in depth-first order, parent before child.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Draws a stroke on a signature pad, as a finger would. */
    static void draw(DrawingView pad) {
        long t = SystemClock.uptimeMillis();
        // Down at (10, 10), then ten moves 20 ms apart, each 15 px further right and 8 px further
        // down, reaching (160, 90) at 200 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 8, 0));
        // Lifts at (160, 90), the point of the last move, 40 ms after it.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 160, 90, 0));
    }
}
