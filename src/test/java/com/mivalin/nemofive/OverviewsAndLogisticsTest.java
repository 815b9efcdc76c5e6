/*
 * Robolectric tests of screens reached from MainActivity's drawer and tiles: driver logon and
 * logoff, password change and its checks, the colour theme, a task's history and its printing,
 * activity and hour overviews with approval and verification, and reports opened as PDF. Each test
 * seeds the test server with settings, tasks or records before startSignedIn, then drives views.
 * It then syncs until the server holds what the app sends. The helpers build that server data and
 * return lists only once their adapters are filled. syncSeen drains WorkManager's serial executor
 * so a sync's end reaches the activity before the next step. controller takes the
 * ActivityController out of the activity's shadow, so tests can pause, stop and restart the
 * activity and get the one built by a recreate.
 */
package com.mivalin.nemofive;

import android.Manifest;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import adapters.HistoryTaskTabAdapter;

import businessobjects.DAS.DASTask;
import businessobjects.DAS.DayActivity;
import businessobjects.DAS.ActivityTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Time;
import businessobjects.PcaAccount;
import businessobjects.Preferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalin.nemofive.dialogs.ProgressDialog;
import com.mivalin.nemofive.fragments.ActivityOverview;
import com.mivalin.nemofive.fragments.AnswerListFragment;
import com.mivalin.nemofive.fragments.ChangePasswordFragment;
import com.mivalin.nemofive.fragments.DriverFragment;
import com.mivalin.nemofive.fragments.FormEditFragment;
import com.mivalin.nemofive.fragments.HistoryDetailsFragment;
import com.mivalin.nemofive.fragments.HistoryFragment;
import com.mivalin.nemofive.fragments.HistoryOverviewFragment;
import com.mivalin.nemofive.fragments.HistoryPrintFragment;
import com.mivalin.nemofive.fragments.HourEditFragment;
import com.mivalin.nemofive.fragments.HistoryTaskListFragment;
import com.mivalin.nemofive.fragments.ReportListFragment;
import com.mivalin.nemofive.reportviews.ReportText;
import com.mivalin.nemofive.fragments.HourOverviewFragment;
import com.mivalin.nemofive.fragments.HourRegistrationEditFragment;
import com.mivalin.nemofive.fragments.HourRegistrationOverviewFragment;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.zebra.sdk.comm.BluetoothConnection;
import com.mivalin.nemofive.fragments.TilePager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import workers.SyncWorker;

import views.ClearEditText;
import views.EditLabeledText;
import views.EditNumber;
import views.StickyListHeadersListView;
import androidx.viewpager.widget.ViewPager;
import views.MultiSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver, password and theme screens, history, overviews and reports; logistics is in LogisticsTest. */
public class OverviewsAndLogisticsTest extends AppTestBase {
    /**
     * Bluetooth address that bondedPrinter pairs and stores as the chosen printer; the print test
     * reads the bytes recorded under this key.
     */
    private static final String PRINTER = "00:22:58:3C:4D:5E";
    /**
     * Id that timesheetOnTheServer gives its Timesheet copy of TASK1; the approval test reads that
     * task back from the server by it.
     */
    private static final String TIMESHEET = "7b3e2f10-4c5d-4e6f-8a9b-0c1d2e3f4a5b";
    /**
     * Id of a DAS task on the server that the history test copies and extends.
     */
    private static final String HISTORY_TASK = "deb12a9a-dd25-5e56-97f8-ba7f6abad05f";

    // ---- driver logon and logoff

    @Test
    public void logsTheDriverOnWithTheDailyLoginForm() throws Exception {
        // Driver logon with the daily login form, so saving the driver screen leads to that form
        // rather than the menu.
        driverLogonOnTheServer(true);
        MainActivity main = driverScreen();
        fillDriver(main.getActiveFragment());
        click(main.getActiveFragment(), R.id.saveButton);

        // The cast fails unless the login form is what replaced the driver screen.
        FormEditFragment form = (FormEditFragment) main.getActiveFragment();
        // The form opens filled in: one of its text fields already holds the plate typed on the
        // driver screen, since login_form maps licenseplate to the form's plate field.
        assertTrue(findAll(form.requireView(), EditText.class).stream().anyMatch(e -> e.getText().toString().equals("NM-12-AB")));
        click(form, R.id.saveButton);
        // The stored marker is the day as ddMMyyyy, a hash, then the plate. It is formatted with
        // Time.now and the default locale, so it matches the app's own day.
        String today = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Time.now());
        assertEquals(today + "#NM-12-AB", NemoApplication.getSettings().getLoginFormAnsweredDateTime());
        // The main menu and its taskbar show only once the form is saved.
        assertEquals("MainMenu", main.getActiveFragment().getTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_taskbar).getVisibility());

        // The logon text is sent by a sync, so the test syncs until the server's sendtext records
        // contain it.
        syncUntil(() -> server.query("MAS", "sendtext", "{}").toString().contains("Login# login"));
        assertTrue(server.query("MAS", "sendtext", "{}").toString().contains("Fahrer# Max Mechanic, Kennzeichen# NM-12-AB"));
    }

    @Test
    public void logsTheDriverOffAfterTheSync() throws Exception {
        // Driver logon without a form, so saving the driver screen goes straight to the tile menu
        // and starts the Idle activity.
        driverLogonOnTheServer(false);
        MainActivity main = driverScreen();
        fillDriver(main.getActiveFragment());
        click(main.getActiveFragment(), R.id.saveButton);
        assertTrue(main.getActiveFragment() instanceof TilePager);
        assertEquals("Idle", NemoApplication.dbHelper.getCurrentActivity().code.internalcode);

        syncSeen();   // the Idle activity's sync ends first: MainActivitySyncWorkerListener would take its end for the logoff's
        // The drawer's logoff entry opens the driver screen again, and its plate field keeps the
        // plate from logon.
        drawer(main, R.string.logoff);
        DriverFragment logoff = (DriverFragment) main.getActiveFragment();
        assertEquals("NM-12-AB", ((EditLabeledText) logoff.requireView().findViewById(R.id.license)).getValue());
        click(logoff, R.id.saveButton);
        // Saving logoff ends in the activity finishing, and the checks below run only after that.
        waitFor(main::isFinishing);

        assertTrue(server.query("MAS", "sendtext", "{}").toString().contains("Login# logoff"));
        // The checks cover what logoff undoes: the account is removed, the periodic sync is
        // finished, local tasks are gone and MainActivity is started again.
        assertEquals(0, AccountManager.get(main).getAccountsByType(PcaAccount.ACCOUNT_TYPE).length);
        // The future's get() blocks for the list of work infos. isFinished is true for succeeded,
        // failed and cancelled work alike.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.PERIODICSYNC).get().get(0).getState().isFinished());
        assertTrue(NemoApplication.dbHelper.getAllObjects(Task.class, null, null).isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the drawer's password and theme entries

    @Test
    public void changesThePassword() throws Exception {
        MainActivity main = startSignedIn();
        drawer(main, R.string.change_password);
        ChangePasswordFragment screen = (ChangePasswordFragment) main.getActiveFragment();
        // Correct old password and the same new password twice.
        fillPassword(screen, PASSWORD, "secret2", "secret2");
        click(screen, R.id.saveButton);
        // A successful change closes the screen, so the test waits for another fragment before
        // reading the account.
        waitFor(() -> main.getActiveFragment() != screen);
        assertEquals("secret2", AccountManager.get(main).getPassword(PcaAccount.getAccount()));
    }

    @Test
    public void checksOldNewAndRepeatedPassword() throws Exception {
        MainActivity main = startSignedIn();
        drawer(main, R.string.change_password);
        ChangePasswordFragment screen = (ChangePasswordFragment) main.getActiveFragment();

        // These two checks show their dialogs at once, with no wait. The wrong old password is
        // only reported later, hence the waitFor in that case.
        fillPassword(screen, "", "secret2", "secret2");
        click(screen, R.id.saveButton);
        assertNotNull(dialog(Translation.Translate(main, R.string.required_fields_warning)));

        fillPassword(screen, PASSWORD, "secret2", "secret3");
        click(screen, R.id.saveButton);
        assertNotNull(dialog(Translation.Translate(main, R.string.password_match_error)));

        fillPassword(screen, "wrong", "secret2", "secret2");
        click(screen, R.id.saveButton);
        waitFor(() -> dialog(Translation.Translate(main, R.string.invalid_password)) != null);
        // After the three failed attempts the account still holds the original password.
        assertEquals(PASSWORD, AccountManager.get(main).getPassword(PcaAccount.getAccount()));
    }

    @Test
    public void choosesAColourTheme() throws Exception {
        MainActivity main = startSignedIn();
        drawer(main, R.string.theme);
        // The theme dialog is the one still showing that has the spinner. get() throws if there is
        // none.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.spinner_code) != null).findFirst().get();
        MultiSpinner spinner = dialog.findViewById(R.id.spinner_code);
        // Selects the entry whose text equals the translated Lionheart theme name. The loop does
        // not break, so if several matched, the last one would win.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(Translation.Translate(main, R.string.theme_lionheart))) {
                spinner.setSelection(i);
            }
        }
        dialog.findViewById(R.id.okButton).performClick();
        // Choosing a theme destroys the activity for a recreate, so the new instance is fetched
        // through the controller.
        waitFor(() -> main.isDestroyed());
        MainActivity recreated = (MainActivity) controller(main).get();
        TypedValue color = new TypedValue();
        // colorPrimary resolved from the new activity's theme must equal the red colour resource.
        recreated.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, color, true);
        assertEquals(recreated.getColor(R.color.red_pca), color.data);

        // The choice is also saved to the user's setting on the server.
        syncUntil(() -> server.get("MDS", "setting", SETTINGS_ID).contains("LIONHEART"));
    }

    // ---- history and overviews

    @Test
    public void showsTheHistoryOfATaskWithDetailsFormsOverviewAndPrintsIt() throws Exception {
        // The printer is paired before the activity starts.
        bondedPrinter();
        // The print layout is a script stored Base64-encoded as a document. Its getTask returns a
        // vertical layout 400 wide with one text holding the work order id.
        server.put("DMS", "document", "{externalcode:'PRINT-LAYOUT',name:'PRINT-LAYOUT.js',contenttype:'application/javascript',contents:'"
                + Base64.getEncoder().encodeToString(("var PrintLayout = { getTask: function (task, state, timeZone) { return JSON.stringify({layout: 'linearlayout',"
                + " orientation: 'vertical', printwidth: 400, childitems: [{layout: 'textview', text: 'Work order ' + JSON.parse(task).workorderid,"
                + " textsize: '24sp', color: '#000000'}]}); } };").getBytes(StandardCharsets.UTF_8)) + "'}");
        // task_history_one_tab false is set for this test, whose history has a customer tab. The
        // five disclosures give the details screen the tags clicked below.
        userSettings("{print_layout_finish:'PRINT-LAYOUT',task_history_one_tab:false,taskdetaildisclosures:{customer:{position:1,active:true},registrations:{position:2,active:true},forms:{position:3,active:true},"
                + "relatedtasks:{position:4,active:true},print:{position:5,active:true}}}");
        JsonObject old = JsonParser.parseString(server.get("DAS", "task", HISTORY_TASK)).getAsJsonObject();
        // A task of the same customer still under way: the history leaves it out, the related tasks (active ones too) list it.
        JsonObject running = old.deepCopy();
        // A new id and work order make the copy a separate task from the one it was made from.
        running.addProperty("_id", UUID.randomUUID().toString());
        running.addProperty("workorderid", "WO-0990");
        running.getAsJsonObject("details").addProperty("externalworkorderid", "WO-0990");
        // The copy's first registration loses its second state.
        running.getAsJsonArray("registrations").get(0).getAsJsonObject().getAsJsonArray("states").remove(1);
        server.put("DAS", "task", running.toString());
        // The first registration of the original task gets one form, Boiler inspection, which the
        // forms screen lists below.
        old.getAsJsonArray("registrations").get(0).getAsJsonObject().add("forms", JsonParser.parseString(
                "[{_id:'" + UUID.randomUUID() + "',name:'Boiler inspection',formtypes:['servicetask'],answers:[]}]"));
        server.put("DAS", "task", old.toString());
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main);
        tile(main, "history").performClick();
        waitFor(() -> main.getActiveFragment() instanceof HistoryFragment && main.getActiveFragment().getView() != null);

        ViewPager tabs = pager(main.getActiveFragment());
        HistoryTaskTabAdapter adapter = (HistoryTaskTabAdapter) tabs.getAdapter();
        assertEquals(Translation.Translate(main, R.string.history_customer), adapter.getPageTitle(adapter.getTabPosition("customer")));
        tabs.setCurrentItem(adapter.getTabPosition("customer"));
        StickyListHeadersListView list = historyList(() -> adapter.getFragment(adapter.getTabPosition("customer")));
        // The customer tab lists only WO-0901; WO-0990 is not in it.
        assertEquals(Collections.singletonList("WO-0901"), historyWorkorders(list));

        tapRow(list, 0);
        waitFor(() -> main.getActiveFragment() instanceof HistoryDetailsFragment);
        View details = main.getActiveFragment().requireView();
        assertTrue(shows(details, "Bakery De Korenschoof"));
        details.findViewWithTag("formanswer_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof AnswerListFragment);
        ListView forms = main.getActiveFragment().requireView().findViewById(R.id.list_forms);
        assertEquals("Boiler inspection", ((FormsRegistration) forms.getAdapter().getItem(0)).name);

        // Each disclosure pushes a fragment, so popBackStack returns to the details before the
        // next disclosure is opened.
        main.popBackStack();
        waitFor(() -> main.getActiveFragment() instanceof HistoryDetailsFragment);
        main.getActiveFragment().requireView().findViewWithTag("registration_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof HistoryOverviewFragment);
        // The registration overview shows the task's seeded text.
        assertTrue(shows(main.getActiveFragment().requireView(), "Everything in order"));

        main.popBackStack();
        waitFor(() -> main.getActiveFragment() instanceof HistoryDetailsFragment);
        main.getActiveFragment().requireView().findViewWithTag("related_tasks_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof HistoryFragment && main.getActiveFragment().getView() != null);
        HistoryTaskTabAdapter related = (HistoryTaskTabAdapter) pager(main.getActiveFragment()).getAdapter();
        pager(main.getActiveFragment()).setCurrentItem(related.getTabPosition("customer"));
        // The related tasks hold both work orders, the running copy included. historyWorkorders
        // sorts them, so their order is fixed.
        assertEquals(Arrays.asList("WO-0901", "WO-0990"), historyWorkorders(historyList(() -> related.getFragment(related.getTabPosition("customer")))));

        main.popBackStack();
        waitFor(() -> main.getActiveFragment() instanceof HistoryDetailsFragment);
        main.getActiveFragment().requireView().findViewWithTag("print_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof HistoryPrintFragment);
        main.findViewById(R.id.printButton).performClick();
        // The user leaves the app while it prints: the progress dialog goes once they come back.
        controller(main).pause().stop().saveInstanceState(new Bundle());
        // The activity is stopped, yet the bytes for the printer still arrive under its address.
        waitFor(() -> BluetoothConnection.RECEIVED.containsKey(PRINTER));
        // ^XA opens a label and ^PW sets its print width, here 400 from the layout's printwidth.
        assertTrue(BluetoothConnection.RECEIVED.get(PRINTER).toString("US-ASCII").startsWith("^XA^PW400"));
        controller(main).restart().resume();
        // Waiting on a condition that is already true lets pending main-looper work run before the
        // fragments are checked.
        waitFor(() -> true);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialog));
    }

    @Test
    public void showsActivitiesPerWeekAndDay() throws Exception {
        // Two days back, cut to midnight UTC, plus eight hours gives a start at 08:00 UTC; the
        // stop is two hours later.
        Instant start = Instant.now().minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS).plus(8, ChronoUnit.HOURS);
        // One billable labour activity on WO-0901 is placed on the server.
        server.put("DAS", "activity", "{code:{externalcode:'LAB',description:'Labour',internalcode:'Labour',sequencenr:1,isbillable:true,iswork:true},starttimestamp:'"
                + start + "',stoptimestamp:'" + start.plus(2, ChronoUnit.HOURS) + "',taskid:'1',workorderid:'WO-0901'}");
        MainActivity main = startSignedIn();
        tile(main, "activityoverview").performClick();
        ListView weeks = activityList(main, "weekoverview");
        // A single activity gives a single week row.
        assertEquals(1, weeks.getAdapter().getCount());

        // Each item click goes one level down: week to days, day to totals per activity, total to
        // the tasks behind it.
        weeks.performItemClick(weeks.getAdapter().getView(0, null, weeks), 0, 0);
        ListView days = activityList(main, "dayoverview");
        assertEquals(1, days.getAdapter().getCount());
        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        ListView totals = activityList(main, "activitytotaloverview");
        // The two-hour activity is shown as 2:00.
        assertTrue(shows(totals.getAdapter().getView(0, null, totals), "2:00"));
        totals.performItemClick(totals.getAdapter().getView(0, null, totals), 0, 0);
        ListView tasks = activityList(main, "activityoverview");
        assertTrue(shows(tasks.getAdapter().getView(0, null, tasks), "Labour"));
        // The task row links to the history task of WO-0901, and its description is checked.
        assertEquals("Boiler maintenance 2024", ((ActivityTask) tasks.getAdapter().getItem(0)).historyTask.getDetails().description1);
    }

    @Test
    public void showsApprovesAndAddsHoursPerWeekAndDay() throws Exception {
        // A Timesheet with two hours today, 06:00 to 08:00 UTC.
        timesheetOnTheServer(true);
        MainActivity main = startSignedIn();
        tile(main, "houroverview").performClick();
        ListView days = overviewList(main, "dayoverview");
        // The week's list holds several days, and todayRow finds the row for today.
        int row = todayRow(days);
        assertTrue(shows(days.getAdapter().getView(row, null, days), "2:00"));

        days.performItemClick(days.getAdapter().getView(row, null, days), row, row);
        ListView hours = overviewList(main, "hourtotaloverview");
        assertEquals(1, hours.getAdapter().getCount());
        // Save on the day's totals marks its hour as approved.
        main.getActiveFragment().requireView().findViewById(R.id.saveButton).performClick();
        assertTrue(((ActivityTask) hours.getAdapter().getItem(0)).approved);

        // The add image opens the task list, where a task is picked to book hours on.
        main.getActiveFragment().requireView().findViewById(R.id.discloseimage_add).performClick();
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
        StickyListHeadersListView tasks = tabList((TaskListTabPager) main.getActiveFragment(), 0);
        // The row is found by its work order id, not by a fixed place.
        tapRow(tasks, workorders(tasks).indexOf("WO-1002"));
        answer("Confirm registration", R.id.okButton);    // the task starts first
        waitFor(() -> main.getActiveFragment() instanceof HourEditFragment);
        sync();   // the sync that the task's start began ends first: it would mark the hour below as sent
        View form = main.getActiveFragment().requireView();
        select(form.findViewById(R.id.spinner_activity), "Normal rate");
        // The new hour runs from 13:00 to 14:00.
        type(form.findViewById(R.id.edittimestart), "13:00");
        type(form.findViewById(R.id.edittimestop), "14:00");
        form.findViewById(R.id.saveButton).performClick();
        waitFor(() -> !(main.getActiveFragment() instanceof HourEditFragment));

        // Syncs until both are on the server: an approval on the timesheet's first hour and hours
        // under the user's registrations of TASK2.
        syncUntil(() -> {
            JsonObject sheetHours = JsonParser.parseString(server.get("MAS", "task", TIMESHEET)).getAsJsonObject()
                    .getAsJsonObject("registrations").getAsJsonObject(USER);
            JsonObject added = JsonParser.parseString(server.get("MAS", "task", TASK2)).getAsJsonObject()
                    .getAsJsonObject("registrations").getAsJsonObject(USER);
            return sheetHours.getAsJsonArray("hours").get(0).getAsJsonObject().has("approval") && added.has("hours");
        });
    }

    @Test
    public void verifiesAWeekOfHoursAndAddsHours() throws Exception {
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        // A Timesheet without hours; today's two hours come from the verifiedhours record below
        // instead.
        timesheetOnTheServer(false);
        // A verified hours record for today from 06:00 to 08:00 UTC, two hours on WO-0901.
        server.put("DAS", "verifiedhours", "{userid:'mechanic',activity:{externalcode:'LAB',description:'Labour',internalcode:'Labour',sequencenr:1,"
                + "isbillable:true,iswork:true},duration:'02:00:00',description:'Boiler maintenance 2024',workorderid:'WO-0901',taskid:'1',"
                + "customer:{name:'Bakery De Korenschoof',externalcode:'CUST-001',address:{street:'Dorpsstraat',nr:12,city:'Amersfoort'}},"
                + "starttimestamp:'" + today.plus(6, ChronoUnit.HOURS) + "',finishtimestamp:'" + today.plus(8, ChronoUnit.HOURS) + "'}");
        MainActivity main = startSignedIn();
        tile(main, "hourregistrationoverview").performClick();
        ListView days = overviewList(main, "dayoverview");
        int row = todayRow(days);
        assertTrue(shows(days.getAdapter().getView(row, null, days), "2:00"));

        days.performItemClick(days.getAdapter().getView(row, null, days), row, row);
        assertEquals(1, overviewList(main, "hourtotaloverview").getAdapter().getCount());
        main.getActiveFragment().requireView().findViewById(R.id.discloseimage_add).performClick();
        // In this overview the add image opens a history task list instead of the tabbed task
        // list.
        waitFor(() -> main.getActiveFragment() instanceof HistoryTaskListFragment);
        StickyListHeadersListView tasks = historyList(main::getActiveFragment);
        tapRow(tasks, 0);
        waitFor(() -> main.getActiveFragment() instanceof HourRegistrationEditFragment);
        View form = main.getActiveFragment().requireView();
        select(form.findViewById(R.id.spinner_activity), "Normal rate");
        // The screen takes a start and a duration; the stop follows from them.
        type(form.findViewById(R.id.edittimestart), "13:00");
        // 1:30 means one hour and thirty minutes, 90 minutes.
        type(form.findViewById(R.id.edittimeduration), "1:30");
        form.findViewById(R.id.saveButton).performClick();
        // The saved hour joins the day's totals at once, making two rows.
        assertEquals(2, overviewList(main, "hourtotaloverview").getAdapter().getCount());

        main.popBackStack();
        overviewList(main, "dayoverview");
        // Save on the day overview asks for confirmation, and OK in the latest dialog gives it.
        main.getActiveFragment().requireView().findViewById(R.id.saveButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Each of the two work orders must have exactly one record containing "verified": WO-TS-1
        // for the added hour and WO-0901 for the seeded one.
        syncUntil(() -> server.query("DAS", "verifiedhours", "{}").stream().filter(h -> h.contains("verified") && h.contains("WO-TS-1")).count() == 1
                && server.query("DAS", "verifiedhours", "{}").stream().filter(h -> h.contains("verified") && h.contains("WO-0901")).count() == 1);
        JsonObject added = JsonParser.parseString(server.query("DAS", "verifiedhours", "{workorderid:'WO-TS-1'}").get(0)).getAsJsonObject();
        // The start is 13:00 today in local time. The server stores dates as /Date(milliseconds)/.
        long start = LocalDate.now().atTime(13, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("/Date(" + start + ")/", added.get("starttimestamp").getAsString());
        // The stop is start plus 90 × 60000 = 5,400,000 ms, that is 14:30.
        assertEquals("/Date(" + (start + 90 * 60000) + ")/", added.get("finishtimestamp").getAsString());
        assertEquals("01:30:00", added.get("duration").getAsString());
    }

    @Test
    public void downloadsAReportWithItsParametersAndOpensIt() throws Exception {
        MainActivity main = startSignedIn();
        waitFor(() -> !NemoApplication.dbHelper.getReports().isEmpty());     // the report settings come with the sync
        tile(main, "report").performClick();
        waitFor(() -> main.getActiveFragment() instanceof ReportListFragment);
        ListView reports = main.getActiveFragment().requireView().findViewById(R.id.list_reports);
        // The first report is the one from the default settings.
        assertTrue(shows(reports.getAdapter().getView(0, null, reports), "Work order report"));
        reports.performItemClick(reports.getAdapter().getView(0, null, reports), 0, 0);

        // The first ReportText is the work order parameter.
        ReportText workorder = findAll(main.getActiveFragment().requireView(), ReportText.class).get(0);
        // OK with the required parameter empty sets an error on the label instead of downloading.
        main.getActiveFragment().requireView().findViewById(R.id.okButton).performClick();
        assertEquals(Translation.Translate(main, R.string.required_field), ((TextView) workorder.findViewById(R.id.formitem_label)).getError().toString());
        ((ClearEditText) workorder.findViewById(R.id.formitem_text)).setText("WO-0901");
        main.getActiveFragment().requireView().findViewById(R.id.okButton).performClick();
        String first = shownPdf(main);
        // The PDF must contain the work order that was given and not the other one, so the
        // parameter reaches the report. The PDF text is the failure message.
        assertTrue(first, first.contains("WO-0901") && !first.contains("WO-0950"));
        ((ClearEditText) workorder.findViewById(R.id.formitem_text)).setText("WO-0950");
        // Changing the parameter and pressing OK again fetches a second PDF; shownPdf waits for
        // its new view intent.
        main.getActiveFragment().requireView().findViewById(R.id.okButton).performClick();
        String second = shownPdf(main);
        assertTrue(second, second.contains("WO-0950") && !second.contains("WO-0901"));
    }

    @Test
    public void downloadsAReportWithoutParametersAtOnce() throws Exception {
        // A second report setting with no parameters.
        server.put("MDS", "reportsetting", "{externalcode:'REP-DAY',description:'Day report',sequencenr:2,label:'Day report',collection:'task',"
                + "reporttype:'DAS',reportname:'werkbon',output:{outputtypes:['pdf'],filename:'day'}}");
        MainActivity main = startSignedIn();
        // The sync must bring both reports, the default one and this one.
        waitFor(() -> NemoApplication.dbHelper.getReports().size() == 2);
        tile(main, "report").performClick();
        waitFor(() -> main.getActiveFragment() instanceof ReportListFragment);
        ListView reports = main.getActiveFragment().requireView().findViewById(R.id.list_reports);
        // The row is picked by its label rather than by a fixed position.
        int row = shows(reports.getAdapter().getView(0, null, reports), "Day report") ? 0 : 1;
        reports.performItemClick(reports.getAdapter().getView(row, null, reports), row, row);
        // A report without parameters is downloaded and opened directly; shownPdf fails if no PDF
        // is opened.
        shownPdf(main);
    }

    // ---- helpers

    /** The text of the PDF that the viewer intent of a downloaded report opens. */
    private static String shownPdf(MainActivity main) throws Exception {
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] view = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns. Intents that are not VIEW are
            // skipped, and once one is found it stays in view[0] on later tries.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) view[0] = started;
            return view[0] != null;
        });
        // The URI is read through the content resolver, and try-with-resources closes the stream.
        try (InputStream in = main.getContentResolver().openInputStream(view[0].getData())) {
            // ISO_8859_1 maps each byte to one char, so the binary PDF survives as a string and
            // its plain text stays searchable.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF"));
            return pdf;
        }
    }

    /** A Timesheet task of the mechanic, with (withHours) two hours registered today. */
    private void timesheetOnTheServer(boolean withHours) {
        // Midnight UTC today, the base of the hour's 06:00 to 08:00 UTC times.
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        // TASK1 is copied so the sheet has the user's registrations; it then gets its own id, work
        // order and class.
        JsonObject sheet = JsonParser.parseString(server.get("MAS", "task", TASK1)).getAsJsonObject();
        sheet.addProperty("_id", TIMESHEET);
        sheet.addProperty("workorderid", "WO-TS-1");
        sheet.addProperty("taskclass", "Timesheet");
        if (withHours) {
            // One hour record: activity LAB, adjusted start 06:00 and stop 08:00 UTC, duration
            // 02:00:00, timestamp at the stop.
            sheet.getAsJsonObject("registrations").getAsJsonObject(USER).add("hours", JsonParser.parseString("[{_id:'" + UUID.randomUUID()
                    + "',activitycode:{externalcode:'LAB',internalcode:'Labour',description:'Labour'},adjustedduration:'02:00:00',timestamp:'"
                    + today.plus(8, ChronoUnit.HOURS) + "',adjustedstarttimestamp:'" + today.plus(6, ChronoUnit.HOURS)
                    + "',adjustedstoptimestamp:'" + today.plus(8, ChronoUnit.HOURS) + "'}]"));
        }
        server.put("MAS", "task", sheet.toString());
    }

    /** The row of today in a week's list of days. */
    private static int todayRow(ListView days) {
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        int row = 0;
        while (!((DayActivity) days.getAdapter().getItem(row)).starttimestamp.toInstant().truncatedTo(ChronoUnit.DAYS).equals(today)) row++;
        return row;
    }

    /** The list of the shown hour overview (hours or verified hours) of this type, once it has rows. */
    private static ListView overviewList(MainActivity main, String type) throws InterruptedException {
        // Both hour overview fragments use listview_activities. The overviewtype argument tells
        // the levels apart, so the wait ends only when the requested level is shown with its
        // adapter set.
        waitFor(() -> (main.getActiveFragment() instanceof HourOverviewFragment || main.getActiveFragment() instanceof HourRegistrationOverviewFragment)
                && main.getActiveFragment().getView() != null
                && type.equals(main.getActiveFragment().requireArguments().getString("overviewtype"))
                && ((ListView) main.getActiveFragment().requireView().findViewById(R.id.listview_activities)).getAdapter() != null);
        return main.getActiveFragment().requireView().findViewById(R.id.listview_activities);
    }

    /** The list of the activity overview of this type, once it has rows. */
    private static ListView activityList(MainActivity main, String type) throws InterruptedException {
        // The same wait for ActivityOverview: it ends only when the requested overviewtype is
        // shown and its list has an adapter.
        waitFor(() -> main.getActiveFragment() instanceof ActivityOverview && main.getActiveFragment().getView() != null
                && type.equals(main.getActiveFragment().requireArguments().getString("overviewtype"))
                && ((ListView) main.getActiveFragment().requireView().findViewById(R.id.listview_activities)).getAdapter() != null);
        return main.getActiveFragment().requireView().findViewById(R.id.listview_activities);
    }

    /** A paired Zebra printer on an enabled Bluetooth adapter. */
    private void bondedPrinter() {
        // RECEIVED is static and keeps its contents across tests, so it is cleared first.
        BluetoothConnection.RECEIVED.clear();
        // The Bluetooth connect and scan permissions are granted so the app can reach the bonded
        // devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // The printer is the only bonded device.
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Collections.singletonList(ShadowBluetoothDevice.newInstance(PRINTER))));
        // The address is stored as the chosen printer.
        Preferences.setString(Preferences.PRINTER_MAC, PRINTER);
    }

    /** The work orders of a history task list, sorted. */
    private static List<String> historyWorkorders(StickyListHeadersListView list) {
        List<String> workorders = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) workorders.add(((DASTask) list.getAdapter().getItem(i)).workorderid);
        // Sorting makes the assertions independent of the list's order.
        Collections.sort(workorders);
        return workorders;
    }

    /** The list of a history task list, once it shows its tasks. */
    private static StickyListHeadersListView historyList(Supplier<Fragment> tasks) throws InterruptedException {
        // The supplier is called again on each try, because the tab's fragment or its view may not
        // exist yet. The wait needs the list, its adapter and at least one row.
        waitFor(() -> {
            StickyListHeadersListView list = tasks.get() == null || tasks.get().getView() == null ? null : tasks.get().getView().findViewById(R.id.listview_task);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return tasks.get().requireView().findViewById(R.id.listview_task);
    }

    /** Driver logon in the user's settings and (withForm) a daily login form. */
    private void driverLogonOnTheServer(boolean withForm) {
        // Reads the user's setting from the server, edits its first user and puts it back.
        JsonObject setting = JsonParser.parseString(server.get("MDS", "setting", SETTINGS_ID)).getAsJsonObject();
        JsonObject user = setting.getAsJsonArray("user").get(0).getAsJsonObject();
        user.addProperty("driver_logon", true);
        if (withForm) {
            // login_form names the form and its group, and the fields that take the driver's name
            // and the plate.
            user.add("login_form", JsonParser.parseString("{name:'Daily login',group:'vehicle',drivername:'driver',licenseplate:'plate'}"));
            // A standalone form Daily login whose Vehicle group holds two text fields, plate and
            // driver, the names used in login_form.
            server.put("MAS", "form", "{_id:'" + UUID.randomUUID() + "',name:'Daily login',formtypes:['standalone'],order:3,variables:[],queries:[],"
                    + "forms:[{_id:'" + UUID.randomUUID() + "',mainform:true,repeater:1,component:{name:'daily',type:'form',label:'Daily login'},"
                    + "items:[{_id:'" + UUID.randomUUID() + "',group:{title:'Vehicle'},component:{name:'vehicle',type:'componentGroup',label:'Vehicle'},items:["
                    + "{_id:'" + UUID.randomUUID() + "',component:{name:'plate',type:'inputText',label:'Plate',order:1}},"
                    + "{_id:'" + UUID.randomUUID() + "',component:{name:'driver',type:'inputText',label:'Driver',order:2}}]}]}]}");
        }
        server.put("MDS", "setting", setting.toString());
    }

    /**
     * One whole sync, and its end handed to MainActivity's observers: WorkManager's database and
     * LiveData run each step on its serial executor, and post the result to the main looper.
     */
    private void syncSeen() throws Exception {
        sync();
        // Five rounds. Each queues an empty task on WorkManager's serial executor and blocks until
        // it runs, so every task queued before it has run too. Each round then lets the main
        // looper deliver what those tasks posted.
        for (int step = 0; step < 5; step++) {
            FutureTask<Void> flushed = new FutureTask<>(() -> null);
            WorkManagerImpl.getInstance(app).getWorkTaskExecutor().getSerialTaskExecutor().execute(flushed);
            flushed.get();
            waitFor(() -> true);
        }
    }

    /** The driver screen that the first start opens, with the drivers of the first download. */
    private MainActivity driverScreen() throws Exception {
        MainActivity main = startSignedIn();
        // The first start after sign-in shows the driver screen.
        waitFor(() -> main.getActiveFragment() instanceof DriverFragment);
        MultiSpinner drivers = main.getActiveFragment().requireView().findViewById(R.id.spinner_driver);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drivers.getAdapter().getCount(); i++) names.add(String.valueOf(drivers.getAdapter().getItem(i)));
        // names.toString() is the failure message, listing the drivers offered.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Anna Fitter", "Max Mechanic")));
        return main;
    }

    /**
     * Fills the driver screen: the driver in spinner position 1, plate NM-12-AB, mileage, two
     * temperatures and the first cargo space.
     */
    private static void fillDriver(Fragment screen) {
        View view = screen.requireView();
        ((MultiSpinner) view.findViewById(R.id.spinner_driver)).setSelection(1);
        ((EditLabeledText) view.findViewById(R.id.license)).setValue("NM-12-AB");
        ((EditNumber) view.findViewById(R.id.mileage)).setValue(new BigDecimal(12345));
        ((EditNumber) view.findViewById(R.id.temperature)).setValue(new BigDecimal(4));
        ((MultiSpinner) view.findViewById(R.id.spinner_cargospace)).setSelection(0);
        ((EditNumber) view.findViewById(R.id.warentemperature)).setValue(new BigDecimal(5));
    }

    /**
     * Sets the old password, the new one and its repeat.
     */
    private static void fillPassword(Fragment screen, String old, String nw, String repeat) {
        ((EditLabeledText) screen.requireView().findViewById(R.id.oldPassword)).setValue(old);
        ((EditLabeledText) screen.requireView().findViewById(R.id.newPassword)).setValue(nw);
        ((EditLabeledText) screen.requireView().findViewById(R.id.newPasswordRepeat)).setValue(repeat);
    }

    private static void click(Fragment screen, int id) {
        // The click is followed by idling the main looper, so work the click posts, such as a
        // fragment switch, has run before the caller checks.
        screen.requireView().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ActivityController<?> controller(MainActivity main) throws Exception {
        // Reads the private field controller of the activity's shadow by reflection. Tests use it
        // for later lifecycle calls, and after a recreate its get() returns the new activity.
        Field field = shadowOf(main).getClass().getDeclaredField("controller");
        field.setAccessible(true);
        return (ActivityController<?>) field.get(shadowOf(main));
    }
}
