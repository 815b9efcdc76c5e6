/*
 * Robolectric tests that start MainActivity signed in and drive its tiles, the tabbed task list,
 * the task details pager and the screens the details open, checking titles, list orders, stored
 * tasks and the intents that tiles start. Tests that change the user's settings or a server task
 * do so before startSignedIn. After each click they use waitFor, because fragment switches and
 * adapter loads finish later on the main looper. installViewer gives tiles that open other apps a
 * matching activity to resolve to. json builds the pieces that tests add to a task's JSON.
 */
package com.mivalin.nemofive;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import adapters.TaskTabAdapter;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Task;
import views.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menus, the task list, task details and the tiles of small jobs, driven from MainActivity. */
public class MenusAndTasksTest extends AppTestBase {
    /**
     * Gson's parseString reads leniently, so the unquoted keys and single-quoted strings used in
     * these tests parse. getAsJsonObject throws if the text is an array or a primitive.
     */
    static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Registers an app that views intents of this scheme, as an installed app would. */
    static void installViewer(Application app, String pkg, String scheme) {
        // The component is the package plus ".Viewer", so com.maps gives com.maps.Viewer. The
        // class does not have to exist, because only the shadow package manager learns of it.
        ComponentName component = new ComponentName(pkg, pkg + ".Viewer");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The activity must be known before a filter can be attached to it. The IfNotPresent form
        // keeps a repeated call for the same package from adding it twice.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Android adds CATEGORY_DEFAULT to implicit intents passed to startActivity, so a filter
        // without it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the scheme is set, so any URI of that scheme matches, from geo:0,0 to a geo URI
        // with a query.
        filter.addDataScheme(scheme);
        try {
            pm.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception; wrapping it lets the tests
            // call installViewer without a throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void mainMenu() throws Exception {
        MainActivity main = startSignedIn();
        // With no menu settings changed, the first fragment after sign-in is the main menu's tile
        // pager.
        TilePager menu = (TilePager) main.getActiveFragment();
        // The settings' main menu has 11 tiles; 2 x 2 fit the screen.
        assertEquals(3, pager(menu).getAdapter().getCount());
        assertNotNull(tile(main, "task"));
        assertNotNull(tile(main, "free_task"));
        // The activity tile is checked for being enabled, not only for being present.
        assertTrue(tile(main, "activity").isEnabled());
        tile(main, "task").performClick();
        // The click switches fragments later on the looper, so the test polls for the task list
        // pager instead of checking at once.
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager);
    }

    @Test
    public void registrationsMenuOfATask() throws Exception {
        MainActivity main = startSignedIn();
        openRegistrationsMenu(main);
        // The title must start with the translated registrations label and a colon; what follows
        // it is left unchecked.
        assertTrue(main.getTitle().toString().startsWith(translated(R.string.registrations) + ": "));
        assertNotNull(tile(main, "task"));
        assertNotNull(tile(main, "activitytask"));
        // This menu's pager has five pages.
        assertEquals(5, pager(main.getActiveFragment()).getAdapter().getCount());
    }

    @Test
    public void taskList() throws Exception {
        // Three active tabs at positions 0, 1 and 2 give the three pages counted below, with
        // priority as page 1.
        userSettings("{tasklisttabs: {allocation: {position: 0, active: true}, priority: {position: 1, active: true},"
                + " status: {position: 2, active: true}}}");
        MainActivity main = startSignedIn();
        TaskListTabPager tabs = openTaskList(main);
        TaskTabAdapter adapter = (TaskTabAdapter) pager(tabs).getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(translated(R.string.priority), adapter.getPageTitle(1).toString());
        // Both tabs hold the same three work orders, but the priority tab puts WO-1002 first where
        // the allocation tab has WO-1001.
        assertEquals(List.of("WO-1001", "WO-1002", "WO-1003"), workorders(tabList(tabs, 0)));
        StickyListHeadersListView byPriority = tabList(tabs, 1);
        assertEquals(List.of("WO-1002", "WO-1001", "WO-1003"), workorders(byPriority));
        // Row 0 of the priority tab is WO-1002, which is second in the allocation tab, and the
        // title below must end with 2/3.
        tapRow(byPriority, 0);
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager);
        // The pager's adapter may still be null right after the fragment appears, so it is checked
        // in the same wait as the title.
        waitFor(() -> pager(main.getActiveFragment()).getAdapter() != null && main.getTitle().toString().endsWith("2/3"));
    }

    @Test
    public void movesATaskInTheAllocationTab() throws Exception {
        // Turns on user sorting before start, for the row controls to move tasks and change days
        // that this test clicks.
        userSettings("{tasklist_user_sorting_enabled: true}");
        MainActivity main = startSignedIn();
        StickyListHeadersListView list = tabList(openTaskList(main), 0);
        assertEquals(List.of("WO-1001", "WO-1002", "WO-1003"), workorders(list));
        // getView with a null convertView builds a new row bound to position 0, outside the list's
        // own children, so its buttons act on the task in that position.
        View row = list.getAdapter().getView(0, null, list.getWrappedList());
        row.findViewById(R.id.down).performClick();
        // Moving the first row down swaps it with the second: 1001, 1002, 1003 becomes 1002, 1001,
        // 1003.
        assertEquals(List.of("WO-1002", "WO-1001", "WO-1003"), workorders(list));
        // The task with this id is read back from the local database, so the check covers the
        // stored userAllocation and not only the shown order.
        Task moved = NemoApplication.dbHelper.getMASObject(UUID.fromString("c211aeb7-6810-5c34-bcdd-2485657de1ab"), Task.class);
        // Comparing as an Instant makes the check independent of the device's time zone.
        assertEquals(Instant.parse("2025-06-02T10:00:00Z"), moved.userAllocation.toInstant());

        // Another weekday of the same week: WO-1002 (now first) to Wednesday, after WO-1003.
        list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.daychange).performClick();
        // getLatestDialog returns the dialog that the day-change click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, Calendar.JUNE, 4);
        dialog.findViewById(R.id.okButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        // WO-1001 and WO-1003 keep their order and WO-1002 now comes last.
        assertEquals(List.of("WO-1001", "WO-1003", "WO-1002"), workorders(list));
        Task wednesday = NemoApplication.dbHelper.getMASObject(UUID.fromString("a9a05632-82c2-57b4-87f4-1a6b54b09380"), Task.class);
        // Only the weekday is checked, read through Calendar in the default time zone; 4 June 2025
        // falls on a Wednesday.
        Calendar day = Calendar.getInstance();
        day.setTime(wednesday.userAllocation);
        assertEquals(Calendar.WEDNESDAY, day.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void taskDetails() throws Exception {
        // Only customer and document are active, so the document disclosure must be present and
        // the registrations one absent.
        userSettings("{taskdetaildisclosures: {customer: {position: 1, active: true}, document: {position: 2, active: true}}}");
        MainActivity main = startSignedIn();
        TaskDetailsPager details = openFirstTask(main);
        View page = detailsPage(details).getView();
        assertTrue(shows(page, "Yearly boiler maintenance"));
        assertTrue(shows(page, "Dorpsstraat"));
        assertNotNull(page.findViewWithTag("document_disclose"));
        assertNull(page.findViewWithTag("registrations_disclose"));
        // The title gives the shown task's place among the three tasks, 1/3 for the first.
        assertEquals(translated(R.string.task) + " 1/3", main.getTitle().toString());

        // Moving the pager to page 1 shows the second task, and the title follows with 2/3.
        pager(details).setCurrentItem(1);
        // detailsPage is called again on each try, so the wait reads whatever page is shown after
        // the move.
        waitFor(() -> detailsPage(details).getView() != null && shows(detailsPage(details).getView(), "Air handling unit makes noise"));
        assertEquals(translated(R.string.task) + " 2/3", main.getTitle().toString());

        detailsPage(details).getView().findViewWithTag("customer_disclose").performClick();
        waitFor(() -> main.getActiveFragment() instanceof CustomerFragment);
    }

    @Test
    public void indirectTimesheetTasks() throws Exception {
        // The type code INDIRECT in the settings matches the task added below. The main menu shows
        // only the task and timesheet tiles.
        userSettings("{indirect_timesheet_typecode: 'INDIRECT', mainmenu: {task: {position: 1, active: true}, timesheet: {position: 2, active: true}}}");
        // A Timesheet task of type INDIRECT, allocated to the mechanic for one hour, with one New
        // state and one comment.
        server.put("MAS", "task", "{_id: 'a0c4f0a2-3c44-4c9e-9d52-2f1f5d3c0001', workorderid: 'TS-1', taskid: '1', companyid: 'NEMO',"
                + " taskclass: 'Timesheet', tasktypecode: {externalcode: 'INDIRECT', description: 'Indirect'},"
                + " details: {description1: 'Team meeting', customer: {details: {name: 'Own company'}}},"
                + " allocations: [{timestamp: '2025-06-02T13:00:00Z', externalmobileuserid: 'mechanic', stoptimestamp: '2025-06-02T14:00:00Z'}],"
                + " registrations: {mechanic: {states: [{_id: '0f0c3d2e-5b1a-4f7e-8a51-9d1c0e0a0001', code: {externalcode: '10', description: 'New', internalcode: 'New'},"
                + " timestamp: '2025-06-01T16:00:00Z'}], comments: [{_id: '0f0c3d2e-5b1a-4f7e-8a51-9d1c0e0a0002', text: 'Minutes', timestamp: '2025-06-02T13:30:00Z'}]}}}");
        MainActivity main = startSignedIn();
        tile(main, "timesheet").performClick();
        // The fragment and its view exist before the list is filled, so the wait also requires the
        // list's adapter.
        waitFor(() -> main.getActiveFragment() instanceof ApproveListFragment && main.getActiveFragment().getView() != null
                && ((StickyListHeadersListView) main.getActiveFragment().getView().findViewById(R.id.listview_task)).getAdapter() != null);
        StickyListHeadersListView list = main.getActiveFragment().getView().findViewById(R.id.listview_task);
        assertEquals(List.of("TS-1"), workorders(list));
        tapRow(list, 0);
        // The details pager holds only this task, so the title ends with 1/1.
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && main.getTitle().toString().equals(translated(R.string.task) + " 1/1"));
    }

    @Test
    public void plannedTeamOfATask() throws Exception {
        // Gives the first task a planned team with a leader and two members, plus an allocation
        // for the second member, anna.
        editTask(TASK1, task -> {
            task.add("plannedteam", json("{description: 'Team North', teamleader: 'mechanic', teammembers: [{member: 'mechanic'}, {member: 'anna'}]}"));
            task.getAsJsonArray("allocations").add(json("{timestamp: '2025-06-02T08:00:00Z', externalmobileuserid: 'anna', stoptimestamp: '2025-06-02T10:00:00Z'}"));
        });
        MainActivity main = startSignedIn();
        // Waits until a resource for the login anna is in the local database before opening the
        // team.
        waitFor(() -> NemoApplication.dbHelper.getResourceByLoginName("anna") != null);
        detailsPage(openFirstTask(main)).getView().findViewWithTag("team_disclose").performClick();
        // The team screen's title is the translated team label followed by the team's description.
        waitFor(() -> main.getActiveFragment() instanceof TeamPager && main.getTitle().toString().equals(translated(R.string.team) + " Team North"));
        waitFor(() -> shows(main.getActiveFragment().getView(), "Anna Fitter"));
        View page = main.getActiveFragment().getView();
        assertTrue(shows(page, "Max Mechanic"));
        List<TextView> cells = findAll(page, TextView.class);
        // Keeps only the text cells tagged with an Allocation of anna, so the click below lands on
        // her allocation and not another member's.
        cells.removeIf(cell -> !(cell.getTag() instanceof Allocation) || !"anna".equals(((Allocation) cell.getTag()).externalmobileuserid));
        cells.get(0).performClick();
        // Clicking an allocation cell puts that member's name in the detail view.
        assertTrue(shows(page.findViewById(R.id.detailview), "Anna Fitter"));
    }

    @Test
    public void navigationTiles() throws Exception {
        // A geo viewer gives the navigation tiles' intents an activity to resolve to.
        installViewer(app, "com.maps", "geo");
        MainActivity main = startSignedIn();
        // The navigation tile is on page 2 of the main menu. Idling the main looper lets the pager
        // lay out that page before the tile is looked up.
        pager(main.getActiveFragment()).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        tile(main, "navigation").performClick();
        // Without a task, the main menu's tile opens geo:0,0.
        assertEquals("geo:0,0", shadowOf(main).getNextStartedActivity().getData().toString());
        openRegistrationsMenu(main);
        tile(main, "navigationtask").performClick();
        // From a task's registrations menu, the same URI gets a q= query carrying a location.
        assertEquals("geo:0,0?q=52.156,5.387", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void urlAndProHeatTiles() throws Exception {
        // The url tile's extra holds the address it opens. The registration menu has only the
        // proheat tile.
        userSettings("{mainmenu: {task: {position: 1, active: true}, url: {position: 2, active: true, extra: 'https://help.example/nemo'}},"
                + " registrationmenu: {proheat: {position: 1, active: true}}}");
        // The https viewer receives the url tile's link and the market viewer the proheat tile's
        // store link.
        installViewer(app, "com.browser", "https");
        installViewer(app, "com.store", "market");
        MainActivity main = startSignedIn();
        assertTrue(tile(main, "url").isEnabled());
        tile(main, "url").performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("https://help.example/nemo", link.getData().toString());
        // The link intent is bound to the package of the https viewer installed above.
        assertEquals("com.browser", link.getPackage());

        openRegistrationsMenu(main);
        tile(main, "proheat").performClick();
        // The proheat tile opens a store page with a market: details URI.
        assertEquals("market://details?id=com.madfactory.ProHeat", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void freeContentSections() throws Exception {
        // freecontent is the first disclosure, customer the second.
        userSettings("{taskdetaildisclosures: {freecontent: {position: 1, active: true}, customer: {position: 2, active: true}}}");
        // The free content holds a document with one nested object, boiler, and two plain values,
        // a boolean and a number.
        editTask(TASK1, task -> task.getAsJsonObject("details").add("freecontent",
                json("{document: {boiler: {description: 'Boiler data', pressure: '1.5 bar'}, serviced: true, litres: 12.5}}")));
        MainActivity main = startSignedIn();
        View details = detailsPage(openFirstTask(main)).getView();
        assertTrue(shows(details, "12.5") && shows(details, "true"));   // plain values that are no text
        // The nested object is shown as a view tagged with its key and labelled with its
        // description.
        View boiler = details.findViewWithTag("boiler");
        assertTrue(shows(boiler, "Boiler data"));
        // Clicking the nested object opens its fields in a FreeContentFragment, where its pressure
        // value appears.
        boiler.performClick();
        waitFor(() -> main.getActiveFragment() instanceof FreeContentFragment && main.getActiveFragment().getView() != null);
        assertTrue(shows(main.getActiveFragment().getView(), "1.5 bar"));
    }

}
