package com.mivalin.nemofive;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalin.nemofive.fragments.ApproveListFragment;
import com.mivalin.nemofive.fragments.CustomerFragment;
import com.mivalin.nemofive.fragments.FreeContentFragment;
import com.mivalin.nemofive.fragments.TeamPager;
import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.mivalin.nemofive.fragments.TilePager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import adapters.TaskAdapter;
import adapters.TaskTabAdapter;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import stubserver.StubServer;
import views.MultiSpinner;
import views.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menus, the task list, task details and the tiles of small jobs, driven from MainActivity. */
public class MenusAndTasksTest extends AppTestBase {
    static final String SETTING_ID = "e4171d97-228c-578c-8fef-ff0ff4840975";

    /** Sets fields of the mechanic's own settings entry on the server (before sign-in). */
    static void userSettings(StubServer server, String json) {
        JsonObject setting = JsonParser.parseString(server.get("MDS", "setting", SETTING_ID)).getAsJsonObject();
        JsonObject user = setting.getAsJsonArray("user").get(0).getAsJsonObject();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
        server.put("MDS", "setting", setting.toString());
    }

    static final String TASK1 = "c211aeb7-6810-5c34-bcdd-2485657de1ab";
    static final String TASK2 = "a9a05632-82c2-57b4-87f4-1a6b54b09380";

    /** Changes a task on the server (before sign-in). */
    static void editTask(StubServer server, String id, java.util.function.Consumer<JsonObject> edit) {
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", id)).getAsJsonObject();
        edit.accept(task);
        server.put("MAS", "task", task.toString());
    }

    static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** What the server holds of this collection, as one text. */
    static String stored(StubServer server, String system, String collection) {
        return String.join("\n", server.query(system, collection, "{}"));
    }

    static View tile(MainActivity main, String name) {
        return main.getWindow().getDecorView().findViewWithTag(name);
    }

    static ViewPager pager(Fragment fragment) {
        return findPager(fragment.getView());
    }

    static ViewPager findPager(View view) {
        if (view instanceof ViewPager) return (ViewPager) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager found = findPager(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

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

    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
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

    /** Registers an app that views intents of this scheme, as an installed app would. */
    static void installViewer(Application app, String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Viewer");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            pm.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A text of the app as its translations give it. */
    static String translated(int id) {
        return Translation.Translate(RuntimeEnvironment.getApplication(), id);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void j08MainMenu() throws Exception {
        MainActivity main = startSignedIn();
        TilePager menu = (TilePager) main.getActiveFragment();
        // The settings' main menu has 11 tiles; 2 x 2 fit the screen.
        assertEquals(3, pager(menu).getAdapter().getCount());
        assertNotNull(tile(main, "task"));
        assertNotNull(tile(main, "free_task"));
        assertTrue(tile(main, "activity").isEnabled());
        // No standalone forms synced yet: the forms tile is disabled.
        assertFalse(tile(main, "forms").isEnabled());
        tile(main, "task").performClick();
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
    }

    @Test
    public void j09RegistrationsMenuOfATask() throws Exception {
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main);
        assertTrue(main.getTitle().toString().startsWith(translated(R.string.registrations) + ": "));
        assertNotNull(tile(main, "task"));
        assertNotNull(tile(main, "activitytask"));
        assertEquals(5, pager(main.getActiveFragment()).getAdapter().getCount());
    }

    @Test
    public void j10TaskList() throws Exception {
        userSettings(server, "{tasklisttabs: {allocation: {position: 0, active: true}, priority: {position: 1, active: true},"
                + " status: {position: 2, active: true}}}");
        MainActivity main = startSignedIn();
        TaskListTabPager tabs = openTaskList(main);
        TaskTabAdapter adapter = (TaskTabAdapter) pager(tabs).getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(translated(R.string.priority), adapter.getPageTitle(1).toString());
        assertEquals(List.of("WO-1001", "WO-1002", "WO-1003"), workorders(tabList(tabs, 0)));
        StickyListHeadersListView byPriority = tabList(tabs, 1);
        assertEquals(List.of("WO-1002", "WO-1001", "WO-1003"), workorders(byPriority));
        tapRow(byPriority, 0);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager);
        waitFor(() -> pager(main.getActiveFragment()).getAdapter() != null && main.getTitle().toString().endsWith("2/3"));
    }

    @Test
    public void j11MovesATaskInTheAllocationTab() throws Exception {
        userSettings(server, "{tasklist_user_sorting_enabled: true}");
        MainActivity main = startSignedIn();
        StickyListHeadersListView list = tabList(openTaskList(main), 0);
        assertEquals(List.of("WO-1001", "WO-1002", "WO-1003"), workorders(list));
        View row = list.getAdapter().getView(0, null, list.getWrappedList());
        row.findViewById(R.id.down).performClick();
        assertEquals(List.of("WO-1002", "WO-1001", "WO-1003"), workorders(list));
        Task moved = NemoApplication.dbHelper.getMASObject(UUID.fromString("c211aeb7-6810-5c34-bcdd-2485657de1ab"), Task.class);
        assertEquals(Instant.parse("2025-06-02T10:00:00Z"), moved.userAllocation.toInstant());

        // Another weekday of the same week: WO-1002 (now first) to Wednesday, after WO-1003.
        list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.daychange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, Calendar.JUNE, 4);
        dialog.findViewById(R.id.okButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(List.of("WO-1001", "WO-1003", "WO-1002"), workorders(list));
        Task wednesday = NemoApplication.dbHelper.getMASObject(UUID.fromString("a9a05632-82c2-57b4-87f4-1a6b54b09380"), Task.class);
        Calendar day = Calendar.getInstance();
        day.setTime(wednesday.userAllocation);
        assertEquals(Calendar.WEDNESDAY, day.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void j12TaskDetails() throws Exception {
        userSettings(server, "{taskdetaildisclosures: {customer: {position: 1, active: true}, document: {position: 2, active: true}}}");
        MainActivity main = startSignedIn();
        TaskDetailsPager details = openFirstTask(main);
        View page = detailsPage(details).getView();
        assertTrue(shows(page, "Yearly boiler maintenance"));
        assertTrue(shows(page, "Dorpsstraat"));
        assertNotNull(page.findViewWithTag("document_disclose"));
        assertNull(page.findViewWithTag("registrations_disclose"));
        assertEquals(translated(R.string.task) + " 1/3", main.getTitle().toString());

        pager(details).setCurrentItem(1);
        waitFor(() -> detailsPage(details).getView() != null && shows(detailsPage(details).getView(), "Air handling unit makes noise"));
        assertEquals(translated(R.string.task) + " 2/3", main.getTitle().toString());

        detailsPage(details).getView().findViewWithTag("customer_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof CustomerFragment);
    }

    @Test
    public void j20IndirectTimesheetTasks() throws Exception {
        userSettings(server, "{indirect_timesheet_typecode: 'INDIRECT', mainmenu: {task: {position: 1, active: true}, timesheet: {position: 2, active: true}}}");
        server.put("MAS", "task", "{_id: 'a0c4f0a2-3c44-4c9e-9d52-2f1f5d3c0001', workorderid: 'TS-1', taskid: '1', companyid: 'NEMO',"
                + " taskclass: 'Timesheet', tasktypecode: {externalcode: 'INDIRECT', description: 'Indirect'},"
                + " details: {description1: 'Team meeting', customer: {details: {name: 'Own company'}}},"
                + " allocations: [{timestamp: '2025-06-02T13:00:00Z', externalmobileuserid: 'mechanic', stoptimestamp: '2025-06-02T14:00:00Z'}],"
                + " registrations: {mechanic: {states: [{_id: '0f0c3d2e-5b1a-4f7e-8a51-9d1c0e0a0001', code: {externalcode: '10', description: 'New', internalcode: 'New'},"
                + " timestamp: '2025-06-01T16:00:00Z'}], comments: [{_id: '0f0c3d2e-5b1a-4f7e-8a51-9d1c0e0a0002', text: 'Minutes', timestamp: '2025-06-02T13:30:00Z'}]}}}");
        MainActivity main = startSignedIn();
        tile(main, "timesheet").performClick();
        waitFor(() -> main.getActiveFragment() instanceof ApproveListFragment && main.getActiveFragment().getView() != null
                && ((StickyListHeadersListView) main.getActiveFragment().getView().findViewById(R.id.listview_task)).getAdapter() != null);
        StickyListHeadersListView list = main.getActiveFragment().getView().findViewById(R.id.listview_task);
        assertEquals(List.of("TS-1"), workorders(list));
        tapRow(list, 0);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && main.getTitle().toString().equals(translated(R.string.task) + " 1/1"));
    }

    @Test
    public void j43PlannedTeamOfATask() throws Exception {
        editTask(server, TASK1, task -> {
            task.add("plannedteam", json("{description: 'Team North', teamleader: 'mechanic', teammembers: [{member: 'mechanic'}, {member: 'anna'}]}"));
            task.getAsJsonArray("allocations").add(json("{timestamp: '2025-06-02T08:00:00Z', externalmobileuserid: 'anna', stoptimestamp: '2025-06-02T10:00:00Z'}"));
        });
        MainActivity main = startSignedIn();
        waitFor(() -> NemoApplication.dbHelper.getResourceByLoginName("anna") != null);
        detailsPage(openFirstTask(main)).getView().findViewWithTag("team_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof TeamPager && main.getTitle().toString().equals(translated(R.string.team) + " Team North"));
        waitFor(() -> shows(main.getActiveFragment().getView(), "Anna Fitter"));
        View page = main.getActiveFragment().getView();
        assertTrue(shows(page, "Max Mechanic"));
        List<TextView> cells = new ArrayList<>();
        collect(page, TextView.class, cells);
        cells.removeIf(cell -> !(cell.getTag() instanceof Allocation) || !"anna".equals(((Allocation) cell.getTag()).externalmobileuserid));
        cells.get(0).performClick();
        assertTrue(shows(page.findViewById(R.id.detailview), "Anna Fitter"));
    }

    @Test
    public void j53NavigationTiles() throws Exception {
        installViewer(app, "com.maps", "geo");
        MainActivity main = startSignedIn();
        pager(main.getActiveFragment()).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        tile(main, "navigation").performClick();
        assertEquals("geo:0,0", shadowOf(main).getNextStartedActivity().getData().toString());
        openRegistrationsMenu(main);
        tile(main, "navigationtask").performClick();
        assertEquals("geo:0,0?q=52.156,5.387", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void j54UrlAndProHeatTiles() throws Exception {
        userSettings(server, "{mainmenu: {task: {position: 1, active: true}, url: {position: 2, active: true, extra: 'https://help.example/nemo'}},"
                + " registrationmenu: {proheat: {position: 1, active: true}}}");
        installViewer(app, "com.browser", "https");
        installViewer(app, "com.store", "market");
        MainActivity main = startSignedIn();
        assertTrue(tile(main, "url").isEnabled());
        tile(main, "url").performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("https://help.example/nemo", link.getData().toString());
        assertEquals("com.browser", link.getPackage());

        openRegistrationsMenu(main);
        tile(main, "proheat").performClick();
        assertEquals("market://details?id=com.madfactory.ProHeat", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void j56FreeContentSections() throws Exception {
        userSettings(server, "{taskdetaildisclosures: {freecontent: {position: 1, active: true}, customer: {position: 2, active: true}}}");
        editTask(server, TASK1, task -> task.getAsJsonObject("details").add("freecontent",
                json("{document: {boiler: {description: 'Boiler data', pressure: '1.5 bar'}}}")));
        MainActivity main = startSignedIn();
        View boiler = detailsPage(openFirstTask(main)).getView().findViewWithTag("boiler");
        assertTrue(shows(boiler, "Boiler data"));
        boiler.performClick();
        waitFor(() -> main.getActiveFragment() instanceof FreeContentFragment && main.getActiveFragment().getView() != null);
        assertTrue(shows(main.getActiveFragment().getView(), "1.5 bar"));
    }

}
