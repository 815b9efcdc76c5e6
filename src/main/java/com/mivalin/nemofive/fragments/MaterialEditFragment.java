/*
 * Lets a user add, edit or delete one material line and writes it to the local database: either an
 * article registration on a task (mMaterial), or an item of an order (mOrder and mOrderItem).
 * onCreateView reads the fragment arguments to decide which case applies. It loads an existing
 * registration, builds one from a planned material or article, or leaves both empty until an
 * article is scanned, and then builds the layout, the warehouse list and the fallback warehouse.
 * Scanned barcodes go through articleFound, which sets the edited object and calls fillForm to
 * redraw. Saving runs validate, then an optional stock check that can ask for a lower amount and
 * post a correction, then saveMaterial and afterSave.
 */
package com.mivalin.nemofive.fragments;

import adapters.ChildInstallationAdapter;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.LogisticsArticle;
import businessobjects.DAS.LogisticsWarehouse;
import businessobjects.MAS.Installation;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.RegisteredArticle;
import businessobjects.MAS.Task;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticlePackaging;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.MDS.WarehouseLocation;
import businessobjects.Preferences;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.OrderItemRegistration;
import businessobjects.Registration.OrderRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.DecimalDigitsInputFilter;
import helpers.NegativeDecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.EditLabeledText;
import views.EditNumber;
import views.LabeledTextView;
import views.MultiSpinner;

/**
 * Many methods branch on which of mMaterial, mOrder and mOrderItem is non-null. In order mode
 * mMaterial stays null. In task mode mOrder stays null. Both edited objects can be null while the
 * form waits for a scan.
 */
public class MaterialEditFragment extends MaterialLogisticsBaseFragment {

    /**
     * Bundle keys shared by newInstance and onCreateView. Each value is a UUID and any of them may
     * be null.
     */
    private static final String MATERIALID = "MATERIALID";
    private static final String ARTICLEID = "ARTICLEID";
    private static final String PLANNEDMATERIALID = "PLANNEDMATERIALID";
    private static final String ORDERID = "ORDERID";
    private static final String ORDERITEMID = "ORDERITEMID";
    private static final String WAREHOUSEID = "WAREHOUSEID";
    /**
     * Root of the inflated layout, replaced by every createView call; fillForm and validate find
     * their views through it.
     */
    private View mMaterialEditView;
    private EditNumber mArticleAmount;
    private EditNumber mArticlePrice;
    private EditLabeledText mArticleDescription;
    private LabeledTextView mTotalPrice;
    private Article mArticle;
    private EditLabeledText mComments;
    private MultiSpinner mFieldWarehouse;
    private MultiSpinner mFieldWarehouseLocation;
    private ClearEditText mFilterText;
    /**
     * Task registration being edited. It is null in order mode, and also null until an article is
     * chosen when the form opens empty.
     */
    private ArticleRegistration mMaterial;
    /**
     * Order loaded from the ORDERID argument. When it is non-null, the warehouse and installation
     * rows are hidden, the stock check is skipped and saving rewrites the whole order.
     */
    private OrderRegistration mOrder;
    /**
     * Item of mOrder being edited. A newly built item is not in mOrder.items until saveMaterial
     * adds it.
     */
    private OrderItemRegistration mOrderItem;
    private Task mTask;
    /**
     * Camera permission launcher. It is created in onCreate because activity result launchers must
     * be registered before the fragment is started.
     */
    private ActivityResultLauncher<String[]> mActivityResultLauncher;
    /**
     * Warehouses shown in the spinner, built once in onCreateView when choosing a warehouse is
     * enabled outside order mode. fillForm searches this list to select the stored warehouse.
     */
    private List<Warehouse> allwarehouses;
    private ArrayAdapter<Warehouse> mWarehouseSpinnerAdapter;

    private MultiSpinner mInstallation;
    /**
     * Fallback warehouse for preselection and corrections: the code saved in preferences, else the
     * database's own warehouse, or null when choosing is mandatory and no code was saved.
     */
    private OwnWarehouse mOwnWareHouse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction for the monitoring agent.
        NewRelic.setInteractionName("MaterialEditFragment");
        mActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts
                        .RequestMultiplePermissions(), result -> {
                    // The scanner opens only if every requested permission was granted. With only
                    // the camera requested, one denial keeps the screen closed.
                    boolean permissionGranted = true;
                    for (Boolean isPermissionGranted : result.values()) {
                        permissionGranted &= isPermissionGranted;
                    }
                    if (permissionGranted && getActivity() != null) {
                        ((MainActivity) getActivity()).showFragment(BarcodeScanFragment.newInstance());
                    }
                });
    }

    /**
     * Resolves the edited object from the arguments before any view is built, because createView
     * and fillForm read mOrder, mMaterial and mOrderItem. The order matters: task, then order,
     * then the registration or item, then the layout, the warehouse list, the fallback warehouse
     * and finally fillForm.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UUID materialid = null;
        UUID articleid = null;
        UUID plannedmaterialid = null;
        UUID orderid = null;
        UUID orderitemid = null;
        UUID warehouseid = null;

        // Without arguments every id stays null, so the form opens empty with save and delete
        // disabled.
        if (this.getArguments() != null) {
            materialid = (UUID) this.getArguments().getSerializable(MATERIALID);
            articleid = (UUID) this.getArguments().getSerializable(ARTICLEID);
            plannedmaterialid = (UUID) this.getArguments().getSerializable(PLANNEDMATERIALID);
            orderid = (UUID) this.getArguments().getSerializable(ORDERID);
            orderitemid = (UUID) this.getArguments().getSerializable(ORDERITEMID);
            warehouseid = (UUID) this.getArguments().getSerializable(WAREHOUSEID);
        }

        // mTaskID is inherited from the base fragment. Without it mTask stays null and the task
        // branch below cannot run.
        if (mTaskID!=null)
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        if (orderid!=null)
            mOrder = NemoApplication.dbHelper.getMASObject(orderid, OrderRegistration.class);

        mFrameLayout = new FrameLayout(inflater.getContext());

        // Material registration on a task, otherwise an order item
        if ((orderid==null) && (mTask!=null) && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet"))) {



            // Keeps the stored amount, warehouse and location before the form can change them.
            if (materialid != null) {
                mMaterial = mTask.getRegistrations().getMaterial(materialid);
                mMaterial.oldAmount = mMaterial.amount;
                mMaterial.oldWarehouseId = mMaterial.warehouseid;
                mMaterial.oldWarehouseLocation = mMaterial.warehouselocation;
            } else if (plannedmaterialid != null) {
                // A planned material is matched by article code and planned warehouse to an
                // existing registration. If no match is found, or isMaterialRegistration rejects
                // the match, a new registration is built from the planned material, so saving adds
                // a line instead of changing an unrelated one.
                PlannedMaterial plannedMaterial = NemoApplication.dbHelper.getMASObject(plannedmaterialid, PlannedMaterial.class);
                if ((plannedMaterial.article != null) && (plannedMaterial.article.externalcode != null))
                    mMaterial = mTask.getRegistrations().getMaterialByArticleExternal(plannedMaterial.article.externalcode, plannedMaterial.warehouse);
                if (!plannedMaterial.isMaterialRegistration(mMaterial))
                    mMaterial = null;
                if (mMaterial == null)
                    mMaterial = new ArticleRegistration(plannedMaterial);
            }

            // With no registration yet, the form falls back to the article argument. If there is
            // neither a registration nor an article, mMaterial stays null and the form waits for a
            // scan.
            if (mMaterial == null) {
                if (articleid != null) {
                    mArticle = NemoApplication.dbHelper.getArticle(articleid);
                }

                if (mArticle != null) {
                    // Reuse an existing registration for the same article when grouping is enabled
                    if (NemoApplication.getSettings().groupMaterialRegistrations())
                        mMaterial = mTask.getRegistrations().getMaterialByArticleExternal(mArticle.externalcode, null);

                    if (mMaterial == null)
                        mMaterial = new ArticleRegistration(mArticle);
                }

                // A warehouse argument presets the registration's warehouse code, which fillForm
                // later selects in the spinner.
                if (warehouseid != null) {
                    Warehouse w = NemoApplication.dbHelper.getWarehouse(warehouseid);
                    mMaterial.warehouseid = w.getExternalcode();
                }
            } else {
                // For a loaded or planned registration, the full article is fetched by its code so
                // that validate and fillForm can read its free content, such as the
                // commentmandatory flag.
                if (mMaterial.article != null) {
                    mArticle = NemoApplication.dbHelper.getArticle(mMaterial.article.externalcode);
                }
            }

        } else if (mOrder!=null) {
            // Order mode: the item is looked up by id inside the loaded order, not in the
            // database.
            if (orderitemid!=null)
                mOrderItem = mOrder.getOrderItem(orderitemid);

            // When no item matches, a new item with amount 1 is built from the article argument.
            // With no article either, the form opens empty for scanning.
            if (mOrderItem==null) {
                Article article = null;
                if (articleid != null)
                    article = NemoApplication.dbHelper.getArticle(articleid);
                if (article!=null)
                    mOrderItem = new OrderItemRegistration(Time.now(), new BigDecimal(1), article);
            }
        }

        // The layout must exist before the spinner adapter is attached and before fillForm finds
        // its columns.
        createView(inflater);

        if ((NemoApplication.getSettings().chooseWarehouse().enabled()) && (mOrder ==null)) {
            // When the article filter is on and a registration exists, only warehouses holding
            // inventory for its article are offered; otherwise all warehouses are offered.
            if (NemoApplication.getSettings().warehouseArticleFilter() && (mMaterial != null))
                allwarehouses = NemoApplication.dbHelper.getWarehousesByInventoryArticle(mMaterial.article.externalcode);
            else {
                allwarehouses  = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);
            }

            // The first warehouse whose code matches the own warehouse, ignoring case, is flagged
            // active before the list is sorted by Warehouse's own ordering.
            OwnWarehouse ownWH = NemoApplication.dbHelper.getOwnWarehouse();
            if (ownWH !=null) {
                for (Warehouse wh : allwarehouses) {
                    if ((wh != null) && (wh.getExternalcode() != null) && (wh.getExternalcode().equalsIgnoreCase(ownWH.getExternalwarehouseid()))) {
                        wh.active = true;
                        break;
                    }
                }
            }
            Collections.sort(allwarehouses);

            mWarehouseSpinnerAdapter = new ArrayAdapter<Warehouse>(inflater.getContext(), R.layout.spinner_item, allwarehouses);
        }

        // Choosing the fallback warehouse: with choosing enabled and a saved code, that code wins.
        // Without a saved code, a mandatory choice gives null so the user must pick, and an
        // optional one uses the database's own warehouse. For example, choosing enabled and
        // mandatory with nothing saved gives null.
        String warehouse = Preferences.getString("warehouse", null);
        if ((NemoApplication.getSettings().chooseWarehouse().enabled()) && (warehouse!=null)) {
            mOwnWareHouse = new OwnWarehouse(warehouse);
        } else {
            if ((NemoApplication.getSettings().chooseWarehouse().mandatory())) {
                mOwnWareHouse = null;
            } else
                mOwnWareHouse = NemoApplication.dbHelper.getOwnWarehouse();
        }

        // fillForm runs before setFilterFocus, so the form is complete when the filter is cleared
        // and focused for the first scan.
        fillForm();
        setFilterFocus();

        // The title adds the article description when a registration exists; in order mode it
        // shows only the translated word.
        mTitle = Translation.Translate(inflater.getContext(), R.string.material) + " " + (mMaterial != null ? mMaterial.article.description : "");

        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle outState = new Bundle();
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        saveState(outState);
        mFrameLayout.removeAllViews();
        createView(inflater);
        fillForm();
        restoreState(outState);
    }

    /**
     * Only fields that currently exist are stored, so restoreState finds no key for the others and
     * skips them where it checks.
     */
    private void saveState(Bundle outState) {
        if (mArticleAmount != null)
            outState.putSerializable("amount", mArticleAmount.getValue());
        if ((mFieldWarehouse != null) && (mFieldWarehouse.getSelectedItemPosition() != null))
            outState.putInt("warehouse", mFieldWarehouse.getSelectedItemPosition());
        if (mArticlePrice != null)
            outState.putSerializable("articleprice", mArticlePrice.getValue());
        if (mArticleDescription != null)
            outState.putString("articledescription", mArticleDescription.getValue());
        if (mComments != null)
            outState.putString("comments", mComments.getValue());
    }

    private void restoreState(Bundle savedState) {

        mArticleAmount.setValue((BigDecimal) savedState.getSerializable("amount"));
        // The warehouse position is restored only if it was saved and still indexes the adapter.
        // The default -1 covers a missing key, and a saved position 5 with only 3 entries is
        // ignored.
        if ((mFieldWarehouse.getAdapter() != null) && (savedState.getInt("warehouse", -1) >= 0) && (mFieldWarehouse.getAdapter().getCount() > savedState.getInt("warehouse")))
            mFieldWarehouse.setSelection(savedState.getInt("warehouse"));
        if (mArticlePrice != null)
            mArticlePrice.setValue((BigDecimal) savedState.getSerializable("articleprice"));
        if (mArticleDescription != null)
            mArticleDescription.setValue(savedState.getString("articledescription"));
        if (mComments != null)
            mComments.setValue(savedState.getString("comments"));
    }

    /**
     * Inflates a fresh layout into mFrameLayout and wires the buttons, the scan bar and the
     * warehouse listener. It sets no values, so fillForm must follow every call.
     */
    private void createView(final LayoutInflater inflater) {

        mMaterialEditView = inflater.inflate(R.layout.materialedit, mFrameLayout, false);

        mFieldWarehouse = mMaterialEditView.findViewById(R.id.spinner_warehouse);
        mFieldWarehouseLocation = mMaterialEditView.findViewById(R.id.spinner_warehouse_location);
        mInstallation = mMaterialEditView.findViewById(R.id.spinner_installation);

        // Warehouse and installation rows are shown only outside order mode, and only when their
        // settings are on.
        mMaterialEditView.findViewById(R.id.warehouse).setVisibility((NemoApplication.getSettings().chooseWarehouse().enabled()) && (mOrder ==null) ? View.VISIBLE : View.GONE);
        mMaterialEditView.findViewById(R.id.installation).setVisibility((NemoApplication.getSettings().materialInstallation()) && (mOrder == null) ? View.VISIBLE : View.GONE);

        mFrameLayout.addView(mMaterialEditView);
        mMaterialEditView.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        mMaterialEditView.findViewById(R.id.saveButton).setOnClickListener(onClick);
        // With article search enabled the scan bar is hidden, so mFilterText stays null and the
        // filter helpers do nothing.
        if (NemoApplication.getSettings().articleSearch())
            mMaterialEditView.findViewById(R.id.scanbar).setVisibility(View.GONE);
        else {
            mMaterialEditView.findViewById(R.id.scanbar).setVisibility(View.VISIBLE);
            mMaterialEditView.findViewById(R.id.discloseimage_scan).setOnClickListener(onClick);
            if (getActivity()!=null) {
                // A barcode returned by the scan screen gets a trailing newline so the filter
                // watcher treats it as complete and looks it up. The listener is bound to the view
                // lifecycle and replaces any earlier listener for the same key when the view is
                // rebuilt.
                getActivity().getSupportFragmentManager().setFragmentResultListener("barcodescanned", getViewLifecycleOwner(), (requestKey, result) -> {
                    String barcode = result.getString("barcode");
                    if (barcode != null)
                        setFilterText(String.join("", barcode, "\n"));
                });
            }
            mFilterText = mMaterialEditView.findViewById(R.id.scan_article);
            mFilterText.addTextChangedListener(filterChange);
        }

        // The location row starts hidden; warehouseLocations decides whether to show it for the
        // selected warehouse.
        mMaterialEditView.findViewById(R.id.warehouse_location).setVisibility(View.GONE);
        if ((NemoApplication.getSettings().chooseWarehouse().enabled()) && (mOrder ==null)) {
            // Each warehouse selection reloads the location spinner for that warehouse and the
            // current article's code. With nothing selected it is called with no warehouse.
            mFieldWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String articleCode = mMaterial != null ? mMaterial.article.externalcode : null;

                    warehouseLocations(mFieldWarehouseLocation, mMaterialEditView.findViewById(R.id.warehouse_location), (Warehouse)mFieldWarehouse.getAdapter().getItem(position), articleCode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    String articleCode = mMaterial != null ? mMaterial.article.externalcode : null;
                    warehouseLocations(mFieldWarehouseLocation, mMaterialEditView.findViewById(R.id.warehouse_location), null, articleCode);
                }
            });
        }
    }

    /**
     * Clearing the text fires the watcher with an empty string, which has no trailing newline and
     * so starts no lookup.
     */
    private void setFilterFocus() {
        if (mFilterText!=null) {
            mFilterText.setText("");
            mFilterText.requestFocus();
        }
    }

    /**
     * Sets the filter text from outside the fragment; text ending in a newline triggers an article
     * lookup right away.
     */
    public void setFilterText(String text) {
        if ((mFilterText!=null) && (text!=null)) {
            mFilterText.setText(text);
        }
    }

    private final EditNumber.OnNumberUpdatedListener onNumberUpdated = (source, value) -> {
        updateTotal();
    };

    /**
     * The total is amount times price. The price comes from the editable price field, else the
     * stored price of the registration or item, else zero. For example, amount 2.5 at price 4
     * shows 10.00 after the currency symbol, and 3.333 is formatted to two decimals as 3.33.
     */
    private void updateTotal() {
        BigDecimal amount = mArticleAmount.getValue();
        BigDecimal price;

        if (mArticlePrice != null)
            price = mArticlePrice.getValue();
        else if ((mMaterial != null) && (mMaterial.article.price != null))
            price = mMaterial.article.price;
        else if ((mOrderItem != null) && (mOrderItem.article.price != null))
            price = mOrderItem.article.price;
        else
            price = new BigDecimal(0);

        if (getContext()!=null) {
            // Any exception during calculation or display, such as a null amount from an
            // unparsable field, leaves the previous total shown.
            try {
                BigDecimal total = amount.multiply(price);
                DecimalFormat f = new DecimalFormat("0.00");

                mTotalPrice.setContentText(Utils.join(" ", Translation.Translate(getContext(), R.string.currency_symbol), f.format(total)));
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Checks the amount, the installation, a mandatory comment, the warehouse and the location, in
     * that order. The first failure shows an alert, marks the field and returns false, so one save
     * reports one problem. Without a context it refuses to save.
     */
    private boolean validate() {

        if (getContext()==null)
            return false;

        Warehouse warehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
        WarehouseLocation warehouseLocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();

        // A null value means the amount field could not be read as a number, for example when it
        // is empty.
        if (mArticleAmount.getValue() == null) {

            Dialogs.Alert(
                    getContext(),
                    Translation.Translate(getContext(), R.string.warning),
                    Translation.Translate(getContext(), R.string.invalid_number),
                    Translation.Translate(getContext(), R.string.ok),
                    null);
            mArticleAmount.setError(Translation.Translate(getContext(), R.string.invalid_number));
            return false;
        } else
            mArticleAmount.setError(null);

        // The first installation entry is an empty one without an external code, so leaving it
        // selected fails this check.
        if ((mInstallation!=null) && (NemoApplication.getSettings().materialInstallation())) {
            Installation installation = (Installation) mInstallation.getSelectedItem();
            if ((installation==null) || (installation.externalcode==null)) {
                ((TextView)mMaterialEditView.findViewById(R.id.label_installation)).setError(Translation.Translate(getContext(), R.string.mandatory_field));

                Dialogs.Alert(
                        getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);

                return false;
            } else
                ((TextView)mMaterialEditView.findViewById(R.id.label_installation)).setError(null);

        }

        // A comment is required only when the article's free content document sets
        // commentmandatory to true; in that case fillForm marks the label with an asterisk.
        if ((mComments!=null) && (mMaterial!=null) && (mArticle!=null) && (mArticle.freecontent!=null) && (mArticle.freecontent.getDocument()!=null) && (mArticle.freecontent.getDocument().optBoolean("commentmandatory", false))) {
            if ((mComments.getValue()==null) || (mComments.getValue().isEmpty())) {
                mComments.setError(Translation.Translate(getContext(), R.string.mandatory_field));

                Dialogs.Alert(
                        getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);

                return false;
            } else
                mComments.setError(null);
        }

        // Warehouse checks apply only when no registration exists or the registration still allows
        // a warehouse change; a locked registration keeps its stored warehouse.
        if ((mMaterial==null) || mMaterial.warehouseChangeAllowed()) {
            if ((NemoApplication.getSettings().chooseWarehouse().mandatory()) && (mOrder == null)) {
                TextView tv = mMaterialEditView.findViewById(R.id.label_warehouse);

                if (warehouse == null) {
                    Dialogs.Alert(
                            getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                    tv.setError(Translation.Translate(getContext(), R.string.mandatory_field));

                    return false;
                } else
                    tv.setError(null);
            }

            // A location is required only when the selected warehouse has at least one location.
            if ((warehouse != null) && (warehouse.warehouselocations != null) && (!warehouse.warehouselocations.isEmpty())) {
                TextView tv = mMaterialEditView.findViewById(R.id.label_warehouse_location);

                if (warehouseLocation == null) {

                    tv.setError(Translation.Translate(getContext(), R.string.mandatory_field));

                    Dialogs.Alert(
                            getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok),
                            null);

                    return false;
                } else
                    tv.setError(null);
            }
        }

        return true;
    }

    /**
     * When scanning on a task, the form resets for the next article instead of closing. mMaterial
     * is dropped and fillForm draws an empty form with save and delete disabled. With article
     * search, or in order mode, the screen closes.
     */
    private void afterSave() {
        if (!NemoApplication.getSettings().articleSearch() && (mOrder==null)) {
            mMaterial = null;
            mOrder = null;
            fillForm();
        } else
            goBack();
    }

    /**
     * Sums the article's stock in the selected warehouse, matching codes case-insensitively, and
     * passes the sum to saveMaterial as the limit. With a location selected, only records at that
     * location count; with none, only records without a location count. For example, records of 5
     * at A, 3 at B and 2 with no location give 5 for A and 2 for no location.
     */
    private void getInventory() {

        BigDecimal inventory = null;
        Warehouse warehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
        WarehouseLocation warehouseLocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();
        if (warehouse!=null && mMaterial!=null && mMaterial.article!=null) {

            List<Inventory> inventoryList = NemoApplication.dbHelper.getAllObjects(Inventory.class, "lower(article) = ? AND lower(warehouse) = ?", new String[] {mMaterial.article.externalcode.toLowerCase(), warehouse.getExternalcode().toLowerCase()});

            // An empty inventory list leaves the sum at zero, so any positive amount exceeds it
            // and opens the amount dialog.
            inventory = new BigDecimal(0);
            for (Inventory i:inventoryList)
                if ((warehouseLocation!=null) && (i.warehouse.warehouselocation!=null) && (warehouseLocation.externalcode.equalsIgnoreCase(i.warehouse.warehouselocation.externalcode)) || (warehouseLocation==null && i.warehouse.warehouselocation==null))
                    inventory = inventory.add(i.inventory);

            if (saveMaterial(inventory))
                afterSave();

        } else  {
            // Without a warehouse or an article there is nothing to check against, so a notice is
            // shown and the save runs without a limit.
            if (getContext()!=null) {
                Toast.makeText(
                        getActivity(),
                        Translation.Translate(getContext(), R.string.no_warehouse),
                        Toast.LENGTH_LONG).show();
                if (saveMaterial(null))
                    afterSave();
            }
        }
    }

    /**
     * Acts only when the text ends in a newline, as sent by a scanner or the scan result listener;
     * typed text without a newline starts no lookup. The barcode used is the text with every
     * newline removed.
     */
    private final TextWatcher filterChange = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filterText = s.toString();

            // With the task-type setting on, the lookup is limited to articles for the task's
            // type; in order mode it is limited to the order's supplier.
            String taskType = null;
            if (NemoApplication.getSettings().masterdataTaskType() && mTask!=null)
                taskType = mTask.getTaskType();

            String supplier = null;
            if ((mOrder!=null) && (mOrder.supplier!=null)) {
                supplier = mOrder.supplier;
            }

            if (getActivity()!=null && filterText.endsWith("\n")) {

                String barcode = filterText.replace("\n", "");
                Cursor cursor = NemoApplication.dbHelper.getArticlesByBarcode(barcode, supplier, null, taskType);

                // Exactly one match is taken directly, together with the amount typed so far.
                if ((cursor!=null) && (cursor.getCount()==1)) {
                    cursor.moveToFirst();

                    Article article = Article.getInstance(cursor);

                    BigDecimal amount = mArticleAmount.getValue();
                    articleFound(article, amount);

                    cursor.close();
                } else if ((cursor!=null) && (cursor.getCount()>1)) {

                    if (getContext()!=null) {
                        Dialogs.ChooseArticle(getContext(),
                                Translation.Translate(getContext(), R.string.warning),
                                Translation.Translate(getContext(), R.string.multiple_articles_found),
                                Translation.Translate(getContext(), R.string.ok),
                                cursor,
                                article -> {
                                    if (article!=null) {
                                        BigDecimal amount = mArticleAmount.getValue();
                                        articleFound(article, amount);
                                    }
                                });
                    }
                } else {
                    // With no match, an alert names the barcode, and the cursor, if any, is
                    // closed.
                    if (getContext()!=null)
                        Dialogs.Alert(
                                getContext(),
                                Translation.Translate(getContext(), R.string.warning),
                                Utils.join(" ", Translation.Translate(getContext(), R.string.article_not_found), barcode),
                                Translation.Translate(getContext(), R.string.ok),
                                null);
                    if (cursor!=null)
                        cursor.close();
                }

                // The filter is cleared and focused after every lookup, ready for the next scan.
                setFilterFocus();
            }
        }
    };

    /**
     * Called when the user accepts an amount in the inventory dialog. After validating again, a
     * correction transaction for that amount is written first. Only if it succeeds is saveMaterial
     * run, with the accepted amount as its inventory limit.
     */
    private final Dialogs.OnAmountChangedListener onAmountChanged = new Dialogs.OnAmountChangedListener() {

        @Override
        public void OnAmountChanged(BigDecimal amount) {
            if (validate()) {
                if (correction(amount)) {
                    if (saveMaterial(amount))
                        afterSave();
                }
            }
        }

        @Override
        public void OnCancel() {
        }
    };

    private final View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.saveButton) {
                if (validate())  {
                    // The stock check runs only in task mode with checkInventory on; otherwise the
                    // save runs without a limit.
                    if (NemoApplication.getSettings().checkInventory() && (mOrder==null))
                        getInventory();
                    else {
                        if (saveMaterial(null))
                            afterSave();
                    }
                }
            } else if (id == R.id.deleteButton) {

                removeMaterial();
            } else if (id == R.id.discloseimage_scan) {
                scanArticle();
            }
        }
    };

    /**
     * Writes a correction transaction into the target warehouse: the selected warehouse, else the
     * fallback warehouse. It returns false and writes nothing when the article or the warehouse
     * cannot be found by code. The transaction gets a new id, the current time, the selected
     * location and the dirty flag, and is written with replaceObject.
     */
    private boolean correction(BigDecimal amount) {

        Article article;
        String warehouseID = null;

        article = NemoApplication.dbHelper.getArticle(mMaterial.article.externalcode);
        Warehouse warehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
        WarehouseLocation warehouseLocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();
        if (warehouse!=null) {
            warehouseID = warehouse.getExternalcode();
        } else if (mOwnWareHouse!=null) {
            warehouseID = mOwnWareHouse.getExternalwarehouseid();
        }

        Warehouse targetWarehouse = null;

        if (warehouseID!=null)
            targetWarehouse = NemoApplication.dbHelper.getWarehouseByExternalCode(warehouseID);

        if ((article!=null) && (targetWarehouse!=null)) {

            TransactionRegistration correction = new TransactionRegistration();

            correction.setId(UUID.randomUUID());
            correction.timestamp = Time.now();
            correction.amount = amount;
            correction.type = "Correction";
            correction.article = new LogisticsArticle(article);
            correction.warehousein = new LogisticsWarehouse(targetWarehouse);
            correction.warehousein.warehouselocation = warehouseLocation;
            correction.setDirty(true);

            NemoApplication.dbHelper.replaceObject(correction);

            return true;
        } else
            return false;

    }

    /**
     * Only requests the camera permission; the launcher callback registered in onCreate opens the
     * scanner once it is granted.
     */
    private void scanArticle(){
        if (getActivity() == null)
            return;
        String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };

        mActivityResultLauncher.launch(permissions);
    }

    /**
     * In order mode the article goes into the current item, or into a new item with amount 1. In
     * task mode with grouping, a registration for the article in the selected warehouse is reused.
     * Without a registration, a new one takes the typed amount, or 1 when that is missing, zero or
     * negative: 0 becomes 1, 2 stays 2. An existing registration keeps its amount and gets the new
     * article.
     */
    private void articleFound(Article article, BigDecimal amount) {

        if (mOrder !=null) {
            if (mOrderItem==null)
                mOrderItem = new OrderItemRegistration(Time.now(), new BigDecimal(1), article);
            else
                mOrderItem.setArticle(article);
        } else {
            Warehouse warehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
            String warehouseID = null;
            if (warehouse!=null) {
                warehouseID = warehouse.getExternalcode();
            }
            if (NemoApplication.getSettings().groupMaterialRegistrations())
                mMaterial = mTask.getRegistrations().getMaterialByArticleExternal(article.externalcode, warehouseID);

            if (mMaterial==null) {
                mMaterial = new ArticleRegistration(article);
                mMaterial.amount = ((amount == null) || (amount.compareTo(new BigDecimal(0)) <= 0)) ? new BigDecimal(1) : amount;

                if (warehouse != null)
                    mMaterial.warehouseid = warehouseID;
            } else {

                mMaterial.setArticle(article);
            }
            mArticle = article;
        }

        fillForm();

    }

    /**
     * Copies the form into the edited object and stores it, returning true only when something was
     * written. In task mode with a limit, an amount above the limit opens the amount dialog and
     * nothing is saved. For example, amount 7 with stock 5 asks again, while amount 5 saves.
     */
    private boolean saveMaterial(BigDecimal inventory) {

        Warehouse warehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
        WarehouseLocation warehouseLocation = (WarehouseLocation) mFieldWarehouseLocation.getSelectedItem();
        mArticleAmount.setError(null);

        if (getContext()!=null) {
            if ((mMaterial != null) && (inventory != null) && (this.mArticleAmount.getValue().compareTo(inventory) > 0)) {

                Dialogs.EditAmount(
                        getContext(),
                        Translation.Translate(getContext(), R.string.inventory),
                        Translation.Translate(getContext(), R.string.inventory_too_low),
                        inventory, Translation.Translate(getContext(), R.string.cancel),
                        Translation.Translate(getContext(), R.string.ok),
                        this.onAmountChanged);

                return false;
            } else if (mMaterial != null) {

                if (mArticlePrice != null)
                    mMaterial.article.price = mArticlePrice.getValue();
                if (mArticleDescription != null)
                    mMaterial.article.description = mArticleDescription.getValue();
                mMaterial.amount = this.mArticleAmount.getValue();
                mMaterial.timestamp = Time.now();
                // Warehouse and location are written only when a warehouse is selected and the
                // registration allows a change, so a locked registration keeps its stored values.
                if ((warehouse != null) && mMaterial.warehouseChangeAllowed()) {
                    mMaterial.warehouseid = warehouse.getExternalcode();
                    mMaterial.warehouselocation = warehouseLocation != null ? warehouseLocation.externalcode : null;
                }
                if (mComments != null)
                    mMaterial.comments = !mComments.getValue().isEmpty() ? mComments.getValue() : null;
                if ((mInstallation!=null) && (NemoApplication.getSettings().materialInstallation())) {
                    Installation installation = (Installation) mInstallation.getSelectedItem();
                    mMaterial.setInstallation(installation);
                }
                mMaterial.setDirty(true);

                // saveRegistration returns the task, which replaces mTask so that later grouping
                // lookups and deletes use the stored registrations.
                mTask = NemoApplication.dbHelper.saveRegistration(mMaterial, mTask._id);

                return true;
            } else if (mOrderItem != null) {
                if (mArticlePrice != null)
                    mOrderItem.article.price = mArticlePrice.getValue();
                if (mArticleDescription != null)
                    mOrderItem.article.description = mArticleDescription.getValue();

                mOrderItem.amount = this.mArticleAmount.getValue();
                mOrderItem.timestamp = Time.now();

                // contains and indexOf use the item's equals: an item already in the list is
                // replaced at its place, and a new one is appended. The whole order is then
                // rewritten.
                if (mOrder.items.contains(mOrderItem))
                    mOrder.items.set(mOrder.items.indexOf(mOrderItem), mOrderItem);
                else
                    mOrder.items.add(mOrderItem);

                NemoApplication.dbHelper.replaceObject(mOrder);

                return true;
            }
        }

        return false;
    }

    /**
     * Asks for confirmation, then deletes the task registration or removes the item and rewrites
     * the order, and closes the screen. Nothing happens when neither is set. An item not yet in
     * the order leaves the list unchanged, but the order is still rewritten.
     */
    private void removeMaterial() {
        if (getContext()==null)
            return;

        if (mMaterial != null) {

            Dialogs.Confirm(getContext(),
                    Translation.Translate(getContext(), R.string.warning),
                    Translation.Translate(getContext(), R.string.delete_warning),
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    v -> {
                        if (v.getId() == R.id.okButton) {
                            NemoApplication.dbHelper.deleteRegistration(mMaterial, mTask._id);
                            goBack();
                        }
                    });

        } else if (mOrderItem != null) {
            Dialogs.Confirm(getContext(),
                    Translation.Translate(getContext(), R.string.warning),
                    Translation.Translate(getContext(), R.string.delete_warning),
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    v -> {
                        if (v.getId() == R.id.okButton) {
                            mOrder.items.remove(mOrderItem);
                            NemoApplication.dbHelper.replaceObject(mOrder);
                            goBack();
                        }
                    });
        }
    }

    /**
     * Redraws both columns from mMaterial, else mOrderItem. Every dynamic view is removed and
     * recreated, so mArticleAmount, mComments, mTotalPrice and an editable price field refer to
     * new views afterwards. It then selects the warehouse and installation, computes the total,
     * attaches listeners and enables or disables the buttons.
     */
    public void fillForm() {

        LinearLayout firstColumn = mMaterialEditView.findViewById(R.id.edit_material_1);
        LinearLayout secondColumn = mMaterialEditView.findViewById(R.id.edit_material_2);
        LabeledTextView articleView = mMaterialEditView.findViewById(R.id.articleCode);

        firstColumn.removeAllViews();
        secondColumn.removeAllViews();

        BigDecimal amount = new BigDecimal(0);
        RegisteredArticle article = mMaterial != null ? mMaterial.article : ((mOrderItem!=null) ? mOrderItem.article : null);

        if (article!=null) {

            // A read-only description is shown as a plain value in the second column. An editable
            // one is limited to 255 characters and may span several lines.
            if (NemoApplication.getSettings().isArticleDescriptionReadonly()) {
                Utils.Views.addLabeledValue(getActivity(), secondColumn, R.string.description, article.description);
            } else {
                mArticleDescription = Utils.Views.addLabeledEditText(getActivity(), firstColumn, R.string.description, article.description);
                mArticleDescription.setMaxLength(255);
                mArticleDescription.setSingleLine(false);
            }
        }

        // The amount comes from the registration, else the item, else zero for an empty form.
        amount = mMaterial != null ? mMaterial.amount : ((mOrderItem!=null) ? mOrderItem.amount : new BigDecimal(0));
        mArticleAmount = Utils.Views.addLabeledEditNumber(getActivity(), firstColumn, R.string.amount, amount);
        // The amount range is 0 to 1000, or -1000 to 1000 when negative material amounts are
        // allowed, and the matching digit filter is applied.
        mArticleAmount.setMax(1000);
        if (NemoApplication.getSettings().negativeAmountMaterial()) {
            mArticleAmount.setMin(-1000);
            mArticleAmount.setFilters(new InputFilter[]{new NegativeDecimalDigitsInputFilter(3, 2)});
        } else {
            mArticleAmount.setMin(0);
            mArticleAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        }
        // Price and total rows appear only when prices are shown and an article exists. A
        // read-only price is formatted to two decimals, with zero when missing.
        if ((NemoApplication.getSettings().showArticlePrices()) && (article != null) && (getContext() != null)) {

            if (NemoApplication.getSettings().isArticlePriceReadonly()) {
                DecimalFormat f = new DecimalFormat("0.00");
                String articlePrice = article.price != null ? f.format(article.price) : f.format(0);

                LabeledTextView tv = Utils.Views.addLabeledValue(getActivity(), firstColumn, R.string.price, Utils.join(" ", Translation.Translate(getContext(), R.string.currency_symbol), articlePrice));

                if (tv!=null) {
                    tv.setContentAlign(LabeledTextView.align_center);
                    int textMargin = (int) Utils.Views.getDpPixels(getContext(), 5);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    llp.setMargins(0, textMargin, 0,0);
                    tv.setLayoutParams(llp);
                }
            } else {
                mArticlePrice = Utils.Views.addLabeledEditNumber(getContext(), firstColumn, R.string.price, article.price != null ? article.price : new BigDecimal(0));
                mArticlePrice.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
                mArticlePrice.setMin(0);
            }

            // The total starts at zero; updateTotal fills it at the end of this method.
            mTotalPrice = Utils.Views.addLabeledValue(getContext(), secondColumn, R.string.total_cost, new BigDecimal(0));

            if (mTotalPrice!=null) {
                mTotalPrice.setContentAlign(LabeledTextView.align_center);
                int textMargin = (int) Utils.Views.getDpPixels(getContext(), 5);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                llp.setMargins(0, textMargin, 0, 0);
                mTotalPrice.setLayoutParams(llp);
            }
        }

        // A mandatory comment adds the field even when comment entry is switched off, and its
        // label ends in an asterisk.
        if ((mArticle != null) && (mArticle.freecontent != null) && (mArticle.freecontent.getDocument()!=null) && mArticle.freecontent.getDocument().optBoolean("commentmandatory", false)) {
            String labelText = Utils.join(" ", Translation.Translate(getContext(), R.string.comment), "*");
            mComments = Utils.Views.addLabeledEditText(getActivity(), firstColumn, labelText, mMaterial != null ? mMaterial.comments : null);
        } else if (NemoApplication.getSettings().materialComments()) {
            mComments = Utils.Views.addLabeledEditText(getActivity(), firstColumn, R.string.comment, mMaterial != null ? mMaterial.comments : null);
        }

        if (article != null) {
            articleView.setContentText(article.externalcode);

            // The master article supplies the group, the packaging for the amount label and its
            // comment. Only the barcode is shown when it is missing.
            Article mas = article.externalcode!=null ? NemoApplication.dbHelper.getArticle(article.externalcode) : null;
            if (mas!=null) {
                Utils.Views.addLabeledValue(getActivity(), secondColumn, R.string.article_group, mas.getGroup().getName());

                ArticlePackaging packaging = null;
                // Usage packaging wins when it has a type or a unit; otherwise the article's
                // packaging is used. The amount label then reads type, amount and unit joined by
                // spaces.
                if ((mas.getUsage() != null) && ((mas.getUsage().getType() != null) || (mas.getUsage().getUnit() != null))) {
                    packaging = mas.getUsage();
                } else {
                    packaging = mas.getPackaging();
                }
                if (packaging!=null)
                    mArticleAmount.setLabelText(Utils.join(" ", packaging.getType(), packaging.getAmount(), packaging.getUnit()));
            }
            Utils.Views.addLabeledValue(getActivity(), secondColumn, R.string.barcode, article.barcode);
            if (mas!=null)
                Utils.Views.addLabeledValue(getActivity(), secondColumn,R.string.comment, mas.comments);
        }
        else {
            articleView.setContentText(null);
        }

        // The registration's warehouse, else the fallback warehouse, is selected by an exact,
        // case-sensitive code match. Its locations are then loaded with the stored location
        // preselected.
        if ((NemoApplication.getSettings().chooseWarehouse().enabled()) && (mOrder ==null)) {
            mFieldWarehouse.setAdapter(mWarehouseSpinnerAdapter);

            String mWarehouseID = null;
            if ((mMaterial != null) && (mMaterial.warehouseid != null))
                mWarehouseID = mMaterial.warehouseid;
            else {
                if (mOwnWareHouse != null) {
                    mWarehouseID = mOwnWareHouse.getExternalwarehouseid();
                }
            }

            if (mWarehouseID != null) {
                for (Warehouse w : allwarehouses) {
                    if ((w.getExternalcode() != null) && (w.getExternalcode().equals(mWarehouseID))) {
                        mFieldWarehouse.setSelection(mWarehouseSpinnerAdapter.getPosition(w));
                        warehouseLocations(mFieldWarehouseLocation, mMaterialEditView.findViewById(R.id.warehouse_location), w, article != null ? article.externalcode : null, mMaterial != null ? mMaterial.warehouselocation : null);
                        break;
                    }
                }
            }
            // Both spinners are locked when the registration does not allow a warehouse change.
            if (mMaterial != null) {
                mFieldWarehouse.setEnabled(mMaterial.warehouseChangeAllowed());
                mFieldWarehouseLocation.setEnabled(mMaterial.warehouseChangeAllowed());
            }
        } else {
            // Outside warehouse choice, the locations are loaded with no warehouse and no article.
            warehouseLocations(mFieldWarehouseLocation, mMaterialEditView.findViewById(R.id.warehouse_location), null, null);
        }

        if ((mTask!=null) && (NemoApplication.getSettings().materialInstallation()) && (mOrder==null) && (mInstallation!=null)) {

            ChildInstallationAdapter ia;

            // Without customer installations or an activity, the row is hidden and mInstallation
            // is set to null, so validate and saveMaterial skip the installation.
            if ((mTask.getCustomerDetails()==null) || (mTask.getCustomerDetails().installations==null) || (mTask.getCustomerDetails().installations.isEmpty()) || (getActivity()==null)) {
                mMaterialEditView.findViewById(R.id.installation).setVisibility(View.GONE);
                mInstallation = null;
            } else {

                // Task installations are preferred, shown with the child adapter. Otherwise a copy
                // of the customer's installations is shown in a plain spinner with an empty first
                // entry that has no parent.
                List<Installation> installationList = mTask.getInstallations();
                if (!installationList.isEmpty()) {
                    Collections.sort(installationList);
                    // Empty entry under the same parent as the first installation
                    Installation emptyInstallation = new Installation();
                    emptyInstallation.parent = installationList.get(0).parent;
                    emptyInstallation.parentinstallation = installationList.get(0).parentinstallation;
                    installationList.add(0, emptyInstallation);

                    ia = new ChildInstallationAdapter(getActivity(), installationList);
                    mInstallation.setAdapter(ia);
                } else {
                    installationList = new ArrayList<>(mTask.getCustomerDetails().installations);
                    Collections.sort(installationList);
                    Installation emptyInstallation = new Installation();
                    installationList.add(0, emptyInstallation);

                    ArrayAdapter<Installation> installationsAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, installationList);
                    mInstallation.setAdapter(installationsAdapter);
                }
                // Position 0, the empty entry, is used when no installation is stored. The bounds
                // check skips a -1 index when the stored installation is not in the list.
                int position = 0;
                Installation installation;
                if ((mMaterial!=null) && mMaterial.getInstallationExternalCode()!=null) {
                    installation = Installation.getInstallationByExternalCode(mMaterial.getInstallationExternalCode(), installationList);
                    if (installation!=null) {
                        position = installationList.indexOf(installation);
                    }
                }

                if ((position > -1) && (position<installationList.size()))
                    mInstallation.setSelection(position);

                mMaterialEditView.findViewById(R.id.installation).setVisibility(View.VISIBLE);

            }
        } else {
            mMaterialEditView.findViewById(R.id.installation).setVisibility(View.GONE);
            mInstallation = null;
        }

        // The total is computed first, then the update listeners are attached to the newly created
        // fields.
        updateTotal();

        mArticleAmount.setOnNumberUpdatedListener(onNumberUpdated);
        if (mArticlePrice != null)
            mArticlePrice.setOnNumberUpdatedListener(onNumberUpdated);

        // Save and delete are enabled only when there is a registration or an item to act on.
        if ((mMaterial != null) || (mOrderItem != null)) {
            mMaterialEditView.findViewById(R.id.deleteButton).setEnabled(true);
            mMaterialEditView.findViewById(R.id.saveButton).setEnabled(true);
        } else {
            mMaterialEditView.findViewById(R.id.deleteButton).setEnabled(false);
            mMaterialEditView.findViewById(R.id.saveButton).setEnabled(false);
        }

    }

    /**
     * Packs the task id under the key TASKID, which this class does not read itself, and the other
     * ids under the class's keys. Any id may be null.
     */
    public static BaseFragment newInstance(UUID taskID, UUID materialid, UUID articleid, UUID plannedmaterialid, UUID orderid, UUID orderitemid, UUID warehouseid) {
        BaseFragment fragment = new MaterialEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskID);
        args.putSerializable(MATERIALID, materialid);
        args.putSerializable(ARTICLEID, articleid);
        args.putSerializable(PLANNEDMATERIALID, plannedmaterialid);
        args.putSerializable(ORDERID, orderid);
        args.putSerializable(ORDERITEMID, orderitemid);
        args.putSerializable(WAREHOUSEID, warehouseid);
        fragment.setArguments(args);
        return fragment;
    }
}
