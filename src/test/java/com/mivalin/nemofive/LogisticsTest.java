/*
 * Robolectric tests that drive the logistics screens of a signed-in MainActivity against the test
 * server and check what comes back to it. Each test edits server records first, so the first sync
 * brings them down, then opens a logistics tile, picks a warehouse and moves through fragments by
 * waiting on the active fragment. The transfer and reception tests end by waiting until the
 * expected transactions, notes or texts reach the server. The transactions test instead checks the
 * rows of the list. logisticsTile and pickWarehouse hold the shared start: wait for synced
 * warehouses and stock, tap the tiles, then tap a warehouse by its external code.
 */
package com.mivalin.nemofive;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.PendingOrder;
import businessobjects.MDS.Warehouse;

import com.mivalin.nemofive.fragments.ArticleTabPager;
import com.mivalin.nemofive.fragments.LogisticsEditFragment;
import com.mivalin.nemofive.fragments.PendingOrderFragment;
import com.mivalin.nemofive.fragments.PendingOrderItemFragment;
import com.mivalin.nemofive.fragments.TransactionsFragment;
import com.mivalin.nemofive.fragments.WarehouseFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import views.EditNumber;
import views.MultiSpinner;
import views.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logistics: dispatch, transfer and correction, receiving pending orders, a warehouse's transactions. */
public class LogisticsTest extends AppTestBase {

    @Test
    public void transfersStockAndSendsTheTransactions() throws Exception {
        // The van has drawers, and its boiler filters lie in the second one.
        JsonObject van = JsonParser.parseString(server.get("MDS", "warehouse", "801d2632-8429-5000-ba58-c62539bab2c1")).getAsJsonObject();
        // Locations go on the van, and the filters' stock goes in D-02, before startSignedIn, so
        // both arrive with the first sync; the edit form later has to preselect Drawer 2 from
        // them.
        van.add("warehouselocations", JsonParser.parseString("[{externalcode:'D-01',name:'Drawer 1'},{externalcode:'D-02',name:'Drawer 2'}]"));
        server.put("MDS", "warehouse", van.toString());
        JsonObject filters = JsonParser.parseString(server.get("DAS", "inventory", "ce3a1b24-0dc0-5bbd-a918-853032ff5cfd")).getAsJsonObject();
        // The location sits on the inventory record's nested warehouse object, not on the
        // top-level record.
        filters.getAsJsonObject("warehouse").add("warehouselocation", JsonParser.parseString("{externalcode:'D-02',name:'Drawer 2'}"));
        server.put("DAS", "inventory", filters.toString());
        MainActivity main = startSignedIn();
        logisticsTile(main, "transfer");
        pickWarehouse(main, "VAN-01");
        waitFor(() -> main.getActiveFragment() instanceof TransactionsFragment);
        main.getActiveFragment().requireView().findViewById(R.id.add_transaction).performClick();
        // The list must have rows before the scan below reads cursor rows from it.
        waitFor(() -> main.getActiveFragment() instanceof ArticleTabPager && main.findViewById(R.id.list_article) != null
                && ((ListView) main.findViewById(R.id.list_article)).getCount() > 0);
        ListView articles = main.findViewById(R.id.list_article);
        int row = 0;
        while (!"A-1001".equals(((Cursor) articles.getItemAtPosition(row)).getString(((Cursor) articles.getItemAtPosition(row)).getColumnIndex("externalcode")))) row++;
        articles.performItemClick(articles.getAdapter().getView(row, null, articles), row, row);

        waitFor(() -> main.getActiveFragment() instanceof LogisticsEditFragment);
        View form = main.getActiveFragment().requireView();
        // Waits until the source location spinner shows Drawer 2, the name of the D-02 location
        // set on the filter stock above.
        waitFor(() -> "Drawer 2".equals(String.valueOf(((MultiSpinner) form.findViewById(R.id.spinner_warehouse_location)).getSelectedItem())));
        ((EditNumber) form.findViewById(R.id.articleAmount)).setValue(new BigDecimal(2));
        // These picks are by displayed name; the server query below expects them to resolve to
        // WH-MAIN and A-01.
        pick(form.findViewById(R.id.spinner_other_warehouse), "Main warehouse");
        pick(form.findViewById(R.id.spinner_other_warehouse_location), "Rack A shelf 1");
        form.findViewById(R.id.saveButton).performClick();
        // Saving returns to the article picker, and going back then shows the transaction list.
        waitFor(() -> main.getActiveFragment() instanceof ArticleTabPager);
        main.onBackPressed();

        waitFor(() -> main.getActiveFragment() instanceof TransactionsFragment && main.getActiveFragment().getView() != null);
        StickyListHeadersListView transactions = main.getActiveFragment().requireView().findViewById(R.id.listview_transaction);
        // Exactly one unsent transaction is listed before sending.
        assertEquals(1, transactions.getAdapter().getCount());
        main.getActiveFragment().requireView().findViewById(R.id.sendButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // After the confirmed send, the logistics menu is shown again.
        waitFor(() -> "LogisticsMenu".equals(main.getActiveFragment().getTag()));
        // Waits until the server holds exactly one Transfer that matches every field set above:
        // from VAN-01 D-02 to WH-MAIN A-01, two of A-1001.
        syncUntil(() -> server.query("MAS", "transaction", "{type:'Transfer','warehouseout.externalcode':'VAN-01','warehouseout.warehouselocation.externalcode':'D-02','warehousein.externalcode':'WH-MAIN',"
                + "'warehousein.warehouselocation.externalcode':'A-01','article.externalcode':'A-1001',amount:2}").size() == 1);
    }

    @Test
    public void receivesGoodsForAPendingOrder() throws Exception {
        // A second line of the order, 10 boiler filters, which all arrive.
        JsonObject filters = JsonParser.parseString(server.get("DAS", "inventory", "6e62b951-9859-5677-a082-a4d393956d0f")).getAsJsonObject();
        // One order line, 10 ordered and none delivered yet; the note asserted below shows that
        // PO-5001 also has a line for A-1004 with 5 ordered.
        filters.add("pendingorders", JsonParser.parseString("[{amount:10,orderid:'PO-5001',timestamp:'2025-05-28T09:00:00Z',deliveredamount:0,"
                + "supplier:{name:'Heatparts BV',externalcode:'SUP-01'}}]"));
        server.put("DAS", "inventory", filters.toString());
        MainActivity main = startSignedIn();
        logisticsTile(main, "reception");
        pickWarehouse(main, "WH-MAIN");
        waitFor(() -> main.getActiveFragment() instanceof PendingOrderFragment && main.getActiveFragment().getView() != null);
        ListView orders = main.getActiveFragment().requireView().findViewById(R.id.list_pendingorder);
        // The first pending order in the list is PO-5001.
        assertEquals("PO-5001", ((PendingOrder) orders.getItemAtPosition(0)).orderid);
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);

        waitFor(() -> main.getActiveFragment() instanceof PendingOrderItemFragment && main.getActiveFragment().getView() != null);
        View items = main.getActiveFragment().requireView().findViewById(R.id.pendingorderitems);
        assertTrue(shows(items, "Expansion vessel 8 l") && shows(items, "Boiler filter"));
        // Only even children are stepped through, skipping the dividers between rows; each row's
        // first EditNumber gets the received amount, 10 for the filters and 3 for the vessels.
        for (int i = 0; i < ((ViewGroup) items).getChildCount(); i += 2) {
            // The rows, with a divider between two: 3 of the 5 vessels arrived, all 10 filters.
            View row = ((ViewGroup) items).getChildAt(i);
            type(findAll(row, EditNumber.class).get(0), shows(row, "Boiler filter") ? "10" : "3");
        }
        // Accept-all books the typed amounts and returns to the order list.
        main.getActiveFragment().requireView().findViewById(R.id.discloseimage_acceptall).performClick();
        waitFor(() -> main.getActiveFragment() instanceof PendingOrderFragment);

        // The wait needs a Reception at WH-MAIN B-01 for 3 of A-1004, one for 10 of A-1001, a note
        // on the short line only (5 ordered, 3 delivered) and one sent text.
        syncUntil(() -> server.query("MAS", "transaction", "{type:'Reception',orderid:'PO-5001','warehousein.externalcode':'WH-MAIN',"
                + "'warehousein.warehouselocation.externalcode':'B-01','article.externalcode':'A-1004',amount:3}").size() == 1
                && server.query("MAS", "transaction", "{type:'Reception',orderid:'PO-5001','article.externalcode':'A-1001',amount:10}").size() == 1
                && server.query("DAS", "note", "{object:'PO-5001|A-1004'}").size() == 1
                && server.query("MAS", "sendtext", "{}").size() == 1);
        // The filters arrived in full, 10 of 10, so their line gets no note.
        assertTrue(server.query("DAS", "note", "{object:'PO-5001|A-1001'}").isEmpty());
        assertEquals("Order PO-5001, article A-1004, ordered 5, delivered 3", JsonParser.parseString(server.query("DAS", "note", "{object:'PO-5001|A-1004'}").get(0)).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void showsTheTransactionsOfAWarehouse() throws Exception {
        // The timestamp is the start of the current UTC day plus one minute, so it falls on
        // today's UTC date.
        server.put("DAS", "transaction", "{timestamp:'" + Instant.now().truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.MINUTES) + "',type:'Dispatch',"
                + "warehouseout:{externalcode:'VAN-01',name:'Van Max Mechanic',type:'vehicle'},article:{externalcode:'A-1003',description:'Sealing ring 15 mm'},"
                + "amount:7,externalmobileuserid:'mechanic'}");
        MainActivity main = startSignedIn();
        logisticsTile(main, "transactions");
        pickWarehouse(main, "VAN-01");
        // The adapter is set after the view exists, so the wait covers both before the count is
        // read.
        waitFor(() -> main.getActiveFragment() instanceof TransactionsFragment && main.getActiveFragment().getView() != null
                && ((StickyListHeadersListView) main.getActiveFragment().requireView().findViewById(R.id.listview_transaction)).getAdapter() != null);
        StickyListHeadersListView transactions = main.getActiveFragment().requireView().findViewById(R.id.listview_transaction);
        assertEquals(1, transactions.getAdapter().getCount());
        // The row view is built with the wrapped ListView as its parent, and its text must name
        // the dispatched article.
        assertTrue(shows(transactions.getAdapter().getView(0, null, transactions.getWrappedList()), "Sealing ring 15 mm"));
    }

    // ---- helpers

    /** Main menu -> logistics -> the tile of the logistics menu, once the sync brought warehouses and stock. */
    private static void logisticsTile(MainActivity main, String name) throws InterruptedException {
        // Two warehouses and five stock records in the local database show that the sync has
        // finished; the tiles open lists built from that data.
        waitFor(() -> NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null).size() == 2
                && NemoApplication.dbHelper.getAllObjects(Inventory.class, null, null).size() == 5);
        tile(main, "logistics").performClick();
        // The menu fragment is found by its tag, and its view must exist before the next tile can
        // be tapped.
        waitFor(() -> main.getActiveFragment() != null && "LogisticsMenu".equals(main.getActiveFragment().getTag()) && main.getActiveFragment().getView() != null);
        tile(main, name).performClick();
    }

    /** Taps the warehouse with this code in the warehouse list. */
    private static void pickWarehouse(MainActivity main, String code) throws InterruptedException {
        waitFor(() -> main.getActiveFragment() instanceof WarehouseFragment && main.getActiveFragment().getView() != null);
        ListView warehouses = main.getActiveFragment().requireView().findViewById(R.id.list_warehouse);
        int row = 0;
        while (!code.equals(((Warehouse) warehouses.getItemAtPosition(row)).getExternalcode())) row++;
        warehouses.performItemClick(warehouses.getAdapter().getView(row, null, warehouses), row, row);
        // Runs the work the click posted on the main looper, so the next fragment starts before
        // the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
