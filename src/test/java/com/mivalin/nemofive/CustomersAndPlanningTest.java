/*
 * Robolectric tests that drive the app's screens for customers, installations, maintenance
 * planning, new and copied tasks, reallocation and free tasks against the stub server set up by
 * AppTestBase. Each test first changes the server's settings or records, because sign-in and the
 * first sync download them, then signs in and walks the fragments by tapping views found by tag,
 * type or id. It ends by syncing and checking what the stub server or the local database holds.
 * The helpers at the end search the window's views depth first, gather visible texts and tap rows
 * or tiles, each followed by waitFor(() -> true) so that the main looper runs the tap's effects
 * before the next step.
 */
package com.mivalin.nemofive;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalin.nemofive.fragments.ContactPersonEditFragment;
import com.mivalin.nemofive.fragments.ContactpersonsFragment;
import com.mivalin.nemofive.fragments.CustomerEditFragment;
import com.mivalin.nemofive.fragments.CustomerFragment;
import com.mivalin.nemofive.fragments.CustomerSearchFragment;
import com.mivalin.nemofive.fragments.HistoryFragment;
import com.mivalin.nemofive.fragments.InstallationCommentFragment;
import com.mivalin.nemofive.fragments.InstallationDetailsFragment;
import com.mivalin.nemofive.fragments.InstallationEditFragment;
import com.mivalin.nemofive.fragments.InstallationsFragment;
import com.mivalin.nemofive.fragments.MaintenanceScheduleFragment;
import com.mivalin.nemofive.fragments.MaintenanceScheduleListFragment;
import com.mivalin.nemofive.fragments.MaintenanceSchedulePlanFragment;
import com.mivalin.nemofive.fragments.PhotoFragment;
import com.mivalin.nemofive.fragments.FreeTaskListFragment;
import com.mivalin.nemofive.fragments.MarlinTaskDetailsFragment;
import com.mivalin.nemofive.fragments.ReallocateMarlinFragment;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskEditFragment;
import com.mivalin.nemofive.fragments.TaskPlanrangeFragment;
import com.mivalin.nemofive.fragments.VisitingHoursFragment;
import com.mivalin.nemofive.tiles.CustomerEditTileView;
import com.mivalin.nemofive.tiles.FreeTaskTileView;
import com.mivalin.nemofive.tiles.InstallationTileView;
import com.mivalin.nemofive.tiles.MaintenanceScheduleTileView;
import com.mivalin.nemofive.tiles.ReAllocateTileView;
import com.mivalin.nemofive.tiles.TaskCopyTileView;
import com.mivalin.nemofive.tiles.TaskTileView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import businessobjects.Constants;
import businessobjects.Utils;
import businessobjects.MAS.CustomerUpdate;
import businessobjects.MAS.Task;
import businessobjects.Marlin.MarlinAvailability;
import businessobjects.MDS.Translation;
import views.ClearEditText;
import views.EditLabeledText;
import views.EditNumber;
import views.MultiSpinner;
import views.EditTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customers, installations, new tasks and planning. */
public class CustomersAndPlanningTest extends AppTestBase {

    /**
     * Id of the server's MDS customer record for CUST-001. The planning test reads the whole
     * record, adds a maintenance schedule to its first installation and puts it back.
     */
    private static final String CUST1 = "ca61c343-b570-51e2-bd58-651adaa482e4";

    @Test
    public void showsTheTasksCustomerAndSwitchesIt() throws Exception {
        // Merged into the server's settings before startSynced, so the settings that the app
        // downloads at sign-in already carry it.
        userSettings("{\"customer_switch\":true}");
        MainActivity main = startSynced();
        openTaskDetails(main, TASK1);
        click(main, v -> "customer_disclose".equals(v.getTag()));
        // Waiting for one of the customer's own texts, and not only for the fragment, makes sure
        // its data is filled in before text(main) reads the screen.
        waitFor(() -> main.getActiveFragment() instanceof CustomerFragment && text(main).contains("prefers visits"));
        String shown = text(main);
        assertTrue(shown, shown.contains("Bakery De Korenschoof") && shown.contains("Dorpsstraat 12") && shown.contains("Bert Baker"));
        click(main, v -> "HISTORY_DISCLOSE".equals(v.getTag()));
        waitFor(() -> main.getActiveFragment() instanceof HistoryFragment);
        // Back from the history returns to the customer screen, where the change tag is looked up
        // next.
        main.onBackPressed();
        waitFor(() -> main.getActiveFragment() instanceof CustomerFragment);

        click(main, v -> "CHANGE_DISCLOSE".equals(v.getTag()));
        waitFor(() -> main.getActiveFragment() instanceof CustomerSearchFragment);
        ListView list = on(main, R.id.list_customer);
        // row gives -1 when no row shows the name, and itemClick then fails with "no such item"
        // instead of tapping a wrong row.
        itemClick(list, row(list, "Office Parkzicht"));
        // Choosing a customer asks for confirmation in a dialog, and its OK button is tapped.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.okButton));
        // The switch is only a local change until this sync sends it.
        sync();
        // The new customer is read from the task's registrations under the mechanic's user name,
        // not from the task's details.
        JsonObject reg = JsonParser.parseString(server.get("MAS", "task", TASK1)).getAsJsonObject()
                .getAsJsonObject("registrations").getAsJsonObject(USER).getAsJsonObject("customer");
        assertEquals("CUST-002", reg.get("externalcode").getAsString());
    }

    @Test
    public void searchesAndEditsACustomerWithContactsAndVisitingHours() throws Exception {
        // An optional number of the customer's own, left empty.
        userSettings("{\"visiting_edit_enabled\":true,\"contact_add_enabled\":true,"
                + "\"customereditfields\":{\"freecontent\":[{\"position\":1,\"name\":\"floors\",\"type\":\"number\",\"mandatory\":false,\"enabled\":true}]}}");
        // startSynced runs a full sync after sign-in, so the local customer list is filled before
        // the search.
        MainActivity main = startSynced();
        click(main, v -> v instanceof CustomerEditTileView);
        ListView customers = on(main, R.id.list_customer);
        ((ClearEditText) on(main, R.id.filter_customer)).setText("Amersfoort");
        // The filter must leave exactly two rows, and the next line checks that Office Parkzicht
        // is not one of them.
        waitFor(() -> customers.getCount() == 2);
        assertTrue(row(customers, "Office Parkzicht") < 0);
        itemClick(customers, row(customers, "Bakery De Korenschoof"));
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);

        // The name is required: left empty, the save is refused with the code's message.
        EditLabeledText name = on(main, R.id.customerName);
        // An empty name must stop the save: the dialog shows the required-fields text and the
        // screen stays on the customer form.
        name.setText("");
        click(on(main, R.id.saveButton));
        assertEquals(Translation.Translate(main, R.string.required_fields_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        assertTrue(main.getActiveFragment() instanceof CustomerEditFragment);
        // The refusal's dialog is dismissed before the name is set again and the edit goes on.
        ShadowDialog.getLatestDialog().dismiss();
        name.setText("Bakery Korenschoof BV");

        click(main, v -> "contactpersons_diclose".equals(v.getTag()));
        // The add image of the contact list opens an empty contact form. Saving it should bring
        // the list back with the new last name in it.
        click(on(main, R.id.discloseimage_add));
        waitFor(() -> main.getActiveFragment() instanceof ContactPersonEditFragment);
        ((EditLabeledText) on(main, R.id.contactPersonFirstname)).setText("Sara");
        ((EditLabeledText) on(main, R.id.contactPersonLastName)).setText("Smit");
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof ContactpersonsFragment && text(main).contains("Smit"));
        ListView contacts = on(main, R.id.list_contactpersons);
        // Bert Baker is the contact who came with the customer. He is opened and deleted, and the
        // wait ends only when his name is gone from the screen.
        itemClick(contacts, row(contacts, "Baker"));
        waitFor(() -> main.getActiveFragment() instanceof ContactPersonEditFragment);
        click(on(main, R.id.deleteButton));
        waitFor(() -> main.getActiveFragment() instanceof ContactpersonsFragment && !text(main).contains("Baker"));
        // Back from the contact list to the customer form, whose save at the end sends all the
        // edits together.
        main.onBackPressed();
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);

        click(main, v -> "visitinghours_disclose".equals(v.getTag()));
        waitFor(() -> main.getActiveFragment() instanceof VisitingHoursFragment);
        // Only the hour and minute are set, so the date and seconds stay those of now. Only the
        // time of day of the two fields matters here.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 8);
        time.set(Calendar.MINUTE, 0);
        ((EditTime) on(main, R.id.start)).setTime(time.getTime(), true);
        time.set(Calendar.HOUR_OF_DAY, 12);
        ((EditTime) on(main, R.id.finish)).setTime(time.getTime(), true);
        ((CheckBox) on(main, R.id.monday)).setChecked(true);
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);

        // Saving the customer form returns to the fragment tagged MainMenu.
        click(on(main, R.id.saveButton));
        waitFor(() -> "MainMenu".equals(main.getActiveFragment().getTag()));
        sync();
        // Customer changes reach the server as records of the MAS customer collection. Exactly one
        // must exist for CUST-001, so all three edits travel in a single update.
        List<String> updates = server.query("MAS", "customer", "{\"customer.externalcode\":\"CUST-001\"}");
        assertEquals(1, updates.size());
        JsonObject customer = JsonParser.parseString(updates.get(0)).getAsJsonObject().getAsJsonObject("customer");
        assertEquals("Bakery Korenschoof BV", customer.get("name").getAsString());
        // The contact persons sit under the customer's address in the update.
        String contactpersons = customer.getAsJsonObject("address").get("contactpersons").toString();
        assertTrue(contactpersons, contactpersons.contains("Smit") && !contactpersons.contains("Baker"));
        assertTrue(customer.toString(), customer.getAsJsonObject("visitinghours").get("openingtimes").toString().contains("monday\":true"));
    }

    @Test
    public void searchesCustomersOnline() throws Exception {
        userSettings("{\"customer_search\":\"online\"}");
        // Only signed in, with no extra sync of the master data. The search should still find the
        // customer, because customer_search is set to online.
        MainActivity main = startSignedIn();
        click(main, v -> v instanceof CustomerEditTileView);
        ListView customers = on(main, R.id.list_customer);
        ((ClearEditText) on(main, R.id.filter_customer)).setText("Utrecht");
        waitFor(() -> customers.getCount() == 1);
        itemClick(customers, row(customers, "Office Parkzicht"));
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);
        assertEquals("Office Parkzicht", ((EditLabeledText) on(main, R.id.customerName)).getValue());
    }

    @Test
    public void maintainsTheTasksInstallation() throws Exception {
        // Turns on the installation's comment, photo and maintenance blocks that the test uses
        // below.
        userSettings("{\"installation_comments_edit_enabled\":true,\"installation_photos_enabled\":true,\"installation_maintenance_enabled\":true}");
        MainActivity main = startSynced();
        openTheTasksInstallation(main);
        assertTrue(text(main), text(main).contains("Daikin") && text(main).contains("DA-7788"));

        click(main, v -> "photo_disclose".equals(v.getTag()));
        // Opening photos on a task that has not started asks first to start it, and OK is tapped.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.okButton)); // the task starts first
        waitFor(() -> main.getActiveFragment() instanceof PhotoFragment);
        main.onBackPressed();
        waitFor(() -> main.getActiveFragment() instanceof InstallationDetailsFragment);
        sync();   // the sync that the task's start began ends first: it would mark the edits below as sent

        // Edit: the serial, the installed date and a maintenance schedule of the installation, west of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Computed after the zone change, so "today" is the date in New York. At 845 and 850 the
        // start date and installed date must read the same after a save and reopen, with no day
        // lost to the UTC offset.
        String today = Constants.DATE_FORMAT_DATE().format(new Date());
        shadowOf(main).clickMenuItem(R.id.edit_installation);
        waitFor(() -> main.getActiveFragment() instanceof InstallationEditFragment);
        ((EditLabeledText) on(main, R.id.installationSerial)).setText("DA-7789");
        ((EditLabeledText) on(main, R.id.installationInstalledDate)).setText(today);
        click(main, v -> "maintenance_disclose".equals(v.getTag()));
        waitFor(() -> main.getActiveFragment() instanceof MaintenanceScheduleFragment);
        ((EditLabeledText) on(main, R.id.description)).setText("Yearly service");
        ((ClearEditText) on(main, R.id.startedit)).setText(today);
        ((ClearEditText) on(main, R.id.finishedit)).setText(Constants.DATE_FORMAT_DATE().format(new Date(System.currentTimeMillis() + 400L * 86400000)));
        ((EditNumber) on(main, R.id.interval)).setValue(new BigDecimal("1.5"));
        ((MultiSpinner) on(main, R.id.spinner_unit)).setSelection(3);
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof InstallationEditFragment);
        click(main, v -> "maintenance_disclose".equals(v.getTag()));
        // Reopening the schedule checks that the saved interval of 1.5 is shown again.
        waitFor(() -> main.getActiveFragment() instanceof MaintenanceScheduleFragment && text(main).contains("1.5"));
        assertEquals(today, ((ClearEditText) on(main, R.id.startedit)).getText().toString());
        main.onBackPressed();
        waitFor(() -> main.getActiveFragment() instanceof InstallationEditFragment);
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof InstallationDetailsFragment);
        assertTrue(text(main), text(main).contains(today));

        click(main, v -> "comment_disclose".equals(v.getTag()));
        waitFor(() -> main.getActiveFragment() instanceof InstallationCommentFragment);
        ((ClearEditText) on(main, R.id.textview_installation_comment_text)).setText("Burner cleaned");
        click(on(main, R.id.button_save_comment));
        waitFor(() -> main.getActiveFragment() instanceof InstallationDetailsFragment && text(main).contains("Burner cleaned"));

        sync();
        // The edited installation is read back from task 2's registrations for the mechanic. That
        // is where the sync stores the customer and its installations.
        JsonObject installation = JsonParser.parseString(server.get("MAS", "task", TASK2)).getAsJsonObject()
                .getAsJsonObject("registrations").getAsJsonObject(USER).getAsJsonObject("customer").getAsJsonArray("installations").get(0).getAsJsonObject();
        assertEquals("DA-7789", installation.get("serial").getAsString());
        assertEquals("Burner cleaned", installation.get("comments").getAsString());
        assertTrue(installation.toString(), installation.get("maintenanceschedules").toString().contains("Yearly service"));
    }

    @After
    public void defaultTimeZone() {
        TimeZone.setDefault(null);
    }

    @Test
    public void showsTheInstallationOfATaskWhoseCustomerHasNoCode() throws Exception {
        // The customer's external code is removed on the server before sign-in, so the app
        // downloads task 2 without it.
        editTask(TASK2, task -> task.getAsJsonObject("details").getAsJsonObject("customer").getAsJsonObject("details").remove("externalcode"));
        MainActivity main = startSynced();
        openTheTasksInstallation(main);
        // No customer to edit it with: the edit item is not offered.
        shadowOf(main).clickMenuItem(R.id.edit_installation);
        // The menu click must leave the details screen in place, because no edit screen opens for
        // a customer without a code.
        assertTrue(main.getActiveFragment() instanceof InstallationDetailsFragment);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the default one leaves the installation list no room
    public void plansMaintenanceSchedulesPerWeek() throws Exception {
        // Puts the maintenance schedule tile into the main menu at position 2, next to the task
        // tile.
        userSettings("{\"mainmenu\":{\"task\":{\"position\":1,\"active\":true},\"maintenanceschedule\":{\"position\":2,\"active\":true}}}");
        // CUST-001's boiler has a cleaning schedule, planned on Wednesday next week.
        Calendar planned = Calendar.getInstance();
        // A week is added first, then the weekday is set within that week. With today's date
        // 2024-05-14, for example, this gives 2024-05-22 09:00:00.000 in the default zone.
        planned.add(Calendar.WEEK_OF_YEAR, 1);
        planned.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        planned.set(Calendar.HOUR_OF_DAY, 9);
        planned.set(Calendar.MINUTE, 0);
        planned.set(Calendar.SECOND, 0);
        planned.set(Calendar.MILLISECOND, 0);
        JsonObject customer = JsonParser.parseString(server.get("MDS", "customer", CUST1)).getAsJsonObject();
        JsonObject boiler = customer.getAsJsonArray("installations").get(0).getAsJsonObject();
        // One schedule with task type code Reiniging is added, every 24 weeks.
        boiler.add("maintenanceschedules", JsonParser.parseString("[{\"tasktypecodeid\":\"Reiniging\",\"description\":\"Cleaning\",\"interval\":24,\"intervalunit\":\"weeks\"}]"));
        // Instant.toString writes the planned time in ISO-8601 UTC with a Z suffix.
        boiler.add("schedule", JsonParser.parseString("{\"dag\":{\"gepland\":\"" + planned.toInstant() + "\"}}"));
        // The whole customer record is written back, since the stub's put replaces it.
        server.put("MDS", "customer", customer.toString());
        MainActivity main = startSynced();

        clickTile(main, MaintenanceScheduleTileView.class);
        // The list is found by type because no id of it is used here. The first shown list that
        // has rows is taken, depth first.
        waitFor(() -> main.getActiveFragment() instanceof MaintenanceScheduleListFragment
                && find(main, v -> v instanceof ListView && ((ListView) v).getCount() > 0) != null);
        ListView customers = (ListView) find(main, v -> v instanceof ListView && ((ListView) v).getCount() > 0);
        assertEquals(1, customers.getCount());
        itemClick(customers, row(customers, "Bakery De Korenschoof"));
        waitFor(() -> main.getActiveFragment() instanceof MaintenanceSchedulePlanFragment);
        EditNumber week = on(main, R.id.customer_weeknumber);
        // The customer's week field must start at the planned date's week of the year.
        assertEquals(planned.get(Calendar.WEEK_OF_YEAR), week.getValue().intValue());
        ListView installations = on(main, R.id.list_maintenanceschedule);
        waitFor(() -> {
            // idle() only runs tasks that are due. idleFor also moves the looper's clock forward
            // by 20 ms, so posts delayed by the list's drawing can run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return installations.getChildCount() == 1;
        });

        // Moved to another week (a week earlier): the customer update goes to the server.
        int earlier = planned.get(Calendar.WEEK_OF_YEAR) > 1 ? planned.get(Calendar.WEEK_OF_YEAR) - 1 : 2;
        ((EditText) find(week, v -> v instanceof EditText)).setText(String.valueOf(earlier));
        waitFor(() -> { // the installation's row is drawn again with its new week
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return ((EditNumber) installations.getChildAt(0).findViewById(R.id.week)).getValue().intValue() == earlier;
        });
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof MaintenanceScheduleListFragment);
        sync();
        // Exactly one customer update may reach the server for CUST-001.
        List<String> updates = server.query("MAS", "customer", "{\"customer.externalcode\":\"CUST-001\"}");
        assertEquals(1, updates.size());
        Calendar moved = Calendar.getInstance();
        // The new week must show both in the local customer's planned date and in the start of the
        // Reiniging schedule in the update that was sent.
        moved.setTime(NemoApplication.dbHelper.getMDSCustomerByExternalCode("CUST-001").installations.get(0).schedule.dag.gepland);
        assertEquals(earlier, moved.get(Calendar.WEEK_OF_YEAR));
        moved.setTime(Utils.getGson(true).fromJson(updates.get(0), CustomerUpdate.class).customer.installations.get(0).getMaintenanceSchedule("Reiniging").start);
        assertEquals(earlier, moved.get(Calendar.WEEK_OF_YEAR));
    }

    @Test
    public void createsATaskAtThePlanningService() throws Exception {
        // Task creation goes to the planning service, and the task type must be chosen on the
        // form.
        userSettings("{\"task_creation\":\"Marlin\",\"new_task_tasktype\":true}");
        MainActivity main = startSynced();
        drawer(main, R.string.new_task_title);
        waitFor(() -> main.getActiveFragment() instanceof CustomerSearchFragment);
        ListView customers = on(main, R.id.list_customer);
        ((ClearEditText) on(main, R.id.filter_customer)).setText("Parkzicht");
        waitFor(() -> customers.getCount() == 1);
        itemClick(customers, 0);
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);
        // Saving the chosen customer's form moves on to the task form. The wait covers the
        // description field becoming shown, since the form builds it after the fragment appears.
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof TaskEditFragment && on(main, R.id.taskDescription) != null && on(main, R.id.taskDescription).isShown());
        select(on(main, R.id.spinner_tasktype), "Repair");
        ((ClearEditText) on(main, R.id.taskDescription)).setText("Replace the fan belt");
        click(on(main, R.id.saveButton));
        waitFor(() -> !(main.getActiveFragment() instanceof TaskEditFragment));
        // No sync() runs after the save. The task must be in the server's MARLIN task collection
        // as soon as the form leaves.
        List<String> sent = server.query("MARLIN", "task", "{\"description\":\"Replace the fan belt\"}");
        assertEquals(1, sent.size());
        JsonObject task = JsonParser.parseString(sent.get(0)).getAsJsonObject();
        assertEquals("CUST-002", task.getAsJsonObject("customer").get("externalcode").getAsString());
        // The spinner's label Repair maps to the task type code REPAIR.
        assertEquals("REPAIR", task.getAsJsonObject("tasktype").get("externalcode").getAsString());
    }

    @Test
    public void copiesATaskThatComesBackOnSync() throws Exception {
        MainActivity main = startSynced();
        copyTask(main, TASK2);
        ClearEditText description = on(main, R.id.taskDescription);
        // The copy's form starts with task 2's description.
        assertEquals("Air handling unit makes noise", description.getText().toString());
        description.setText("Follow-up: replace the fan belt");
        click(on(main, R.id.saveButton));
        waitFor(() -> !(main.getActiveFragment() instanceof TaskEditFragment));
        sync();
        List<String> copies = server.query("MAS", "task", "{\"details.description1\":\"Follow-up: replace the fan belt\"}");
        assertEquals(1, copies.size());
        JsonObject copy = JsonParser.parseString(copies.get(0)).getAsJsonObject();
        assertEquals("CUST-002", copy.getAsJsonObject("details").getAsJsonObject("customer").getAsJsonObject("details").get("externalcode").getAsString());
        // The server's _id of the copy must match a local task whose _new is 0, meaning the copy
        // came back on sync as the same record.
        assertEquals(1, NemoApplication.dbHelper.countRecords(Task.class, "_id = ? AND _new = 0", new String[]{copy.get("_id").getAsString()}));
    }

    @Test
    public void plansANewTaskIntoAFreeSlot() throws Exception {
        userSettings("{\"task_creation\":\"Marlin\"}");
        MainActivity main = startSynced();
        copyTask(main, TASK2);
        ((ClearEditText) on(main, R.id.taskDescription)).setText("Replace the fan belt");
        // The proposal button leads to the plan range screen instead of saving the task directly.
        click(on(main, R.id.saveProposalButton));
        waitFor(() -> main.getActiveFragment() instanceof TaskPlanrangeFragment
                && find(main, v -> v.getTag() instanceof MarlinAvailability) != null);
        // A free slot is a view whose tag is a MarlinAvailability. The first one found depth first
        // is tapped, and its resource is kept for the check.
        View slot = find(main, v -> v.getTag() instanceof MarlinAvailability);
        MarlinAvailability chosen = (MarlinAvailability) slot.getTag();
        click(slot);
        click(on(main, R.id.saveButton));
        waitFor(() -> !(main.getActiveFragment() instanceof TaskPlanrangeFragment));

        // Exactly one allocation may exist on the server, made for the chosen slot's resource.
        List<String> allocations = server.query("MARLIN", "allocation", "{}");
        assertEquals(1, allocations.size());
        JsonObject allocation = JsonParser.parseString(allocations.get(0)).getAsJsonObject();
        assertEquals(chosen.getResource(), allocation.get("ResourceId").getAsString());
        // Planned on the mechanic, the new task reaches the app on its next sync.
        sync();
        List<Task> tasks = NemoApplication.dbHelper.getAllObjects(Task.class, "description1 = ?", new String[]{"Replace the fan belt"});
        assertEquals(1, tasks.size());
    }

    @Test
    public void reallocatesATask() throws Exception {
        // bestfitproposal turns on the list of proposals that the plan screen fills.
        userSettings("{\"marlin_availabilities\":{\"bestfitproposal\":true}}");
        MainActivity main = startSynced();
        openTaskDetails(main, TASK2);
        click(main, v -> "registrations_disclose".equals(v.getTag()));
        clickTile(main, ReAllocateTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof ReallocateMarlinFragment);
        click(on(main, R.id.planButton));
        waitFor(() -> main.getActiveFragment() instanceof TaskPlanrangeFragment
                && ((ListView) on(main, R.id.listview_proposal)).getCount() > 0);
        ListView proposals = on(main, R.id.listview_proposal);
        MarlinAvailability chosen = (MarlinAvailability) proposals.getItemAtPosition(0);
        itemClick(proposals, 0);
        click(on(main, R.id.saveButton));
        waitFor(() -> !(main.getActiveFragment() instanceof TaskPlanrangeFragment));

        // The allocation is made at once, before the sync, for task 2's work order WO-1002 and the
        // chosen proposal's resource.
        assertEquals(1, server.query("MARLIN", "allocation", "{\"workorderid\":\"WO-1002\",\"ResourceId\":\"" + chosen.getResource() + "\"}").size());
        sync();
        Task moved = NemoApplication.dbHelper.getMASObject(UUID.fromString(TASK2), Task.class);
        // After the sync, task 2's appointment must start where the chosen proposal's best start
        // lay.
        assertEquals(chosen.bestproposalstart, moved.getDetails().appointment.starttimestamp);
    }

    @Test
    public void picksUpAFreeTask() throws Exception {
        MainActivity main = startSynced();
        clickTile(main, FreeTaskTileView.class);
        // The stub server offers exactly two free tasks.
        waitFor(() -> main.getActiveFragment() instanceof FreeTaskListFragment && ((ListView) on(main, R.id.listview_task)).getCount() == 2);
        ListView tasks = on(main, R.id.listview_task);
        itemClick(tasks, row(tasks, "Leaking radiator valve"));
        waitFor(() -> main.getActiveFragment() instanceof MarlinTaskDetailsFragment);
        assertTrue(text(main), text(main).contains("Leaking radiator valve") && text(main).contains("J. de Vries"));
        click(on(main, R.id.acceptButton));
        waitFor(() -> main.getActiveFragment() instanceof FreeTaskListFragment);
        // Accepting allocates the free task FT-2001 on the server to resource RES01.
        assertEquals(1, server.query("MARLIN", "allocation", "{\"taskid\":\"FT-2001\",\"ResourceId\":\"RES01\"}").size());

        // MainActivity.syncLater runs the sync a little later; it brings the task in.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The picked task is matched by its description, since its local id is not known here.
        waitFor(() -> NemoApplication.dbHelper.getAllObjects(Task.class, "description1 = ?", new String[]{"Leaking radiator valve"}).size() == 1);
    }

    // ---- helpers ----

    /** The task copy tile of a task's registrations menu, then the customer step, to the task form. */
    private void copyTask(MainActivity main, String taskId) throws InterruptedException {
        openTaskDetails(main, taskId);
        click(main, v -> "registrations_disclose".equals(v.getTag()));
        clickTile(main, TaskCopyTileView.class);
        // The copy goes through the customer form first, and saving it leads on to the task form.
        waitFor(() -> main.getActiveFragment() instanceof CustomerEditFragment);
        click(on(main, R.id.saveButton));
        waitFor(() -> main.getActiveFragment() instanceof TaskEditFragment && on(main, R.id.taskDescription) != null
                && on(main, R.id.taskDescription).isShown());
    }

    /** Signed in, and the app's own sync has brought the master data (customers, articles...). */
    private MainActivity startSynced() throws Exception {
        MainActivity main = startSignedIn();
        // sync() waits for the syncs that sign-in queued to end, then runs one whole manual sync
        // of its own.
        sync();
        return main;
    }

    /** Task 2's details, its registrations menu, the installations, then INST-002's details. */
    private void openTheTasksInstallation(MainActivity main) throws InterruptedException {
        openTaskDetails(main, TASK2);
        click(main, v -> "registrations_disclose".equals(v.getTag()));
        clickTile(main, InstallationTileView.class);
        waitFor(() -> main.getActiveFragment() instanceof InstallationsFragment);
        // The installations are listed in an ExpandableListView, and the row showing INST-002 is
        // opened.
        ExpandableListView installations = on(main, R.id.list_installations);
        itemClick(installations, row(installations, "INST-002"));
        waitFor(() -> main.getActiveFragment() instanceof InstallationDetailsFragment);
    }

    /** The task tile of the main menu, then the task in the list. */
    private void openTaskDetails(MainActivity main, String taskId) throws InterruptedException {
        click(main, v -> v instanceof TaskTileView);
        // Tabs and pages may hold several lists. The wait ends at the first shown list that has a
        // row for this task id.
        waitFor(() -> find(main, v -> v instanceof ListView && ((ListView) v).getCount() > 0 && itemOf((ListView) v, taskId) >= 0) != null);
        ListView list = (ListView) find(main, v -> v instanceof ListView && ((ListView) v).getCount() > 0 && itemOf((ListView) v, taskId) >= 0);
        itemClick(list, itemOf(list, taskId));
        // The customer block's tag shows that the details page has been filled.
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && find(main, v -> "customer_disclose".equals(v.getTag())) != null);
    }

    private static int itemOf(AdapterView<?> list, String taskId) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows whose item is not a MinimalTask are skipped. A task is matched by the string
            // form of its _id, so taskId must be written as UUID.toString writes it.
            Object item = list.getItemAtPosition(i);
            if (item instanceof businessobjects.MAS.MinimalTask && taskId.equals(String.valueOf(((businessobjects.MAS.MinimalTask) item)._id))) return i;
        }
        return -1;
    }

    /** The list row that shows this text, or -1. */
    static int row(AdapterView<?> list, String shown) {
        // Each row is built fresh from the adapter, with no view to reuse, so rows that are off
        // screen count too. The first row whose texts contain the text wins.
        for (int i = 0; i < list.getCount(); i++) if (text(list.getAdapter().getView(i, null, list)).contains(shown)) return i;
        return -1;
    }

    static void itemClick(AdapterView<?> list, int position) throws InterruptedException {
        assertTrue("no such item", position >= 0);
        // A row on screen is the list child at position minus the first visible one, so position 5
        // with row 3 on top is child 2. getChildAt gives null outside the children, and a fresh
        // row is built then.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child != null ? child : list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
    }

    static View find(MainActivity main, Predicate<View> match) {
        return find(main.getWindow().getDecorView(), match);
    }

    static View find(View root, Predicate<View> match) {
        // The parent is tested before its children. isShown also needs every ancestor visible, so
        // views on hidden pages or under hidden groups never match.
        if (match.test(root) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Pages through the menu on screen until the tile shows, then taps it. */
    static void clickTile(MainActivity main, Class<? extends View> tile) throws InterruptedException {
        // The menu's pager gets its adapter after the fragment appears, so the wait is for a pager
        // that already has one.
        waitFor(() -> find(main, v -> v instanceof androidx.viewpager.widget.ViewPager && ((androidx.viewpager.widget.ViewPager) v).getAdapter() != null) != null);
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) find(main, v -> v instanceof androidx.viewpager.widget.ViewPager && ((androidx.viewpager.widget.ViewPager) v).getAdapter() != null);
        // Pages are switched without scrolling, from page 0 up, until the tile is shown. If no
        // page shows it, the click below fails with "nothing to click".
        for (int page = 0; find(main, tile::isInstance) == null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            waitFor(() -> true);
        }
        click(main, tile::isInstance);
    }

    /** A view of the screen on top (not one in its lists' rows). */
    @SuppressWarnings("unchecked")
    static <T extends View> T on(MainActivity main, int id) {
        // Searched only in the active fragment's view, not the whole window. requireView throws
        // when the fragment has no view. A wrong T fails with a ClassCastException where the
        // caller assigns the result.
        return (T) byId(main.getActiveFragment().requireView(), id);
    }

    private static View byId(View root, int id) {
        if (root.getId() == id) return root;
        // It does not go into AdapterViews, so ids repeated in list rows, such as a row's week
        // field, cannot be returned in place of the screen's own view.
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byId(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(MainActivity main, Predicate<View> match) throws InterruptedException {
        View view = find(main, match);
        assertNotNull("nothing to click", view);
        click(view);
    }

    static void click(View view) throws InterruptedException {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test.
        assertTrue(view.performClick());
        waitFor(() -> true);
    }

    static String text(MainActivity main) {
        return text(main.getWindow().getDecorView());
    }

    static String text(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join("\n", out);
    }

    private static void collect(View root, List<String> out) {
        // Unlike find, this tests only each view's own visibility. A view that is not VISIBLE
        // leaves out all of its subtree.
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), out);
        }
    }
}
