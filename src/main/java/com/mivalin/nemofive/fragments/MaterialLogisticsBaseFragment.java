/*
 * Fills a warehouse-location spinner and picks its starting selection. The selection is an
 * explicit location code when one matches, otherwise a default taken from inventory rows. Rows are
 * looked up first in mInventory, and only when none fits is a DasRequest for that warehouse and
 * article started. Its callback appends the results to mInventory and repeats the selection once
 * the data is complete. The latest request task and callback are kept in fields so onDestroy can
 * drop the callback and cancel the task.
 */
package com.mivalin.nemofive.fragments;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import businessobjects.DAS.Inventory;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MDS.Warehouse;
import businessobjects.MDS.WarehouseLocation;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import views.MultiSpinner;

class MaterialLogisticsBaseFragment extends BaseEditFragment {
    /**
     * Task of the most recent inventory request; each new request overwrites it, so only that one
     * can be cancelled.
     */
    private AsyncTask mRequestAsyncTask;
    private GetCallback mCallback;

    /**
     * Inventory rows from every request so far, shared by all spinners this fragment fills;
     * nothing here clears it, so repeated requests can add the same rows again.
     */
    public final List<Inventory> mInventory = new ArrayList<>();

    public void warehouseLocations(final MultiSpinner spinner, final View spinnerParent, Warehouse warehouse, String articleExternalCode, String warehouseLocation) {
        if (null == getActivity())
            return;

        // With no warehouse or no location list, the spinner gets an empty adapter and its parent
        // is hidden.
        if (warehouse != null && warehouse.warehouselocations != null) {
            // Sorts the warehouse's own list in place; the adapter is built over that same list,
            // so its positions follow the sorted order.
            Collections.sort(warehouse.warehouselocations);
            final ArrayAdapter<WarehouseLocation> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, warehouse.warehouselocations);
            spinner.setAdapter(adapter);
            spinnerParent.setVisibility(View.VISIBLE);
            if (warehouseLocation != null) {
                for (WarehouseLocation location : warehouse.warehouselocations) {
                    if (location.externalcode != null && location.externalcode.equalsIgnoreCase(warehouseLocation)) {
                        // getPosition finds the very object from the list the adapter wraps;
                        // returning here skips the inventory default.
                        spinner.setSelection(adapter.getPosition(location));
                        return;
                    }
                }
            }
            // Only without a matching warehouseLocation is the inventory default looked up, so a
            // later inventory answer cannot replace the explicit selection.
            getDefaultLocation(spinner, warehouse.getExternalcode(), articleExternalCode);
        } else {
            spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item));
            spinnerParent.setVisibility(View.GONE);
        }
    }

    public void warehouseLocations(final MultiSpinner spinner, final View spinnerParent, Warehouse warehouse, String articleExternalCode) {
        warehouseLocations(spinner, spinnerParent, warehouse, articleExternalCode, null);
    }

    /**
     * First tries the inventory already held. Only when that selects nothing and an article code
     * is given does it query inventory for this warehouse and article. It then selects again once
     * the data is complete. Each request gets its own callback, for this spinner and these codes.
     */
    private void getDefaultLocation(final MultiSpinner spinner, String warehouseExternalCode, String articleExternalCode) {
        // A request is made only when the cached rows select nothing and an article code exists;
        // with a null article code the cache can never match and nothing is requested.
        if (!selectWarehouseLocation(spinner, warehouseExternalCode, articleExternalCode) && articleExternalCode != null) {
            ArrayList<String> supportedFields = new ArrayList<>();
            JSONObject request = new JSONObject();
            JSONObject inventoryObj = new JSONObject();
            JSONObject query = new JSONObject();
            JSONObject fields = new JSONObject();
            // Builds {"inventory":{"query":{warehouse and article codes},"fields":{four names
            // flagged 1}}}; a failure is only printed, and the request is still sent with whatever
            // was put so far.
            try {
                query.put("warehouse.externalcode", warehouseExternalCode);
                query.put("article.externalcode", articleExternalCode);
                inventoryObj.put("query", query);

                fields.put("article.externalcode", 1);
                fields.put("warehouse.externalcode", 1);
                fields.put("warehouse.warehouselocation", 1);
                fields.put("inventory", 1);

                inventoryObj.put("fields", fields);

                request.put("inventory", inventoryObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String params = request instanceof JSONObject ? JSONObjectInstrumentation.toString(request) : request.toString();
            mCallback = new GetCallback() {
                @Override
                public <MasObject extends MAS.IMASObject> void onDataReceived(List<MasObject> data) {
                    for (MasObject object : data) {
                        mInventory.add((Inventory)object);
                    }
                }

                @Override
                public void onDataComplete(String lastModified) {
                    // Skips selecting once the fragment has no activity.
                    if (null == getActivity())
                        return;
                    selectWarehouseLocation(spinner, warehouseExternalCode, articleExternalCode);
                }

                @Override
                public void onError(MASErrorType errorType) {}
            };
            // The returned task is stored for cancellation in onDestroy.
            mRequestAsyncTask = DasRequest.get(Inventory.class, null, supportedFields, mCallback, params);
        }
    }

    /**
     * Collects, in insertion order, the location of each cached row whose warehouse and article
     * codes equal the given ones, ignoring case; a null warehouse code matches nothing because
     * equalsIgnoreCase(null) is false.
     */
    private List<WarehouseLocation> getWarehouseLocations(String warehouseExternalCode, String articleExternalCode) {
        List<WarehouseLocation> warehouseLocations = new ArrayList<>();
        if (articleExternalCode != null) {
            for (Inventory inventory : mInventory) {
                if (inventory.warehouse.getExternalcode().equalsIgnoreCase(warehouseExternalCode) &&
                    inventory.article.externalcode.equalsIgnoreCase(articleExternalCode))
                    warehouseLocations.add(inventory.warehouse.warehouselocation);
            }
        }
        return warehouseLocations;
    }

    /**
     * Uses only the first matching row and compares it to the spinner items by name, not by
     * external code. Example: a row with location name "a1" and adapter items "A1", "B2" selects
     * position 0 and returns true. Returns false when there is no row, no name or no match.
     */
    private boolean selectWarehouseLocation(MultiSpinner spinner, String warehouseExternalCode, String articleExternalCode) {
        List<WarehouseLocation> warehouseLocations = getWarehouseLocations(warehouseExternalCode, articleExternalCode);
        final WarehouseLocation location = warehouseLocations.isEmpty() ? null : warehouseLocations.get(0);
        if (null != location && null != location.name)
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                WarehouseLocation adapterLocation = ((WarehouseLocation)spinner.getAdapter().getItem(i));
                if (null != adapterLocation && null != adapterLocation.name)
                    if (adapterLocation.name.equalsIgnoreCase(location.name)) {
                        spinner.setSelection(i);
                        return true;
                    }
            }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cleared before the task is cancelled.
        mCallback = null;
        // Only the task of the most recent request is cancelled.
        if (null != mRequestAsyncTask)
            mRequestAsyncTask.cancel(true);
        super.onDestroy();
    }
}
