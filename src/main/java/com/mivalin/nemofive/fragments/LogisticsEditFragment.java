/*
 * Edits a single stock movement: a TransactionRegistration whose type is "Dispatch", "Reception",
 * "Correction" or "Transfer". It either loads an existing record by ID or builds a new one from
 * the article, warehouse, amount and optional pending order item passed as arguments. onCreateView
 * resolves those arguments, prepares the warehouse and reason adapters and sums the article's
 * inventory. It then calls createView to inflate the layout and fillForm to populate it, and
 * onConfigurationChanged repeats that pair around a save and restore of the user's entries. The
 * save button runs saveTransaction, which validates the form, books the warehouse side or sides by
 * type and stores the record; the delete button soft-deletes it after a confirmation.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.LogisticsArticle;
import businessobjects.DAS.LogisticsReason;
import businessobjects.DAS.LogisticsWarehouse;
import businessobjects.DAS.NotDelivered;
import businessobjects.DAS.Note;
import businessobjects.DAS.PendingOrder;
import businessobjects.DAS.PendingOrderItem;
import businessobjects.MAS.MAS;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticlePackaging;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.ReasoncodeLogistics;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.MDS.WarehouseLocation;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.EditNumber;
import views.MultiSpinner;

/**
 * The adapters, mTransaction and mSelectedWareHouse are prepared in onCreateView and read by
 * fillForm, setFields and saveTransaction. createView must always run before fillForm, because
 * fillForm looks up views in the layout that createView inflates.
 */
public class LogisticsEditFragment extends MaterialLogisticsBaseFragment {
    /**
     * Amount input; fillForm limits it to the range 0 to 1000 each time the form is filled.
     */
    private EditNumber mArticleAmount;
    /**
     * Second warehouse spinner, populated only for transfers. With the transferfrom setting it is
     * the source warehouse; without it, the destination.
     */
    private MultiSpinner mFieldOtherWarehouse;
    private MultiSpinner mFieldWarehouse;
    private MultiSpinner mFieldOtherWarehouseLocation;
    private MultiSpinner mFieldWarehouseLocation;
    private MultiSpinner mReasonSpinner;
    private ArrayAdapter<ReasoncodeLogistics> mReasonAdapter;
    private Switch mDeliveryComplete;

    private View mLogisticsEditView;
    private FrameLayout mFrameLayout;
    /**
     * Record being edited. It stays null when the arguments give neither an existing ID nor both a
     * type and an article, and then no form is built.
     */
    private TransactionRegistration mTransaction;
    /**
     * Non-null only when an existing record is opened. It decides whether the delete button is
     * shown and whether the activity's last transaction is used as a default.
     */
    private UUID mTransactionID;
    /**
     * Previously saved transaction, taken from the activity. For new records it supplies default
     * warehouse and reason selections.
     */
    private TransactionRegistration mLastTransaction;
    /**
     * Sum of the article's inventory rows in the selected warehouse. It stays null when there is
     * no warehouse, no article or no row, and then no inventory line is shown.
     */
    private BigDecimal mInventory;
    /**
     * Created only when no warehouse was passed in. When it is null, the preset warehouse is shown
     * as a read-only label instead of a spinner.
     */
    private ArrayAdapter<Warehouse> mWarehouseSpinnerAdapter;
    /**
     * Exists only for "Transfer". Its presence makes the other-warehouse row visible and makes
     * that row mandatory on save.
     */
    private ArrayAdapter<Warehouse> mOtherWarehouseSpinnerAdapter;
    /**
     * Set when a reception is opened from an order line. It drives the delivery-complete switch,
     * the location handling and the not-delivered bookkeeping.
     */
    private PendingOrderItem mPendingOrderItem;
    /**
     * Warehouse passed in, or the current selection of the main spinner. saveTransaction refuses
     * to save while it is null.
     */
    private Warehouse mSelectedWareHouse;
    /**
     * Sorted list of all warehouses. It is loaded only for transfers or when no warehouse was
     * preset, and is the source whenever the other-warehouse list is rebuilt.
     */
    private List<Warehouse> mListAllWarehouses;
    /**
     * Argument keys, written by newInstance and read back in onCreateView.
     */
    private static final String ARTICLEID = "ARTICLEID";
    private static final String TRANSACTIONID = "TRANSACTIONID";
    private static final String WAREHOUSEID = "WAREHOUSEID";
    private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";
    private static final String ARTICLEAMOUNT = "ARTICLEAMOUNT";
    private static final String PENDINGORDERITEM = "PENDINGORDERITEM";

    /**
     * For receptions from a pending order, turns the delivery-complete switch on once the entered
     * amount reaches the ordered amount. With 10 ordered, entering 8 turns it off, while 10 or 12
     * turn it on.
     */
    private final EditNumber.OnNumberUpdatedListener onNumberUpdated = new EditNumber.OnNumberUpdatedListener() {
        @Override
        public void OnNumberUpdated(EditNumber view, BigDecimal value) {
            if (mTransaction != null && mTransaction.type.equals("Reception") && mPendingOrderItem != null) {
                mDeliveryComplete.setChecked(mPendingOrderItem.amount.compareTo(value) <= 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction for the monitoring agent.
        NewRelic.setInteractionName("LogisticsEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Locals filled from the arguments. Any argument that is absent stays null.
        UUID articleID = null;
        UUID warehouseID = null;
        String transactionType = null;
        BigDecimal articleAmount = null;
        LogisticsArticle article = null;


        if (getArguments() != null) {
            articleID = (UUID) getArguments().getSerializable(ARTICLEID);
            warehouseID = (UUID) getArguments().getSerializable(WAREHOUSEID);
            transactionType = getArguments().getString(TRANSACTIONTYPE);
            articleAmount = (BigDecimal) getArguments().getSerializable(ARTICLEAMOUNT);
            // For an existing record the transaction is loaded here, and the condition further
            // down then keeps a new one from being created.
            mTransactionID = (UUID) getArguments().getSerializable(TRANSACTIONID);
            if (mTransactionID != null) {
                mTransaction = NemoApplication.dbHelper.getMASObject(mTransactionID, TransactionRegistration.class);
            }

            // Prefers the current article master data, looked up by the order item's external
            // code. It falls back to the article copy carried inside the order item when no such
            // article exists.
            if (getArguments().getSerializable(PENDINGORDERITEM) != null) {
                mPendingOrderItem = (PendingOrderItem) getArguments().getSerializable(PENDINGORDERITEM);
                if (mPendingOrderItem != null) {
                    Article newArticle = NemoApplication.dbHelper.getArticle(mPendingOrderItem.article.externalcode);
                    if (newArticle != null) {
                        article = new LogisticsArticle(newArticle);
                    } else {
                        if (mPendingOrderItem != null) {
                            article = mPendingOrderItem.article;
                        }
                    }
                }

            }
        }

        // The returned container stays the same across rebuilds, so onConfigurationChanged can
        // swap the form inside it without replacing the fragment's root view.
        mFrameLayout = new FrameLayout(inflater.getContext());

        // The article ID is used only when the pending order item did not already supply an
        // article.
        if (articleID != null) {
            Article newArticle = NemoApplication.dbHelper.getArticle(articleID);
            if (newArticle != null && article == null) article = new LogisticsArticle(newArticle);
        }


        if (warehouseID != null)
            mSelectedWareHouse = NemoApplication.dbHelper.getWarehouse(warehouseID);

        // A new transaction needs a type and an article, and there must be no existing ID. The
        // amount defaults to 1 when none is given. The order ID and supplier are copied so the
        // form shows them and a reception can match the pending order.
        if (transactionType != null && article != null && mTransactionID == null) {
            mTransaction = new TransactionRegistration();
            mTransaction.setId(UUID.randomUUID());

            mTransaction.type = transactionType;
            mTransaction.article = article;
            mTransaction.amount = articleAmount == null ? new BigDecimal(1) : articleAmount;
            if (mPendingOrderItem != null) {
                mTransaction.orderid = mPendingOrderItem.orderid;
                mTransaction.supplier = mPendingOrderItem.supplier;
            }
        }
        // Without a transaction, the frame stays empty and no title is set.
        if (mTransaction != null) {
            createView(inflater);

            //change spinnerWarehouse
            if (mTransaction.type.equals("Transfer") || mSelectedWareHouse == null) {
                mListAllWarehouses = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);
                Collections.sort(mListAllWarehouses);

                if (mSelectedWareHouse == null) {
                    mWarehouseSpinnerAdapter = new ArrayAdapter<Warehouse>(inflater.getContext(), R.layout.spinner_item, mListAllWarehouses);
                }
                // Choices for the other warehouse depend on the preset. If the preset is not the
                // own warehouse and transferOwnWarehouse is on, the only choice is the own
                // warehouse; the list is empty if it is not found by code. Otherwise the choices
                // are all warehouses except the preset. With no preset the list starts with all
                // warehouses and is refiltered on each main selection.
                if (mTransaction.type.equals("Transfer")) {
                    if (mSelectedWareHouse != null) {
                        OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
                        if (ownWarehouse != null && !mSelectedWareHouse.getExternalcode().equals(ownWarehouse.getExternalwarehouseid()) && NemoApplication.getSettings().transferOwnWarehouse()) {
                            List<Warehouse> warehouses = new ArrayList<>();
                            Warehouse ownWarehouseEntry = NemoApplication.dbHelper.getWarehouseByExternalCode(ownWarehouse.getExternalwarehouseid());
                            if (ownWarehouseEntry != null)
                                warehouses.add(ownWarehouseEntry);
                            mOtherWarehouseSpinnerAdapter = new ArrayAdapter<Warehouse>(inflater.getContext(), R.layout.spinner_item, warehouses);
                        } else {
                            mOtherWarehouseSpinnerAdapter = new ArrayAdapter<Warehouse>(inflater.getContext(), R.layout.spinner_item, filterOtherWarehouseList(mSelectedWareHouse, mListAllWarehouses));
                        }
                    } else
                        mOtherWarehouseSpinnerAdapter = new ArrayAdapter<Warehouse>(inflater.getContext(), R.layout.spinner_item, mListAllWarehouses);
                }

            }
            // Reason codes are loaded only for corrections. setFields shows the reason row just
            // when this adapter exists.
            if (mTransaction.type.equals("Correction")) {
                List list = MAS.getCodes(ReasoncodeLogistics.class, null, null);
                Collections.sort(list);
                mReasonAdapter = new ArrayAdapter<ReasoncodeLogistics>(inflater.getContext(), R.layout.spinner_item, list);
            }

            // The last transaction is used only for new records, as default selections in
            // fillForm.
            if (mTransactionID == null) {
                if (getActivity() != null)
                    mLastTransaction = ((MainActivity) getActivity()).getLastTransaction();
            }

            // The first row starts the sum and later rows are added to it. For example, rows of 5
            // and 3.5 give 8.5. Article and warehouse codes are both compared case-insensitively.
            if(mSelectedWareHouse != null && article != null) {
                // total inventory of the article over all locations of the warehouse
                List<Inventory> inventories = NemoApplication.dbHelper.getAllObjects(Inventory.class,
                        "lower(article) = ? AND lower(warehouse) = ?",
                        new String[] {article.externalcode.toLowerCase(),
                                mSelectedWareHouse.getExternalcode().toLowerCase()});
                for (Inventory inventory : inventories) {

                    if (mInventory == null)
                        mInventory = inventory.inventory;
                    else
                        mInventory = mInventory.add(inventory.inventory);
                }
            }

            // Needs the views assigned by createView just above.
            fillForm();


            // The title is the translated transaction type followed by the article description.
            mTitle = Translation.Translate(mTransaction.type);
            mTitle += " " + (mTransaction != null ? mTransaction.article.description : "");
        }

        return mFrameLayout;
    }

    /**
     * Returns a new list of every warehouse whose ID differs from the given one, and leaves the
     * input list unchanged.
     */
    private List<Warehouse> filterOtherWarehouseList(Warehouse warehouse, List<Warehouse> listAllWarehouses) {
        List<Warehouse> warehouses = new ArrayList<>();
        for (Warehouse candidate : listAllWarehouses) {
            if (!candidate.getId().equals(warehouse.getId()))
                warehouses.add(candidate);
        }
        return warehouses;
    }

    /**
     * Recreates the form for the new configuration. fillForm resets the amount, selections and
     * switch to their defaults, so the user's entries are captured first and re-applied after the
     * rebuild.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle state = new Bundle();
        LayoutInflater inflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        saveState(state);
        mFrameLayout.removeAllViews();

        createView(inflater);
        fillForm();

        restoreState(state);
    }

    /**
     * Stores only what the current views hold. A spinner position is recorded only when the
     * spinner has a selection.
     */
    private void saveState(Bundle state) {
        if (mArticleAmount != null) {
            state.putSerializable("amount", mArticleAmount.getValue());
        }
        if (mFieldOtherWarehouse != null && mFieldOtherWarehouse.getSelectedItemPosition() != null) {
            state.putInt("otherwarehouse", mFieldOtherWarehouse.getSelectedItemPosition());
        }
        if (mFieldWarehouse != null && mFieldWarehouse.getSelectedItemPosition() != null) {
            state.putInt("warehouse", mFieldWarehouse.getSelectedItemPosition());
        }
        if (mReasonSpinner != null && mReasonSpinner.getSelectedItemPosition() != null) {
            state.putInt("reasoncode", mReasonSpinner.getSelectedItemPosition());
        }
        if (mDeliveryComplete != null) {
            state.putBoolean("deliverycomplete", mDeliveryComplete.isChecked());
        }
    }

    /**
     * A missing position reads as -1, which leaves fillForm's default selection in place. A
     * missing switch state reads as false.
     */
    private void restoreState(Bundle state) {
        mArticleAmount.setValue((BigDecimal)state.getSerializable("amount"));
        if (state.getInt("otherwarehouse", -1) > -1) {
            mFieldOtherWarehouse.setSelection(state.getInt("otherwarehouse"));
        }

        if (state.getInt("warehouse", -1) > -1) {
            mFieldWarehouse.setSelection(state.getInt("warehouse"));
        }

        if (state.getInt("reasoncode", -1) > -1) {
            mReasonSpinner.setSelection(state.getInt("reasoncode"));
        }

        mDeliveryComplete.setChecked(state.getBoolean("deliverycomplete"));
    }

    /**
     * The layout is inflated without attaching it and then added to the frame. Every view field is
     * reassigned, so after a rebuild they all refer to the new layout.
     */
    private void createView(LayoutInflater inflater) {
        mLogisticsEditView = inflater.inflate(R.layout.logisticsedit, mFrameLayout, false);

        mArticleAmount = mLogisticsEditView.findViewById(R.id.articleAmount);
        mFieldOtherWarehouse = mLogisticsEditView.findViewById(R.id.spinner_other_warehouse);
        mFieldWarehouse = mLogisticsEditView.findViewById(R.id.spinner_warehouse);
        mFieldOtherWarehouseLocation = mLogisticsEditView.findViewById(R.id.spinner_other_warehouse_location);
        mFieldWarehouseLocation = mLogisticsEditView.findViewById(R.id.spinner_warehouse_location);
        mReasonSpinner = mLogisticsEditView.findViewById(R.id.spinner_reasoncode);
        mDeliveryComplete = mLogisticsEditView.findViewById(R.id.switchButton_faileddelivery);

        mFrameLayout.addView(mLogisticsEditView);

        mLogisticsEditView.findViewById(R.id.saveButton).setOnClickListener(onClick);
        // Deleting is offered only for an existing record.
        if(mTransactionID != null) mLogisticsEditView.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        else mLogisticsEditView.findViewById(R.id.deleteButton).setVisibility(View.GONE);
    }

    /**
     * Hides every optional row, then shows only those whose adapter exists. The location rows stay
     * hidden here and are left to warehouseLocations.
     */
    private void setFields() {
        mLogisticsEditView.findViewById(R.id.reasoncode).setVisibility(View.GONE);
        mLogisticsEditView.findViewById(R.id.other_warehouse).setVisibility(View.GONE);
        mLogisticsEditView.findViewById(R.id.other_warehouse_location).setVisibility(View.GONE);
        mLogisticsEditView.findViewById(R.id.warehouse).setVisibility(View.GONE);
        mLogisticsEditView.findViewById(R.id.warehouse_location).setVisibility(View.GONE);

        if (mReasonAdapter != null)
            mLogisticsEditView.findViewById(R.id.reasoncode).setVisibility(View.VISIBLE);
        if (mOtherWarehouseSpinnerAdapter != null) {
            // With transferfrom, the labels swap: the other spinner becomes the source
            // ("warehouse") and the main one the destination ("warehouseto"). This matches how the
            // Transfer branch of saveTransaction assigns the two sides.
            if (NemoApplication.getSettings().transferfrom() && getContext() != null) {
                ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse)).setText(Translation.Translate(getContext(), R.string.warehouse));
                ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse)).setText(Translation.Translate(getContext(), R.string.warehouseto));
                ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse_location)).setText(Translation.Translate(getContext(), R.string.warehouselocation));
                ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse_location)).setText(Translation.Translate(getContext(), R.string.warehousetolocation));
            }
            mLogisticsEditView.findViewById(R.id.other_warehouse).setVisibility(View.VISIBLE);
        }
        if (mWarehouseSpinnerAdapter != null)
            mLogisticsEditView.findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
        // The delivery-complete switch row is shown only for receptions.
        if(mTransaction.type.equals("Reception"))
            mLogisticsEditView.findViewById(R.id.deliverycomplete).setVisibility(View.VISIBLE);
    }

    /**
     * The screen is closed only when saving succeeds. The soft keyboard is hidden after either
     * button.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (view.getId() == R.id.saveButton) {
                    if (saveTransaction())
                        ((MainActivity)getActivity()).popBackStack();
                }
                if (view.getId() == R.id.deleteButton) {
                    deleteTransaction();
                }
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    };

    /**
     * Soft delete: the record is flagged and written back rather than removed. The screen closes
     * only after OK is pressed in the dialog.
     */
    private void deleteTransaction() {
        if (getContext() != null) {
            Dialogs.Confirm(getContext(),
                    Translation.Translate(getContext(), R.string.warning),
                    Translation.Translate(getContext(), R.string.delete_warning),
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.okButton) {
                                mTransaction.setDeleted(true);
                                NemoApplication.dbHelper.replaceObject(mTransaction);
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).popBackStack();
                            }
                        }
                    });
        }
    }

    /**
     * Errors from a previous attempt are cleared first. Checks run in order (amount, warehouse,
     * other warehouse, then locations), and the first failure shows an alert, marks the label and
     * returns false so the screen stays open.
     */
    private boolean saveTransaction() {
        ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse)).setError(null);
        ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse)).setError(null);

        if (getContext() != null) {
            if (mArticleAmount.getValue() == null) {
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.invalid_number),
                        Translation.Translate(getContext(), R.string.ok), null);

                return false;
            }

            if (mSelectedWareHouse == null) {
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok), null);
                ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse)).setError(Translation.Translate(getContext(), R.string.mandatory_field));
                return false;
            }

            if (mOtherWarehouseSpinnerAdapter != null && mFieldOtherWarehouse.getSelectedItem() == null) {
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok), null);

                ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse)).setError(Translation.Translate(getContext(), R.string.mandatory_field));

                return false;
            }

            // A location is mandatory when the warehouse has locations, except for receptions from
            // a pending order, whose location comes from the order or the inventory.
            if (mSelectedWareHouse.warehouselocations != null && mSelectedWareHouse.warehouselocations.size() > 0 && mPendingOrderItem == null) {
                if (mFieldWarehouseLocation.getSelectedItem() == null) {
                    Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok), null);

                    ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse_location)).setError(Translation.Translate(getContext(), R.string.mandatory_field));

                    return false;
                }
                else
                    ((TextView) mLogisticsEditView.findViewById(R.id.label_warehouse_location)).setError(null);
            }

            // The same rule applies to the selected other warehouse and its location spinner.
            if (mFieldOtherWarehouse.getSelectedItem() != null && ((Warehouse)mFieldOtherWarehouse.getSelectedItem()).warehouselocations != null && ((Warehouse)mFieldOtherWarehouse.getSelectedItem()).warehouselocations.size() > 0) {
                if (mFieldOtherWarehouseLocation.getSelectedItem() == null) {
                    Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok), null);

                    ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse_location)).setError(Translation.Translate(getContext(), R.string.mandatory_field));

                    return false;
                }
                else
                    ((TextView) mLogisticsEditView.findViewById(R.id.label_other_warehouse_location)).setError(null);
            }

            // The amount is read from the field again. An existing timestamp is kept, and a new
            // record gets the current time.
            if (mTransaction != null) {
                mTransaction.amount = mArticleAmount.getValue();
                mTransaction.timestamp = mTransaction.timestamp == null ? Time.now() : mTransaction.timestamp;

                switch (mTransaction.type) {
                    // Dispatch books the main warehouse and its optional location as the outgoing
                    // side.
                    case "Dispatch":
                        mTransaction.warehouseout = new LogisticsWarehouse(mSelectedWareHouse);

                        if (mFieldWarehouseLocation != null && mFieldWarehouseLocation.getSelectedItem() != null)
                            mTransaction.warehouseout.warehouselocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();
                        break;

                    case "Reception":
                        // Reception books the main warehouse as the incoming side. The inventory
                        // rows of this article in that warehouse decide the location below.
                        mTransaction.warehousein = new LogisticsWarehouse(mSelectedWareHouse);
                        List<Inventory> inventories = NemoApplication.dbHelper.getAllObjects(Inventory.class,
                                "lower(article) = ? AND lower(warehouse) = ?",
                                new String[] {mTransaction.article.externalcode.toLowerCase(),
                                        mTransaction.warehousein.getExternalcode().toLowerCase()});

                        // With no inventory row yet, the location is taken from the pending order
                        // item when it has one.
                        // Without a pending order item, the selected location is used.
                        if(mPendingOrderItem == null){
                            if (mFieldWarehouseLocation != null && mFieldWarehouseLocation.getSelectedItem() != null)
                                mTransaction.warehousein.warehouselocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();
                        }else if(inventories.isEmpty()){
                            if(mPendingOrderItem.warehouse.warehouselocation != null)
                                mTransaction.warehousein.warehouselocation = mPendingOrderItem.warehouse.warehouselocation;
                        }else
                        {
                            // Every row whose location matches the order item's location by code,
                            // ignoring case, gets its matching pending orders updated and is
                            // saved; so does a row where both have no location. Pending orders
                            // match by this order ID and get the delivered amount. The transaction
                            // takes the matched row's location; if several rows match the last one
                            // wins, and if none match the location stays unset.
                            for (Inventory inventory : inventories) {
                                if ((inventory.warehouse.warehouselocation != null && mPendingOrderItem.warehouse.warehouselocation != null && inventory.warehouse.warehouselocation.externalcode.equalsIgnoreCase(mPendingOrderItem.warehouse.warehouselocation.externalcode)) ||
                                        (inventory.warehouse.warehouselocation == null && mPendingOrderItem.warehouse.warehouselocation == null)) {
                                    for (final PendingOrder pendingOrder : inventory.pendingorders) {
                                        if (pendingOrder.orderid != null && pendingOrder.orderid.equals(mTransaction.orderid)) {
                                            pendingOrder.setDeliveredAmount(mTransaction.amount);
                                        }
                                    }
                                    mTransaction.warehousein.warehouselocation = inventory.warehouse.warehouselocation;
                                    NemoApplication.dbHelper.replaceObject(inventory);
                                }
                            }
                        }

                        // With the switch off, the delivery is partial. A NotDelivered record with
                        // the ordered and delivered amounts is stored only when
                        // missingReceptionEmail is on, but a note on the order line is always
                        // written. The note's object key joins the order ID and article code with
                        // "|".
                        if (!mDeliveryComplete.isChecked() && mPendingOrderItem != null) {
                            final NotDelivered notDelivered = new NotDelivered();
                            notDelivered.article = mTransaction.article;
                            notDelivered.amount = mPendingOrderItem.amount;
                            notDelivered.deliveredamount = mTransaction.amount;
                            notDelivered.orderid = mPendingOrderItem.orderid;
                            notDelivered.supplier = mPendingOrderItem.supplier;
                            notDelivered.warehouse = this.mSelectedWareHouse;

                            if (NemoApplication.getSettings().missingReceptionEmail()) {
                                notDelivered.setDirty(true);
                                NemoApplication.dbHelper.replaceObject(notDelivered);
                            }

                            Note note = new Note();
                            note.text = notDelivered.createSendText(getContext()).text;
                            note.source = "Logistics";
                            note.category = "purchaseorderline";
                            note.section = "purchaseorders";
                            note.object = mPendingOrderItem.orderid + "|" + mTransaction.article.externalcode;
                            note.timestamp = Time.now();
                            note.userid = Utils.username;
                            note.setDirty(true);
                            NemoApplication.dbHelper.replaceObject(note);
                        }
                        break;

                    case "Correction":
                        // Correction books the main warehouse as the incoming side, with the
                        // selected location and reason when they are present.
                        mTransaction.warehousein = new LogisticsWarehouse(mSelectedWareHouse);
                        if (mFieldWarehouseLocation != null && mFieldWarehouseLocation.getSelectedItem() != null)
                            mTransaction.warehousein.warehouselocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();

                        if (mReasonSpinner.getSelectedItem() != null)
                            mTransaction.reason = new LogisticsReason((ReasoncodeLogistics) mReasonSpinner.getSelectedItem());
                        break;

                    // Transfer without transferfrom uses the main warehouse as the source and the
                    // other warehouse as the destination; with it, the two swap. The other side's
                    // location is set only when that warehouse was chosen.
                    case "Transfer":
                        if (!NemoApplication.getSettings().transferfrom()) {
                            mTransaction.warehouseout = new LogisticsWarehouse(mSelectedWareHouse);

                            if (mFieldWarehouseLocation != null && mFieldWarehouseLocation.getSelectedItem() != null)
                                mTransaction.warehouseout.warehouselocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();

                            if (mFieldOtherWarehouse.getSelectedItem() != null)
                                mTransaction.warehousein = new LogisticsWarehouse((Warehouse) mFieldOtherWarehouse.getSelectedItem());

                            if (mTransaction.warehousein != null && mFieldOtherWarehouseLocation != null && mFieldOtherWarehouseLocation.getSelectedItem() != null)
                                mTransaction.warehousein.warehouselocation = (WarehouseLocation) mFieldOtherWarehouseLocation.getSelectedItem();
                        } else {
                            mTransaction.warehousein = new LogisticsWarehouse(mSelectedWareHouse);

                            if (mFieldWarehouseLocation != null && mFieldWarehouseLocation.getSelectedItem() != null)
                                mTransaction.warehousein.warehouselocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();

                            if (mFieldOtherWarehouse.getSelectedItem() != null)
                                mTransaction.warehouseout = new LogisticsWarehouse((Warehouse) mFieldOtherWarehouse.getSelectedItem());

                            if (mTransaction.warehouseout != null && mFieldOtherWarehouseLocation != null && mFieldOtherWarehouseLocation.getSelectedItem() != null)
                                mTransaction.warehouseout.warehouselocation = (WarehouseLocation) mFieldOtherWarehouseLocation.getSelectedItem();
                        }
                        break;
                }

                mTransaction.checkCountry();

                // With the transactionList setting on, the record is saved without the dirty flag.
                mTransaction.setDirty(!NemoApplication.getSettings().transactionList());
                NemoApplication.dbHelper.replaceObject(mTransaction);

                // Handing the saved record to the activity makes it the default source of
                // selections for the next new transaction.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).setLastTransaction(mTransaction);

                return true;
            }
        }

        // Reached when there is no context or no transaction, and then nothing is saved.
        return false;
    }

    /**
     * The label areas are cleared first, so repeated calls (on rebuild) do not stack duplicate
     * labels.
     */
    public void fillForm() {
        LinearLayout editLayout1 = mLogisticsEditView.findViewById(R.id.edit1_transaction);
        LinearLayout editLayout2 = mLogisticsEditView.findViewById(R.id.edit2_transaction);
        LinearLayout editLayout3 = mLogisticsEditView.findViewById(R.id.edit3_transaction);
        editLayout1.removeAllViews();
        editLayout2.removeAllViews();
        editLayout3.removeAllViews();

        mArticleAmount.setMin(0);
        mArticleAmount.setMax(1000);
        mArticleAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3,2)});

        if (mTransaction != null) {
            setFields();

            mArticleAmount.setValue(mTransaction.amount);

            // With no main spinner, the preset warehouse is shown as a label. For a transfer with
            // transferfrom it is labeled as the destination, because that is the side it is booked
            // on.
            if (mWarehouseSpinnerAdapter == null) {
                if (mTransaction.type.equals("Transfer") && NemoApplication.getSettings().transferfrom())
                    Utils.Views.addLabeledValue(getActivity(), editLayout1, R.string.warehouseto,
                            mSelectedWareHouse.getName());
                else
                    Utils.Views.addLabeledValue(getActivity(), editLayout1, R.string.warehouse,
                            mSelectedWareHouse.getName());

            }
            // The order line's location is shown as a fixed value, since saving takes it from the
            // order rather than from a spinner.
            if (mPendingOrderItem != null && mPendingOrderItem.warehouse != null && mPendingOrderItem.warehouse.warehouselocation != null) {
                Utils.Views.addLabeledValue(getActivity(), editLayout1, R.string.warehouselocation, mPendingOrderItem.warehouse.warehouselocation.toString());
            }
            if (mTransaction.article != null) {
                Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.article_code, mTransaction.article.externalcode);
                Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.barcode, mTransaction.article.barcode);
                if (NemoApplication.getSettings().showArticlePrices()) {
                    // Two decimals without grouping, so 1234.5 shows as "1234.50" and a missing
                    // price as "0.00".
                    DecimalFormat df = new DecimalFormat("0.00");
                    df.setGroupingUsed(false);
                    Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.price,
                            df.format(mTransaction.article.price != null ? mTransaction.article.price : 0));
                }
                Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.description, mTransaction.article.description);
                if (mTransaction.article.getGroup() != null)
                    Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.article_group, mTransaction.article.getGroup().getName());

                // The usage packaging is preferred whenever it has a type or a unit. Otherwise the
                // article's packaging is used.
                ArticlePackaging packaging = null;
                if (mTransaction.article.getUsage() != null && (mTransaction.article.getUsage().getType() != null || mTransaction.article.getUsage().getUnit() != null))
                    packaging = mTransaction.article.getUsage();
                else
                    packaging = mTransaction.article.getPackaging();

                String packaging_label = "";
                if (packaging != null) {
                    packaging_label = packaging.getType() != null ? packaging.getType() : "";
                    // toPlainString avoids exponent notation, so an amount stored as 1E+1 shows as
                    // "10".
                    String value = packaging.getAmount() != null ? packaging.getAmount().toPlainString() : "";
                    String unit = packaging.getUnit() != null ? packaging.getUnit() : "";
                    packaging_label = Utils.join(" ", packaging_label, value, unit);
                }
                // The inventory total is added as a second line, and the label is set only when
                // something is left to show.
                if(mInventory != null && getContext() != null)
                    packaging_label = Utils.join("\n", packaging_label, Translation.Translate(getContext(), R.string.inventory) + ": " + mInventory.toPlainString());
                if (!packaging_label.isEmpty())
                    mArticleAmount.setLabelText(packaging_label);

                Utils.Views.addLabeledValue(getActivity(), editLayout2, R.string.comments, mTransaction.article.comments);
            }
            if (mTransaction.orderid != null)
                Utils.Views.addLabeledValue(getActivity(), editLayout3, R.string.order_code, mTransaction.orderid);
            if (mTransaction.supplier != null)
                Utils.Views.addLabeledValue(getActivity(), editLayout3, R.string.supplier, mTransaction.supplier.name);
        }

        // The other warehouse is preselected from the transaction's own side, then from the last
        // transaction's, then as the single choice when only one exists. With transferfrom that
        // spinner is the source, so warehouseout is read; otherwise warehousein.
        if (mOtherWarehouseSpinnerAdapter != null) {
            mFieldOtherWarehouse.setAdapter(mOtherWarehouseSpinnerAdapter);

            if(NemoApplication.getSettings().transferfrom()) {
                if (mTransaction != null && mTransaction.warehouseout != null)
                    setWarehouse(mFieldOtherWarehouse, mTransaction.warehouseout.getExternalcode());
                else if (mLastTransaction != null && mLastTransaction.warehouseout != null)
                    setWarehouse(mFieldOtherWarehouse, mLastTransaction.warehouseout.getExternalcode());
                else if (mOtherWarehouseSpinnerAdapter.getCount() == 1)
                    setWarehouse(mFieldOtherWarehouse, null);
            }
            else {
                if (mTransaction != null && mTransaction.warehousein != null)
                    setWarehouse(mFieldOtherWarehouse, mTransaction.warehousein.getExternalcode());
                else if (mLastTransaction != null && mLastTransaction.warehousein != null)
                    setWarehouse(mFieldOtherWarehouse, mLastTransaction.warehousein.getExternalcode());
                else if (mOtherWarehouseSpinnerAdapter.getCount() == 1)
                    setWarehouse(mFieldOtherWarehouse, null);
            }

            // The location spinner is filled for the current selection, and the listener refreshes
            // it on every change.
            warehouseLocations(mFieldOtherWarehouseLocation, mLogisticsEditView.findViewById(R.id.other_warehouse_location),
                    (Warehouse) mFieldOtherWarehouse.getSelectedItem(), mTransaction.article.externalcode);
            mFieldOtherWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    warehouseLocations(mFieldOtherWarehouseLocation, mLogisticsEditView.findViewById(R.id.other_warehouse_location),
                            mOtherWarehouseSpinnerAdapter.getItem(position), mTransaction.article.externalcode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    warehouseLocations(mFieldOtherWarehouseLocation, mLogisticsEditView.findViewById(R.id.other_warehouse_location), null, mTransaction.article.externalcode);
                }
            });
        }

        if (mWarehouseSpinnerAdapter != null) {
            mFieldWarehouse.setAdapter(mWarehouseSpinnerAdapter);

            // The main spinner is the source for a transfer without transferfrom, and the incoming
            // side in every other case. Preselection follows the same order as for the other
            // spinner.
            if(mTransaction.type.equals("Transfer") &&
                    !NemoApplication.getSettings().transferfrom()) {
                if (mTransaction != null && mTransaction.warehouseout != null)
                    setWarehouse(mFieldWarehouse, mTransaction.warehouseout.getExternalcode());
                else if (mLastTransaction != null && mLastTransaction.warehouseout != null)
                    setWarehouse(mFieldWarehouse, mLastTransaction.warehouseout.getExternalcode());
                else if(mWarehouseSpinnerAdapter.getCount() == 1)
                    setWarehouse(mFieldWarehouse, null);
            }
            else {
                if (mTransaction != null && mTransaction.warehousein != null)
                    setWarehouse(mFieldWarehouse, mTransaction.warehousein.getExternalcode());
                else if (mLastTransaction != null && mLastTransaction.warehousein != null)
                    setWarehouse(mFieldWarehouse, mLastTransaction.warehousein.getExternalcode());
                else if(mWarehouseSpinnerAdapter.getCount() == 1)
                    setWarehouse(mFieldWarehouse, null);
            }

            warehouseLocations(mFieldWarehouseLocation, mLogisticsEditView.findViewById(R.id.warehouse_location), (Warehouse) mFieldWarehouse.getSelectedItem(), mTransaction.article.externalcode);

            mFieldWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A selection change updates the warehouse that validation and saving use. It
                    // also rebuilds the other list without that warehouse, which resets the other
                    // spinner's adapter.
                    mSelectedWareHouse = mWarehouseSpinnerAdapter.getItem(position);

                    if(mOtherWarehouseSpinnerAdapter != null && getActivity() != null) {
                        mOtherWarehouseSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, filterOtherWarehouseList(mSelectedWareHouse, mListAllWarehouses));
                        mFieldOtherWarehouse.setAdapter(mOtherWarehouseSpinnerAdapter);
                    }

                    warehouseLocations(mFieldWarehouseLocation, mLogisticsEditView.findViewById(R.id.warehouse_location), mSelectedWareHouse, mTransaction.article.externalcode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    mSelectedWareHouse = null;

                    if(mOtherWarehouseSpinnerAdapter != null && getActivity() != null) {
                        mOtherWarehouseSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, filterOtherWarehouseList(mSelectedWareHouse, mListAllWarehouses));
                        mFieldOtherWarehouse.setAdapter(mOtherWarehouseSpinnerAdapter);
                    }

                    warehouseLocations(mFieldWarehouseLocation, mLogisticsEditView.findViewById(R.id.warehouse_location), null, mTransaction.article.externalcode);
                }
            });
        }
        else if (mTransaction == null || mTransaction.orderid == null) {
            warehouseLocations(mFieldWarehouseLocation, mLogisticsEditView.findViewById(R.id.warehouse_location), mSelectedWareHouse, mTransaction.article.externalcode);
        }

        if (mReasonAdapter != null) {
            mReasonSpinner.setAdapter(mReasonAdapter);
            // The transaction's own reason takes precedence over the last transaction's. Codes
            // match exactly, and if several match, the last index is selected.
            if (mLastTransaction != null && mLastTransaction.reason != null || mTransaction.reason != null) {
                String reasonCode = mTransaction.reason != null ? mTransaction.reason.getExternalcode() : mLastTransaction.reason.getExternalcode();
                // find code and select
                for (int i = 0; i < mReasonSpinner.getAdapter().getCount(); i++) {
                    MDSSimpleCodeType code = (MDSSimpleCodeType) mReasonSpinner.getAdapter().getItem(i);
                    if (code != null && code.externalcode != null && code.externalcode.equals(reasonCode)) {
                        mReasonSpinner.setSelection(i);
                    }
                }
            }
        }

        // The switch starts on at every fill. The listener is attached last, after the amount was
        // set from the transaction.
        mDeliveryComplete.setChecked(true);
        mArticleAmount.setOnNumberUpdatedListener(onNumberUpdated);
    }

    /**
     * Selects the item whose external code matches exactly, or the first item when the code is
     * null. If nothing matches, the selection is left unchanged.
     */
    private void setWarehouse(MultiSpinner spinner, String warehouseCode) {
        if (warehouseCode != null)
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                Warehouse warehouse = (Warehouse) spinner.getAdapter().getItem(i);
                if (warehouse != null && warehouse.getExternalcode() != null && warehouse.getExternalcode().equals(warehouseCode)) {
                    spinner.setSelection(i);
                }
            }
        else spinner.setSelection(0);
    }

    /**
     * Opens an existing record; only its ID is passed.
     */
    public static BaseFragment newInstance(UUID transactionID) {
        LogisticsEditFragment fragment = new LogisticsEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRANSACTIONID, transactionID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a new transaction without an amount or order item, so the amount defaults to 1.
     */
    public static BaseFragment newInstance(UUID articleID, String transactionType, UUID warehouseID) {
        return newInstance(articleID, transactionType, warehouseID, null, null);
    }

    /**
     * Every argument is stored, including nulls, which onCreateView reads back as absent values.
     */
    public static BaseFragment newInstance(UUID articleID, String transactionType, UUID warehouseID, BigDecimal articleAmount, PendingOrderItem pendingOrderItem) {
        LogisticsEditFragment fragment = new LogisticsEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTICLEID, articleID);
        args.putSerializable(WAREHOUSEID, warehouseID);
        args.putString(TRANSACTIONTYPE, transactionType);
        args.putSerializable(ARTICLEAMOUNT, articleAmount);
        args.putSerializable(PENDINGORDERITEM, pendingOrderItem);
        fragment.setArguments(args);
        return fragment;
    }
}
