/*
 * Robolectric tests that drive MainActivity through its screens as a user would: tapping tiles,
 * filling in edit fragments, answering dialogs, and then checking both the rows shown on screen
 * and the JSON the fake server holds after the app's sync. Every test except the planned-rows one
 * goes through startSecondTask, which opens and starts the task TASK2 before registering anything.
 * Server-side setup (settings, extra MAS or DAS rows) has to be put in place before startSynced
 * signs in, because the first download reads it. The helpers near the end find views by type or
 * label, work through lists and dialogs, and build JPEG bytes and gallery files.
 */
package com.mivalin.nemofive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import businessobjects.DAS.Inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalin.nemofive.fragments.ArticleTabPager;
import com.mivalin.nemofive.fragments.CommentFragment;
import com.mivalin.nemofive.fragments.CostCauseEditFragment;
import com.mivalin.nemofive.fragments.FormEditFragment;
import com.mivalin.nemofive.fragments.FormListFragment;
import com.mivalin.nemofive.fragments.HourEditFragment;
import com.mivalin.nemofive.fragments.HourFragment;
import com.mivalin.nemofive.fragments.MaterialEditFragment;
import com.mivalin.nemofive.fragments.MaterialListFragment;
import com.mivalin.nemofive.fragments.PhotoEditFragment;
import com.mivalin.nemofive.fragments.PhotoFragment;
import com.mivalin.nemofive.fragments.PlannedTabPager;
import com.mivalin.nemofive.fragments.SolutionEditFragment;
import com.mivalin.nemofive.fragments.SolutionFragment;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.mivalin.nemofive.fragments.TilePager;
import com.mivalin.nemofive.philviews.GroupActionButton;
import com.mivalin.nemofive.philviews.InputBase;
import com.mivalin.nemofive.philviews.InputDate;
import com.mivalin.nemofive.philviews.InputDrawing;
import com.mivalin.nemofive.philviews.InputPicture;
import com.mivalin.nemofive.tiles.CauseEditTileView;
import com.mivalin.nemofive.tiles.CommentTileView;
import com.mivalin.nemofive.tiles.CostChargedToEditTileView;
import com.mivalin.nemofive.tiles.FormTaskTileView;
import com.mivalin.nemofive.tiles.FormTileView;
import com.mivalin.nemofive.tiles.HoursTileView;
import com.mivalin.nemofive.tiles.MaterialTileView;
import com.mivalin.nemofive.tiles.PhotosTileView;
import com.mivalin.nemofive.tiles.PlannedTileView;
import com.mivalin.nemofive.tiles.SolutionTileView;
import com.mivalin.nemofive.tiles.TaskTileView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import views.DiscloseImageView;
import views.EditNumber;
import views.MultiSpinner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registrations on a task: hours, material, planned material and equipment,
 * comments, cause and costs, solutions, photos and forms. Each is made on the stub's second task
 * (REPAIR, no SLA), opened from the task list and started, and reaches the server on the app's sync.
 */
public class RegistrationsTest extends AppTestBase {

    /**
     * Covers two things: a stop before the start is rejected, and editing the duration moves the
     * stop time.
     */
    @Test
    public void registersHoursOnATask() throws Exception {
        // Signs in, syncs and starts TASK2, so the HourFragment that follows belongs to that task.
        MainActivity main = openRegistrationsMenu();
        tap(main, HoursTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof HourFragment);
        // The add image on the hours list opens a new, empty HourEditFragment.
        root(main).findViewById(R.id.discloseimage_add).performClick();
        waitFor(() -> main.getActiveFragment() instanceof HourEditFragment);
        View form = main.getActiveFragment().getView();
        pick(form.findViewById(R.id.spinner_activity), "Overtime rate");
        pick(form.findViewById(R.id.spinner_user), "Anna Fitter");
        // Tapping the date field opens the calendar dialog; ShadowDialog.getLatestDialog returns
        // the dialog that was opened most recently.
        find(form.findViewById(R.id.hourdate), EditText.class).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(2025, 5, 2);
        calendar.findViewById(R.id.okButton).performClick();
        // A start of 09:00 and a stop of 08:00 give a negative duration, which the save must
        // refuse.
        type(form.findViewById(R.id.edittimestart), "09:00");
        type(form.findViewById(R.id.edittimestop), "08:00");
        form.findViewById(R.id.saveButton).performClick();
        assertShown("Invalid duration");
        // After the refusal the edit screen stays active, so the same form view can still be typed
        // into.
        assertTrue(main.getActiveFragment() instanceof HourEditFragment);

        // With a stop of 10:30 the duration becomes 1 hour 30, and the save goes back to the list.
        type(form.findViewById(R.id.edittimestop), "10:30");
        form.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof HourFragment);
        ListView list = root(main).findViewById(R.id.list_hours);
        // A single save leaves two rows; the server check below finds one hour for the signed-in
        // USER and one registered for the other picked user.
        assertEquals(2, list.getCount());
        // In matches, " +" allows one or more spaces between each label and its value, and the
        // trailing ".*" accepts any further row text; 09:00 to 10:30 must read as +01:30.
        assertTrue(rows(list).toString(), rows(list).get(0).matches("Overtime rate Max Mechanic From +02-06 09:00 To +02-06 10:30 Hours +01:30.*"));

        // Editing Anna's hour: a longer duration moves its stop.
        clickRow(list, "Anna Fitter");
        waitFor(() -> main.getActiveFragment() instanceof HourEditFragment);
        // Setting the duration to 02:00 on an hour that starts at 09:00 makes the stop 11:00,
        // which the row check below expects.
        type(main.getActiveFragment().getView().findViewById(R.id.edittimeduration), "02:00");
        main.getActiveFragment().getView().findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof HourFragment);
        List<String> shown = rows(root(main).findViewById(R.id.list_hours));
        assertTrue(shown.toString(), shown.get(1).matches("Overtime rate Anna Fitter From +02-06 09:00 To +02-06 11:00 Hours +02:00.*"));

        // Waiting for "02:00:00" makes sure the edited duration has reached the server, not only
        // the first save.
        syncUntil(() -> serverRegistrations("hours") != null && serverRegistrations("hours").toString().contains("02:00:00"));
        // Hours that carry no registeredforuser are keyed under USER, so the map ends up with
        // exactly the two users the list showed.
        Map<String, JsonObject> byUser = new HashMap<>();
        for (JsonElement hour : serverRegistrations("hours").getAsJsonArray())
            byUser.put(hour.getAsJsonObject().has("registeredforuser") ? hour.getAsJsonObject().get("registeredforuser").getAsString() : USER, hour.getAsJsonObject());
        assertEquals("01:30:00", byUser.get(USER).get("adjustedduration").getAsString());
        assertEquals("02:00:00", byUser.get("anna").get("adjustedduration").getAsString());
        // The activity picked on the form reaches the server as the external code of its labour
        // code.
        assertEquals("L-OVER", byUser.get("anna").getAsJsonObject("labourcode").get("externalcode").getAsString());
    }

    /**
     * Checks the warning for too little stock, moving stock between warehouse locations when an
     * edit changes the location, and the location a reopened edit keeps.
     */
    @Test
    public void registersMaterialUsedOnATask() throws Exception {
        // Asks for a warehouse choice only on material registration (not mandatory) and turns on
        // the inventory check that leads to the "Inventory too low" dialog.
        settings("{'choose_warehouse': {'starttask': false, 'menu': false, 'material': true, 'mandatory': false}, 'check_inventory': true}");
        // A planned material for TASK2, which must show up in the article picker's planned list.
        server.put("MAS", "materials", json("{'_task_id': '" + TASK2 + "', '_workorderid': 'WO-1002', 'mustuse': false, 'toexpend': 1, 'warehouse': 'VAN-01',"
                + " 'article': {'externalcode': 'A-1002', 'description': 'Thermocouple', 'price': 24.95}}"));
        // Boiler filters on a second shelf of the main warehouse too.
        server.put("DAS", "inventory", json("{'warehouse': {'externalcode': 'WH-MAIN', 'name': 'Main warehouse', 'type': 'address', 'warehouselocation': {'externalcode': 'B-01', 'name': 'Rack B shelf 1'}},"
                + " 'article': {'externalcode': 'A-1001', 'description': 'Boiler filter'}, 'inventory': 50}"));
        // Both server rows above are in place before the sign-in sync downloads them.
        MainActivity main = openRegistrationsMenu();
        tap(main, MaterialTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof MaterialListFragment);
        root(main).findViewById(R.id.discloseimage_add).performClick();
        // The picker is ready only once its planned-materials list exists; its first row must be
        // the planned article put in above.
        waitFor(() -> main.getActiveFragment() instanceof ArticleTabPager && root(main).findViewById(R.id.listview_planned_materials) != null);
        assertTrue(rows(((StickyListHeadersListView) root(main).findViewById(R.id.listview_planned_materials)).getWrappedList()).get(0).contains("A-1002 Thermocouple"));

        // The article list fills in asynchronously; more than one row means the full catalogue has
        // loaded before the filter narrows it.
        ListView articles = root(main).findViewById(R.id.list_article);
        waitFor(() -> articles.isAttachedToWindow() && articles.getCount() > 1);
        waitFor(() -> true);
        // Typing "Boiler" must leave a single article, which the next tap opens in
        // MaterialEditFragment.
        type(root(main).findViewById(R.id.filter_article), "Boiler");
        waitFor(() -> articles.getCount() == 1);
        clickItem(articles, 0);
        waitFor(() -> main.getActiveFragment() instanceof MaterialEditFragment);
        View form = main.getActiveFragment().getView();
        // The location list depends on the warehouse picked, so the warehouse has to be chosen
        // first.
        pick(form.findViewById(R.id.spinner_warehouse), "Main warehouse");
        pick(form.findViewById(R.id.spinner_warehouse_location), "Rack A shelf 1");
        // 200 is more than the location holds, so the save does not go through and the inventory
        // dialog opens instead.
        type(find(form.findViewById(R.id.edit_material_1), EditNumber.class), "200");
        form.findViewById(R.id.saveButton).performClick();
        // More than the DAS inventory holds in that warehouse location (120): the code offers the stock.
        waitFor(() -> dialog("Inventory too low") != null);
        // The dialog's amount field comes prefilled with the stock on hand in that location.
        assertEquals("120", find(dialog("Inventory too low").findViewById(R.id.edit_amount), EditText.class).getText().toString());
        // Cancelling keeps the edit screen, so an allowed amount of 2 can be saved from the same
        // form.
        answer("Inventory too low", R.id.cancelButton);
        type(find(form.findViewById(R.id.edit_material_1), EditNumber.class), "2");
        form.findViewById(R.id.saveButton).performClick();
        // A saved material goes back to the article picker, and Back then leads to the material
        // list.
        waitFor(() -> main.getActiveFragment() instanceof ArticleTabPager);
        main.onBackPressed();
        waitFor(() -> main.getActiveFragment() instanceof MaterialListFragment);
        // The row starts with warehouse, location, amount, article code and description.
        assertTrue(rows(root(main).findViewById(R.id.list_materials)).get(0).startsWith("Main warehouse Rack A shelf 1 2 A-1001 Boiler filter"));

        // Edited to 3 from the other shelf: the 2 go back to the first shelf alone.
        clickItem(root(main).findViewById(R.id.list_materials), 0);
        waitFor(() -> main.getActiveFragment() instanceof MaterialEditFragment);
        // Moving the registration to the B-01 shelf (50 in stock) with 3 units must give the 2
        // units back to the first shelf and take 3 from the new one.
        pick(main.getActiveFragment().getView().findViewById(R.id.spinner_warehouse_location), "Rack B shelf 1");
        type(find(main.getActiveFragment().getView().findViewById(R.id.edit_material_1), EditNumber.class), "3");
        main.getActiveFragment().getView().findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof MaterialListFragment);
        // Only rows of this article that have a location are checked; the first shelf returns to
        // 120 and B-01 drops to 50 − 3 = 47.
        for (Inventory stock : NemoApplication.dbHelper.getAllObjects(Inventory.class, null, null))
            if ("A-1001".equals(stock.article.externalcode) && stock.warehouse.warehouselocation != null)
                assertEquals(stock.warehouse.warehouselocation.externalcode, "A-01".equals(stock.warehouse.warehouselocation.externalcode) ? 120 : 47, stock.inventory.intValue());

        // Opened again, it keeps its own shelf, also once the article's stock has come in.
        clickItem(root(main).findViewById(R.id.list_materials), 0);
        waitFor(() -> main.getActiveFragment() instanceof MaterialEditFragment);
        // A two-second wall-clock wait lets the stock loading that follows the edit screen's
        // opening finish before the selected location is read.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals("Rack B shelf 1", String.valueOf(((MultiSpinner) main.getActiveFragment().getView().findViewById(R.id.spinner_warehouse_location)).getSelectedItem()));

        // Waits for amount 3, the edited value, since the first sync may already have sent amount
        // 2.
        syncUntil(() -> serverRegistrations("materials") != null && serverRegistrations("materials").toString().contains("\"amount\":3"));
        JsonObject material = serverRegistrations("materials").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("A-1001", material.getAsJsonObject("article").get("externalcode").getAsString());
        assertEquals(3, material.get("amount").getAsInt());
        // The warehouse and location are sent as their external codes, taken from the DAS
        // inventory row put in at the start.
        assertEquals("WH-MAIN", material.get("warehouseid").getAsString());
        assertEquals("B-01", material.get("warehouselocation").getAsString());
    }

    /**
     * Planned material and equipment of every task are shown together on the planned screen, each
     * grouped by allocation day.
     */
    @Test
    public void showsPlannedMaterialAndEquipmentOfAllTasks() throws Exception {
        // Turns on planned equipment and puts the task and planned tiles on the main menu at
        // positions 1 and 2.
        settings("{'planned_equipment_enabled': true, 'mainmenu': {'task': {'position': 1, 'active': true}, 'planned': {'position': 2, 'active': true}}}");
        server.put("MAS", "plannedequipment", json("{'_task_id': '" + TASK2 + "', '_workorderid': 'WO-1002', 'mustuse': true,"
                + " 'equipment': {'externalcode': 'EQ-7', 'name': 'Pressure tester', 'description': 'Digital pressure tester'}}"));
        // Unlike the other tests this one starts no task: the planned screen is reached from the
        // main menu.
        MainActivity main = startSynced();
        // The menu built before the planned rows came has the tile disabled: away and back rebuilds it.
        tap(main, TaskTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
        main.onBackPressed();
        // The main menu fragment is recognised by its tag "MainMenu".
        waitFor(() -> "MainMenu".equals(main.getActiveFragment().getTag()));
        tap(main, PlannedTileView.class);
        // The equipment list exists before its adapter is set, so the check also waits for the
        // adapter.
        waitFor(() -> main.getActiveFragment() instanceof PlannedTabPager && root(main).findViewById(R.id.listview_planned_equipemnt) != null
                && ((StickyListHeadersListView) root(main).findViewById(R.id.listview_planned_equipemnt)).getAdapter() != null);
        // The first task's planned material (stub data) and the second task's equipment, each under its task's allocation day.
        views.StickyListHeadersListView materials = root(main).findViewById(R.id.listview_planned_materials);
        assertTrue(rows(materials.getWrappedList()).get(0).contains("A-1001 Boiler filter"));
        // The header for row 0 is built straight from the adapter; texts joins its strings, and
        // trim drops the padding.
        assertEquals("02-06-2025", texts(materials.getAdapter().getHeaderView(0, null, materials)).trim());
        views.StickyListHeadersListView equipment = root(main).findViewById(R.id.listview_planned_equipemnt);
        assertTrue(rows(equipment.getWrappedList()).get(0).contains("EQ-7 Pressure tester Digital pressure tester"));
        assertEquals("02-06-2025", texts(equipment.getAdapter().getHeaderView(0, null, equipment)).trim());
    }

    /**
     * With comment_freetext_mandatory, a comment needs both a code and enough free text before it
     * can be saved.
     */
    @Test
    public void addsComments() throws Exception {
        settings("{'comment_freetext_mandatory': true}");
        MainActivity main = openRegistrationsMenu();
        tap(main, CommentTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof CommentFragment);
        root(main).findViewById(R.id.discloseimage_add).performClick();
        waitFor(() -> main.getActiveFragment() instanceof CostCauseEditFragment);
        View form = main.getActiveFragment().getView();
        // An empty form gives the required-fields warning.
        form.findViewById(R.id.saveButton).performClick();
        assertShown("Required fields warning");
        clickLabel(form.findViewById(R.id.spinner_comment_code), "Customer remark");
        // The code alone with the text "abc" still gives the warning; only the longer text below
        // is accepted.
        type(form.findViewById(R.id.textview_comment_text), "abc");
        form.findViewById(R.id.saveButton).performClick();
        assertShown("Required fields warning");
        assertTrue(main.getActiveFragment() instanceof CostCauseEditFragment);

        type(form.findViewById(R.id.textview_comment_text), "Customer asks for a call");
        form.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof CommentFragment);
        // The list holds just the one comment, shown with its code label and its text.
        assertEquals(Arrays.asList("Customer remark Customer asks for a call C "), rows(root(main).findViewById(R.id.list_comments)));

        syncUntil(() -> serverRegistrations("comments") != null);
        JsonObject comment = serverRegistrations("comments").getAsJsonArray().get(0).getAsJsonObject();
        // The picked code is sent as its external code, with the free text next to it.
        assertEquals("C-CUST", comment.getAsJsonObject("code").get("externalcode").getAsString());
        assertEquals("Customer asks for a call", comment.get("text").getAsString());
    }

    /**
     * Cause and costs-charged-to are single values on the task, each edited from its own
     * registration menu tile.
     */
    @Test
    public void recordsCauseAndCostsChargedTo() throws Exception {
        // Puts the cause and costs tiles first on the registrations menu so that tap finds them
        // without swiping far.
        settings("{'registrationmenu': {'cause': {'position': 1, 'active': true}, 'costschargedto': {'position': 2, 'active': true}}}");
        MainActivity main = openRegistrationsMenu();
        tap(main, CauseEditTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof CostCauseEditFragment);
        View cause = main.getActiveFragment().getView();
        // A cause without a code is refused with the required-fields warning.
        cause.findViewById(R.id.saveButton).performClick();
        assertShown("Required fields warning");
        clickLabel(cause.findViewById(R.id.spinner_comment_code), "Wear and tear");
        // The cause also records an installation, which reaches the server as an object keyed by
        // its external code.
        pick(cause.findViewById(R.id.spinner_installation), "Air handling unit");
        cause.findViewById(R.id.saveButton).performClick();
        // Saving goes back to the tile menu (TilePager), not to a list.
        waitFor(() -> main.getActiveFragment() instanceof TilePager);

        tap(main, CostChargedToEditTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof CostCauseEditFragment);
        View costs = main.getActiveFragment().getView();
        clickLabel(costs.findViewById(R.id.spinner_comment_code), "Warranty");
        costs.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof TilePager);

        // Both kinds are read as single objects, not arrays, in the server's registrations.
        syncUntil(() -> serverRegistrations("cause") != null && serverRegistrations("costschargedto") != null);
        // The chosen cause label is sent as its external code.
        assertEquals("CA-WEAR", serverRegistrations("cause").getAsJsonObject().getAsJsonObject("code").get("externalcode").getAsString());
        assertTrue(serverRegistrations("cause").toString().contains("\"installation\":{\"externalcode\":\"INST-002\""));
        assertEquals("CC-WARR", serverRegistrations("costschargedto").getAsJsonObject().getAsJsonObject("code").get("externalcode").getAsString());
    }

    /**
     * The solution codes are filtered by task type, the free text is mandatory, and a quantity can
     * be entered.
     */
    @Test
    public void recordsSolutions() throws Exception {
        // solutioncode_task_tasktype limits the codes to the task's type, and
        // solutioncodes_quantifyable shows the quantity field filled in below.
        settings("{'solutioncode_task_tasktype': true, 'solution_freetext_mandatory': true, 'solutioncodes_quantifyable': true}");
        // Each of these two codes is read from the server, given the task type REPAIR and put back
        // before sign-in, so the edit list keeps only those two.
        for (String id : new String[]{"35f05fca-2e64-5420-82f8-df9e85e5bbe5", "93fe81d5-8ee9-59a9-bbd7-54e672e68791"}) {
            JsonObject code = JsonParser.parseString(server.get("MDS", "solutioncode", id)).getAsJsonObject();
            code.add("tasktypes", JsonParser.parseString("['REPAIR']"));
            server.put("MDS", "solutioncode", code.toString());
        }
        MainActivity main = openRegistrationsMenu();
        tap(main, SolutionTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof SolutionFragment);
        root(main).findViewById(R.id.discloseimage_add).performClick();
        waitFor(() -> main.getActiveFragment() instanceof SolutionEditFragment);
        View form = main.getActiveFragment().getView();
        // Only the codes of the task's type (REPAIR); "Part replaced" has none.
        assertEquals(Arrays.asList("Adjusted and tested ", "No fault found "), rows(form.findViewById(R.id.spinner_solution_code)));
        form.findViewById(R.id.saveButton).performClick();
        assertShown("Required fields warning");
        clickLabel(form.findViewById(R.id.spinner_solution_code), "No fault found");
        // "ok" is too short for the mandatory text, so the warning comes up a second time.
        type(form.findViewById(R.id.textview_solution_text), "ok");
        form.findViewById(R.id.saveButton).performClick();
        assertShown("Required fields warning");
        assertTrue(main.getActiveFragment() instanceof SolutionEditFragment);

        type(form.findViewById(R.id.textview_solution_text), "Burner checked, no fault");
        // The quantity must arrive on the server as the integer 2.
        type(form.findViewById(R.id.editnumber_solution_quantity), "2");
        form.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof SolutionFragment);
        // The row starts with code, text and quantity, in that order.
        assertTrue(rows(root(main).findViewById(R.id.list_solutions)).get(0).startsWith("No fault found Burner checked, no fault 2"));

        syncUntil(() -> serverRegistrations("solutions") != null);
        JsonObject solution = serverRegistrations("solutions").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("S-NONE", solution.getAsJsonObject("code").get("externalcode").getAsString());
        assertEquals(2, solution.get("quantity").getAsInt());
        assertEquals("Burner checked, no fault", solution.get("text").getAsString());
    }

    /**
     * A camera capture and a gallery pick each add a photo; the picked one then gets a
     * description, and the checks are against the DMS documents on the server.
     */
    @Test
    public void takesAndPicksPhotosForATask() throws Exception {
        // Registers the MediaStoreStandIn provider under MediaStore.AUTHORITY so that the content
        // URI the app gives the camera can be opened for writing.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        MainActivity main = openRegistrationsMenu();
        tap(main, PhotosTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof PhotoFragment);
        GridView grid = root(main).findViewById(R.id.gridview_photos);

        // The camera writes its picture where the app's intent asks.
        root(main).findViewById(R.id.discloseimage_add).performClick();
        // Robolectric does not start the camera; the started intent is captured so the test can
        // act in its place.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture is written to the URI in EXTRA_OUTPUT, just as a camera app would;
        // try-with-resources closes the stream before the result is delivered.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(Color.RED));
        }
        // The result is RESULT_OK with no data intent, so the app has to read the file it asked
        // the camera to write.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> grid.getCount() == 1);
        sync();   // the first photo's own sync ends first: its write-back would drop the second photo

        // The gallery hands back a picture of its own.
        root(main).findViewById(R.id.discloseimage_pick).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        byte[] picked = jpeg(Color.BLUE);
        // The gallery result carries a file URI in its data, which the app copies in as the second
        // photo.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("boiler.jpg", picked)));
        waitFor(() -> grid.getCount() == 2);
        sync();   // the photos' own sync ends first: it would mark the description below as sent

        // Grid item 1 is the picked photo, which is the one whose bytes are compared at the end.
        clickItem(grid, 1);
        waitFor(() -> main.getActiveFragment() instanceof PhotoEditFragment);
        View edit = main.getActiveFragment().getView();
        // The edit screen's gallery pager gets its adapter after the fragment becomes active, so
        // typing waits for it.
        waitFor(() -> ((ViewPager) edit.findViewById(R.id.galleryviewpager)).getAdapter() != null);
        type(edit.findViewById(R.id.edittext_photo_description), "Boiler type plate");
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof PhotoFragment);

        // Done only when both image registrations exist and a DMS document with the new
        // description is stored.
        syncUntil(() -> serverRegistrations("images") != null && serverRegistrations("images").getAsJsonArray().size() == 2 && server.query("DMS", "document", "{description: 'Boiler type plate'}").size() == 1);
        JsonArray images = serverRegistrations("images").getAsJsonArray();
        assertEquals(2, images.size());
        // Every image registration must point through its externalcode to a document the server
        // stores.
        for (JsonElement image : images)
            assertNotNull(server.document(image.getAsJsonObject().get("externalcode").getAsString()));
        JsonObject described = JsonParser.parseString(server.query("DMS", "document", "{description: 'Boiler type plate'}").get(0)).getAsJsonObject();
        // The described document's bytes must equal the blue JPEG that the gallery returned, which
        // shows the description went to the picked photo.
        assertArrayEquals(picked, server.document(described.get("externalcode").getAsString()));
    }

    /**
     * Lists standalone and task forms, then fills in every input kind of SERVICE_REPORT and checks
     * each answer the server gets.
     */
    @Test
    public void fillsInForms() throws Exception {
        // The form is put on the server before sign-in, so the first download brings it.
        server.put("MAS", "form", json(SERVICE_REPORT));
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        MainActivity main = startSynced();
        // The standalone forms of the first download are listed from the main menu's forms tile.
        assertTrue(find(root(main), FormTileView.class).isEnabled());
        tap(main, FormTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof FormListFragment && "Vehicle check C ".equals(rows(root(main).findViewById(R.id.list_forms)).get(0)));
        main.onBackPressed();

        startSecondTask(main);
        tap(main, FormTaskTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof FormListFragment);
        ListView forms = root(main).findViewById(R.id.list_forms);
        // Only forms for the task's type are listed: this REPAIR task has two.
        assertEquals(Arrays.asList("Boiler inspection C ", "Service report C "), rows(forms));
        clickRow(forms, "Service report");
        waitFor(() -> main.getActiveFragment() instanceof FormEditFragment);
        View form = main.getActiveFragment().getView();
        form.findViewById(R.id.saveButton).performClick();
        // Saving with the required Remarks empty gives the warning.
        assertShown("Required fields warning");

        // A required input's label ends in "*", so the field is found by that exact text.
        type(field(form, "Remarks*"), "Fan bearing worn");
        type(field(form, "Pressure"), "1.5");
        type(field(form, "Flow"), "0.1234");
        // The date input's value view holds an EditText; tapping it opens the same calendar dialog
        // used for hours.
        find(((InputDate) field(form, "Visit date")).getValueView(), EditText.class).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2025, 5, 2);
        picker.findViewById(R.id.okButton).performClick();
        // Tapping the DiscloseImageView of the choice input selects its first value, "Fixed".
        find(field(form, "Result"), DiscloseImageView.class).performClick();
        // The first checkbox belongs to the first check value, "Leak test".
        find(field(form, "Checks"), CheckBox.class).performClick();
        // The look-up runs the form's query on the mason database for the code typed.
        assertEquals("Avanta 28c", find(field(form, "Model"), EditText.class).getText().toString());
        type(field(form, "Appliance code"), "DAHU");
        // The look-up button runs the query again with the typed code, which replaces the Model
        // value.
        find(form, GroupActionButton.class).findViewById(R.id.formitem_actionbutton).performClick();
        assertEquals("D-AHU", find(field(form, "Model"), EditText.class).getText().toString());
        View pad = ((InputDrawing) field(form, "Sketch")).getValueView();
        // The three events share one down time and are 20 ms apart, making one stroke from (5,5)
        // to (60,40) on the drawing pad.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 30, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 40, 0));
        // The picture input opens the gallery; the result carries a green JPEG file.
        field(form, "Photo").findViewById(R.id.formitem_select_image).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(file("unit.jpg", jpeg(Color.GREEN))));
        // The picked image is decoded before the ImageView gets its drawable, so saving waits for
        // that.
        waitFor(() -> ((ImageView) ((InputPicture) field(form, "Photo")).getValueView()).getDrawable() != null);
        form.findViewById(R.id.saveButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof FormListFragment);

        // The photo answer holds a document reference; the sync is done once that document is
        // stored.
        syncUntil(() -> serverRegistrations("forms") != null && server.document(formAnswers().get("photo")) != null);
        Map<String, String> answers = formAnswers();
        assertEquals("Fan bearing worn", answers.get("remarks"));
        assertEquals("1.5", answers.get("pressure"));
        assertEquals("0.1234", answers.get("flow"));
        // Only the year and month prefix is checked, which leaves room for the stored day to shift
        // with the time zone.
        assertTrue(answers.get("visit"), answers.get("visit").startsWith("2025-06-0"));
        assertEquals("Fixed", answers.get("result"));
        assertEquals("Leak test", answers.get("checks"));
        assertEquals("D-AHU", answers.get("model"));
        // The drawing is sent as encoded text; a single stroke already makes it longer than 100
        // characters.
        assertTrue(answers.get("sketch").length() > 100);
    }

    /** The answers of the task's form on the server, by input name. */
    Map<String, String> formAnswers() {
        // Reads the first form registration's first answer, and from that only the first group's
        // inputs, so top-level items such as the action button are not included.
        Map<String, String> answers = new HashMap<>();
        JsonObject answer = serverRegistrations("forms").getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        for (JsonElement item : answer.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("items")) {
            JsonObject component = item.getAsJsonObject().getAsJsonObject("component");
            // Each input's component name maps to its value.value as a string.
            answers.put(component.get("name").getAsString(), component.getAsJsonObject("value").get("value").getAsString());
        }
        return answers;
    }

    /** A root form with an input of each kind and a button whose action queries the mason database. */
    static final String SERVICE_REPORT = "{'_id': 'a0d1f0c2-0000-4000-8000-000000000001', 'name': 'Service report', 'formtypes': ['servicetask'], 'tasktypes': ['REPAIR'], 'order': 3,"
            + " 'variables': [{'_id': 'a0d1f0c2-0000-4000-8000-0000000000a1', 'name': 'code', 'value': 'RA28'}],"
            + " 'queries': [{'_id': 'a0d1f0c2-0000-4000-8000-0000000000b1', 'name': 'appliance', 'sql': 'select brand, model from appliance where code = &code&'}],"
            + " 'forms': [{'_id': 'a0d1f0c2-0000-4000-8000-000000000002', 'mainform': true, 'repeater': 1, 'component': {'name': 'report', 'type': 'form', 'label': 'Service report'}, 'items': ["
            + "  {'_id': 'a0d1f0c2-0000-4000-8000-000000000010', 'group': {'title': 'Report'}, 'component': {'name': 'report', 'type': 'componentGroup', 'label': 'Report', 'order': 1}, 'items': ["
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000011', 'component': {'name': 'remarks', 'type': 'inputText', 'label': 'Remarks', 'order': 1, 'required': true}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000012', 'component': {'name': 'pressure', 'type': 'inputNumber', 'label': 'Pressure', 'order': 2}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000013', 'component': {'name': 'visit', 'type': 'inputDate', 'label': 'Visit date', 'order': 3}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000014', 'component': {'name': 'result', 'type': 'selectChoice', 'label': 'Result', 'order': 4},"
            + "    'values': [{'_id': 'a0d1f0c2-0000-4000-8000-000000000041', 'component': {'order': 1, 'label': 'Fixed'}}, {'_id': 'a0d1f0c2-0000-4000-8000-000000000042', 'component': {'order': 2, 'label': 'Not fixed'}}]},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000015', 'component': {'name': 'checks', 'type': 'selectCheck', 'label': 'Checks', 'order': 5},"
            + "    'values': [{'_id': 'a0d1f0c2-0000-4000-8000-000000000051', 'component': {'order': 1, 'label': 'Leak test'}}, {'_id': 'a0d1f0c2-0000-4000-8000-000000000052', 'component': {'order': 2, 'label': 'Flue test'}}]},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000016', 'component': {'name': 'code', 'type': 'inputText', 'label': 'Appliance code', 'order': 6}, 'variable': {'_id': 'a0d1f0c2-0000-4000-8000-0000000000a1'}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000017', 'component': {'name': 'model', 'type': 'inputText', 'label': 'Model', 'order': 7, 'value': {'value': '$a0d1f0c2-0000-4000-8000-0000000000b1.model$'}}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000018', 'component': {'name': 'sketch', 'type': 'inputDrawing', 'label': 'Sketch', 'order': 8}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-000000000019', 'component': {'name': 'photo', 'type': 'inputPicture', 'label': 'Photo', 'order': 9}},"
            + "   {'_id': 'a0d1f0c2-0000-4000-8000-00000000001a', 'component': {'name': 'flow', 'type': 'inputNumber', 'label': 'Flow', 'order': 10}}]},"
            + "  {'_id': 'a0d1f0c2-0000-4000-8000-000000000020', 'component': {'name': 'lookup', 'type': 'actionButton', 'label': 'Look up appliance', 'order': 2},"
            + "   'actions': [{'_id': 'a0d1f0c2-0000-4000-8000-000000000021', 'component': {'name': 'lookup', 'type': 'actionExecute'}, 'destination': 'a0d1f0c2-0000-4000-8000-0000000000b1'}]}]}]}";

    // ---- the way there ----

    /** Main menu (after the sync) -> task tile -> the second task in the list -> start (confirmed) -> its registrations menu. */
    private MainActivity openRegistrationsMenu() throws Exception {
        // startSynced comes first, so every registration made after this runs against downloaded
        // master data.
        return startSecondTask(startSynced());
    }

    /**
     * Opens TASK2 from the task list, starts it, confirms, and waits for the registrations menu.
     */
    private MainActivity startSecondTask(MainActivity main) throws Exception {
        tap(main, TaskTileView.class);
        // The task list loads after the pager appears, so the check waits for at least one row.
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager && find(root(main), StickyListHeadersListView.class) != null
                && find(root(main), StickyListHeadersListView.class).getCount() > 0);
        ListView tasks = find(root(main), StickyListHeadersListView.class).getWrappedList();
        // Rows are MinimalTask objects; the loop walks them until the _id equals TASK2, so it
        // relies on TASK2 being in the list.
        int pos = 0;
        while (!((businessobjects.MAS.MinimalTask) tasks.getItemAtPosition(pos))._id.toString().equals(TASK2)) pos++;
        clickItem(tasks, pos);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && root(main).findViewById(R.id.startButton).isShown());
        root(main).findViewById(R.id.startButton).performClick();
        // Starting the task asks for confirmation, which is answered with OK.
        answer("Confirm registration", R.id.okButton);
        // The registrations menu is a TilePager whose tag is "RegistrationsMenu", which tells it
        // apart from the main menu.
        waitFor(() -> main.getActiveFragment() instanceof TilePager && "RegistrationsMenu".equals(main.getActiveFragment().getTag()));
        sync();   // the sync that the start began ends first: its write-back of the task would drop a registration made meanwhile
        return main;
    }

    /**
     * Signs in and lets the app's sync run once after the first download: articles, warehouses,
     * employees, forms, planned rows and the DAS inventory (its last step) come with it.
     */
    private MainActivity startSynced() throws Exception {
        // The DAS inventory is the last step of the sync, so a non-empty Inventory table means
        // every earlier download has finished.
        MainActivity main = startSignedIn();
        syncUntil(() -> !NemoApplication.dbHelper.getAllObjects(Inventory.class, null, null).isEmpty());
        return main;
    }

    /** Taps the first tile (or view) of this type, swiping the menu's pages to find it. */
    private static void tap(MainActivity main, Class<? extends View> type) throws InterruptedException {
        // On each pass, if the view is not on screen, the pager moves one page on and wraps
        // around: with 3 pages, page 2 goes to (2 + 1) % 3 = 0.
        waitFor(() -> {
            ViewPager pager = find(root(main), ViewPager.class);
            if (pager != null && pager.getAdapter() != null && find(root(main), type) == null)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount());
            return find(root(main), type) != null;
        });
        // Clicks the first match that find returns in depth-first order.
        find(root(main), type).performClick();
        waitFor(() -> true);
    }

    /** Merges these values (JSON, single quotes allowed) into the server's default settings, before sign-in. */
    void settings(String values) {
        // Only the top-level keys of the "default" object are replaced; a nested value such as
        // choose_warehouse is replaced whole, not merged.
        JsonObject doc = JsonParser.parseString(server.get("MDS", "setting", SETTINGS_ID)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json(values)).getAsJsonObject().entrySet())
            doc.getAsJsonObject("default").add(e.getKey(), e.getValue());
        server.put("MDS", "setting", doc.toString());
    }

    /**
     * Every single quote becomes a double quote, so values written this way cannot hold an
     * apostrophe.
     */
    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** The registrations of this kind that the server keeps for the mechanic on the task, or null. */
    JsonElement serverRegistrations(String kind) {
        // The task is read again from the server on each call, so polling in syncUntil sees every
        // new sync.
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", TASK2)).getAsJsonObject();
        // Registrations are stored per user, and only USER's entry is read; get returns null while
        // the kind is absent.
        return task.getAsJsonObject("registrations").getAsJsonObject(USER).get(kind);
    }

    // ---- the screen ----

    private static View root(MainActivity main) {
        // Searches start from the decor view, which takes in every fragment in the activity
        // window.
        return main.getWindow().getDecorView();
    }

    /**
     * A depth-first pre-order search that checks v itself first and returns the first view of the
     * type, or null when none matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The form input whose label reads so. */
    static InputBase field(View form, String label) {
        // The label must equal the text exactly, including the "*" that required inputs show.
        for (InputBase input : findAll(form, InputBase.class))
            if (input.getLabelView() != null && label.equals(((TextView) input.getLabelView()).getText().toString())) return input;
        // An unknown label fails the test with the label in the message, instead of returning
        // null.
        throw new AssertionError("no field " + label);
    }

    /** Taps the row whose shown texts contain this text. */
    static void clickRow(ListView list, String text) throws InterruptedException {
        List<String> rows = rows(list);
        int pos = 0;
        while (pos < rows.size() && !rows.get(pos).contains(text)) pos++;
        assertTrue(text + " not in " + rows, pos < rows.size());
        clickItem(list, pos);
    }

    /** Asserts that a dialog says so, and closes every dialog that does. */
    static void assertShown(String message) throws InterruptedException {
        // A pass of waitFor first, so a dialog opened by the preceding click has time to appear.
        waitFor(() -> true);
        assertNotNull(message + " not shown", dialog(message));
        // Closes matching dialogs one by one until dialog(message) finds no more, so none is left
        // over for the next step.
        for (Dialog dialog = dialog(message); dialog != null; dialog = dialog(message)) dialog.dismiss();
    }

    // ---- the device ----

    /** A JPEG as a camera or the gallery would hand it over. */
    static byte[] jpeg(Color color) throws IOException {
        // A small 64 × 48 image in one solid colour; different colours give different bytes, so
        // each photo's content can be told apart on the server.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO encodes the image with its JPEG writer into the in-memory stream.
        javax.imageio.ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** A file the gallery offers. */
    Uri file(String name, byte[] bytes) throws IOException {
        // Written to the app's cache directory; writing the same name again overwrites the earlier
        // file.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }
}
