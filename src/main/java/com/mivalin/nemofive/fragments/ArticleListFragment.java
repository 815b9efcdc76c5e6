/*
 * Shows a searchable list of articles from the local database and opens an edit screen for the
 * chosen one, either a material line for a task or order or a stock transaction. onCreateView
 * reads the arguments bundle and builds the warehouse and article group spinners. fillList then
 * queries the database with the text filter, group and warehouse, and binds the cursor to the
 * list. Typed text refills the list after a 600 ms pause, while text ending in a newline is
 * handled at once as a barcode scan, or as a tab and carriage-return batch that is saved as
 * registrations. With keepMaterialSearch set, onPause writes the search text and group back into
 * the arguments so the next view restores them.
 */
package com.mivalin.nemofive.fragments;

import adapters.NemoDbAdapter;
import adapters.NemoSimpleCursorAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.Task;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticleGroup;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.Preferences;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.OrderRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;
import views.MultiSpinner;

public class ArticleListFragment extends BaseFragment {

    /**
     * Keys of the arguments Bundle. newInstance writes all but SEARCHSTRING and ARTICLEGROUP,
     * which onPause adds and onCreateView reads back.
     */
    private static final String
            TASK = "TASK",
            ORDER = "ORDER",
            TRANSACTION = "TRANSACTION",
            TRANSACTIONTYPE = "TRANSACTIONTYPE",
            ARTICLEGROUP = "ARTICLEGROUP",
            SEARCHSTRING = "SEARCHSTRING",
            WAREHOUSEID = "WAREHOUSEID";

    /**
     * Cursor behind the list adapter, or the cursor of a barcode with several matches. It is
     * closed in onDestroy, and closed in fillList only while no adapter exists yet.
     */
    private Cursor mArticleCursor;

    private Task mTask;
    private OrderRegistration mOrder;
    private String mTransactionType;
    private MultiSpinner mFieldWarehouse;
    private ClearEditText mFilterTextView;
    private ListView mArticleListView;
    private MultiSpinner mGroupSpinner;
    /**
     * Group name passed to filterArticles; null means all groups, which is spinner position 0.
     */
    private String mArticleGroupName;
    private Warehouse mSelectedWarehouse;
    /**
     * Set while articleGroupDropDown selects the starting group, telling groupSelected to skip its
     * refill.
     */
    private boolean mNoSelectGroup;
    /**
     * External code last chosen in the warehouse spinner. It outlives the view and takes priority
     * over the stored preference when warehouseDropDown runs again.
     */
    private String mSelectWarehouse;
    /**
     * Warehouse id given by the caller; for a transaction it fixes the warehouse used when
     * filtering.
     */
    private UUID mWarehouseId;
    /**
     * True while setFilterFocus edits the text, so afterTextChanged runs no search.
     */
    private boolean mBlockChangeEvent;
    private boolean isTransaction;
    /**
     * Pending delayed search; it is cancelled on each edit and in onDestroy.
     */
    private Timer mTimer;

    private ActivityResultLauncher<String[]> mActivityResultLauncher;
    /**
     * Computed in warehouseDropDown. When true, fillList limits articles to a warehouse and scans
     * demand a selected warehouse.
     */
    private boolean mApplyInventoryFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("ArticleListFragment");
        // The permission launcher is registered in onCreate because result launchers must be
        // registered before the fragment starts. The scanner opens only when every requested
        // permission is granted.
        mActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // With an empty result map the loop does not run and the flag stays true.
                    boolean allPermissionGranted = true;
                    for (boolean b : result.values()) {
                        allPermissionGranted = allPermissionGranted && b;
                    }
                    if (allPermissionGranted) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(BarcodeScanFragment.newInstance());
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mNoSelectGroup = false;


        // The layout is inflated into a FrameLayout wrapper, and the wrapper is what the fragment
        // returns.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());

        String searchString = null;
        String artGroup = null;

        // Missing arguments read as null, and TRANSACTION reads as false.
        if (getArguments() != null) {
            mTask = (Task) getArguments().getSerializable(TASK);
            mOrder = (OrderRegistration) getArguments().getSerializable(ORDER);
            isTransaction = getArguments().getBoolean(TRANSACTION, false);
            mTransactionType = getArguments().getString(TRANSACTIONTYPE);
            mWarehouseId = (UUID) getArguments().getSerializable(WAREHOUSEID);
            searchString = getArguments().getString(SEARCHSTRING);
            artGroup = getArguments().getString(ARTICLEGROUP);

        }
        View view = inflater.inflate(R.layout.articlelist, frameLayout, false);

        frameLayout.addView(view);

        mGroupSpinner = view.findViewById(R.id.spinner_articlegroup);
        mFieldWarehouse = view.findViewById(R.id.spinner_warehouse);

        mFilterTextView = view.findViewById(R.id.filter_article);
        mArticleListView = view.findViewById(R.id.list_article);
        DiscloseImageView discloseImage = view.findViewById(R.id.discloseimage_scan);

        // The warehouse spinner is built first because warehouseDropDown computes
        // mApplyInventoryFilter, which fillList and scanning depend on.
        warehouseDropDown(inflater);
        articleGroupDropDown(inflater, artGroup);


        // Articles can be picked, scanned or searched only for an order, a transaction, or a task
        // that is started or of class "Timesheet". Otherwise the filter box gets no listener and
        // the scan icon is hidden.
        if (mOrder != null || isTransaction || (mTask != null && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")))) {
            mArticleListView.setOnItemClickListener(articleSelected);


            if (NemoApplication.getSettings().isBarcodeEnabled()) {
                discloseImage.setOnClickListener(onclick);
                if (getActivity() != null) {
                    // A scanned barcode comes back as a fragment result. A newline is appended so
                    // afterTextChanged treats it as a scan, e.g. "12345" becomes "12345\n".
                    getActivity().getSupportFragmentManager().setFragmentResultListener("barcodescanned", getViewLifecycleOwner(), (requestKey, result) -> {
                        String barcode = result.getString("barcode");
                        if (barcode != null) {
                            setFilterText(String.join("", barcode, "\n"));
                        }
                    });
                }
            } else {
                discloseImage.setVisibility(View.GONE);
            }

            mFilterTextView.addTextChangedListener(filterChange);
            // Posted so focus is requested after layout; the box is emptied unless
            // keepMaterialSearch is on.
            mFilterTextView.post(() -> setFilterFocus(!NemoApplication.getSettings().keepMaterialSearch()));

        } else {
            discloseImage.setVisibility(View.GONE);
        }

        // The list is filled first; restoring the saved text afterwards goes through the text
        // watcher when one was attached.
        fillList();

        if (NemoApplication.getSettings().keepMaterialSearch() && searchString != null) {
            setFilterText(searchString);
        }

        return frameLayout;
    }

    /**
     * Fills the group spinner in sorted order with an "all groups" entry at position 0. It selects
     * the group named by the argument, else the default group from settings, else position 0.
     * Matching ignores case; if no group matches, the spinner keeps its first item.
     */
    private void articleGroupDropDown(LayoutInflater inflater, String articleGroup) {
        List<ArticleGroup> list = NemoApplication.dbHelper.getArticleGroups();
        Collections.sort(list);

        ArticleGroup all = new ArticleGroup();
        all.setName(Translation.Translate(inflater.getContext(), R.string.all_groups));

        // Position 0 is the no-filter entry; groupSelected and fillList both treat it as meaning
        // no group.
        list.add(0, all);

        ArrayAdapter<ArticleGroup> adapter = new ArrayAdapter<ArticleGroup>(inflater.getContext(),
                R.layout.spinner_item, list);

        mGroupSpinner.setAdapter(adapter);

        mGroupSpinner.setOnItemSelectedListener(groupSelected);

        if ((articleGroup == null || articleGroup.isEmpty()) && !NemoApplication.getSettings().defaultArticleGroup().isEmpty()) {
            articleGroup = NemoApplication.getSettings().defaultArticleGroup();
        }

        if (articleGroup == null || articleGroup.isEmpty()) {
            mGroupSpinner.setSelection(0);
        } else {
            for (ArticleGroup ag : list) {
                if (ag.getName() != null && ag.getName().equalsIgnoreCase(articleGroup)) {
                    // The finally block clears the flag even if setSelection throws.
                    try {
                        mNoSelectGroup = true; // Dont fill list on selection
                        mGroupSpinner.setSelection(adapter.getPosition(ag));
                    } finally {
                        mNoSelectGroup = false;
                    }
                }
            }
        }
    }

    /**
     * Decides whether articles are filtered by warehouse. If so, it shows all warehouses sorted,
     * with a placeholder at position 0, and preselects one. The order of preference is the
     * warehouse chosen earlier in this fragment, then the "warehouse" preference, then the own
     * warehouse when choosing is not mandatory. Without any of these it uses the passed
     * mWarehouseId, else the placeholder.
     */
    private void warehouseDropDown(LayoutInflater inflater) {

        // Example: a material list with warehouseArticleFilter on gives true. A transaction of
        // type "Transfer" with transferfrom set gives false, so the spinner is hidden. Any
        // transaction type other than "Transfer" gives true.
        mApplyInventoryFilter = (NemoApplication.getSettings().warehouseArticleFilter() && !isTransaction) // its configured to use the warehouse filter - only allowed for materials
                || (mTransactionType != null && !mTransactionType.equals("Transfer"))
                || (isTransaction && !NemoApplication.getSettings().transferfrom());

        // A transaction that already has a warehouse id gets no spinner; fillList then uses
        // mWarehouseId directly.
        if (mApplyInventoryFilter && (!isTransaction || mWarehouseId == null)) {
            String warehouse = Preferences.getString("warehouse", null);

            if (mSelectWarehouse != null) {
                warehouse = mSelectWarehouse;
            } else if (warehouse == null) {
                if (!NemoApplication.getSettings().chooseWarehouse().mandatory()) {
                    OwnWarehouse wh = NemoApplication.dbHelper.getOwnWarehouse();
                    if (wh != null) {
                        warehouse = wh.getExternalwarehouseid();
                    }
                } else {
                    warehouse = null;
                }
            }

            List<Warehouse> list = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);

            OwnWarehouse own = NemoApplication.dbHelper.getOwnWarehouse();

            // The own warehouse is flagged active in the list, matched by external code ignoring
            // case; only the first match is flagged.
            if (own != null) {
                for (Warehouse listedWarehouse : list) {
                    if (listedWarehouse != null && listedWarehouse.getExternalcode() != null && listedWarehouse.getExternalcode().equalsIgnoreCase(own.getExternalwarehouseid())) {
                        listedWarehouse.active = true;
                        break;
                    }
                }
            }

            // Sorting happens before the placeholder is inserted, so the placeholder stays at
            // position 0.
            Collections.sort(list);
            list.add(0, new Warehouse(Translation.Translate(inflater.getContext(), R.string.warehouse)));
            ArrayAdapter<Warehouse> adapter = new ArrayAdapter<>(inflater.getContext(),
                    R.layout.spinner_item, list);

            mFieldWarehouse.setAdapter(adapter);

            Warehouse wh = null;

            // The preferred warehouse is matched by exact, case-sensitive external code. If
            // nothing matches, the spinner keeps its default position.
            if (warehouse != null) {

                for (Warehouse w : list) {
                    if (w.getExternalcode() != null && w.getExternalcode().equals(warehouse)) {
                        wh = w;
                        break;
                    }
                }
                if (wh != null) {
                    mFieldWarehouse.setSelection(adapter.getPosition(wh));
                }
            } else if (mWarehouseId != null) {
                for (Warehouse w : list) {
                    if (w.getId().equals(mWarehouseId)) {
                        wh = w;
                        break;
                    }
                }
                if (wh != null) {
                    mFieldWarehouse.setSelection(adapter.getPosition(wh));
                }
            } else {
                mFieldWarehouse.setSelection(0);
            }

            // Only with warehouseArticleFilter does changing the spinner refill the list.
            // Otherwise the selection is still read when scanning and when an article is chosen.
            if (NemoApplication.getSettings().warehouseArticleFilter()) {
                mFieldWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                        Warehouse warehouse = (Warehouse) mFieldWarehouse.getAdapter().getItem(arg2);
                        // Remembered so that a recreated view preselects the same warehouse.
                        mSelectWarehouse = warehouse != null ? warehouse.getExternalcode() : null;

                        fillList();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        mSelectWarehouse = null;
                        fillList();
                    }
                });
            }
            mFieldWarehouse.setVisibility(View.VISIBLE);

        } else {
            mFieldWarehouse.setVisibility(View.GONE);
        }
    }


    /**
     * The values go into the arguments bundle rather than savedInstanceState, so they are there
     * when onCreateView runs again after the fragment returns from the back stack.
     */
    @Override
    public void onPause() {
        if (NemoApplication.getSettings().keepMaterialSearch() && getArguments() != null) {
            getArguments().putString(SEARCHSTRING, mFilterTextView.getText().toString());

            ArticleGroup ag = (ArticleGroup) mGroupSpinner.getSelectedItem();
            if (ag != null) {
                getArguments().putString(ARTICLEGROUP, ag.getName());
            }


        }
        super.onPause();
    }


    /**
     * Refills the list only when the group actually changes. Position 0 clears mArticleGroupName,
     * any other position sets it to that group's name, and reselecting the same group does
     * nothing.
     */
    private final AdapterView.OnItemSelectedListener groupSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (!mNoSelectGroup) {
                ArticleGroup ag = (ArticleGroup) mGroupSpinner.getSelectedItem();

                if (arg2 == 0) {
                    if (mArticleGroupName != null) {
                        mArticleGroupName = null;
                        fillList();
                    }
                } else if (ag != null && ag.getName() != null) {
                    if (!ag.getName().equals(mArticleGroupName)) {
                        mArticleGroupName = ag.getName();
                        fillList();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * The adapter's item is the cursor moved to the clicked row, so its "_id" column gives the
     * article id.
     */
    private final AdapterView.OnItemClickListener articleSelected = (parent, view, position, id) -> {
        UUID articleID;

        view.setSelected(true);

        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        articleID = NemoDbAdapter.getFieldUUID(cursor, "_id");

        articleSelected(articleID);

    };


    /**
     * The scan icon asks for the camera permission; the callback registered in onCreate opens the
     * scanner once it is granted.
     */
    private final View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {

                if (v.getId() == R.id.discloseimage_scan) {

                    String[] permissions = {android.Manifest.permission.CAMERA};
                    mActivityResultLauncher.launch(permissions);

                }
            }
        }
    };


    /**
     * Accepts an optional sign, digits and at most one decimal point followed by at least one
     * digit. "3", "-2.5" and ".5" pass; "3.", "1,5" and "" fail.
     */
    private boolean isNumber(String s) {

        return s.matches("[-+]?[0-9]*\\.?[0-9]+");
    }


    /**
     * Each edit cancels the pending timer. Text ending in a newline is handled at once as a scan.
     * Other text schedules fillList 600 ms later, so only the last edit in a burst queries the
     * database.
     */
    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            if (mTimer != null) {
                LogInstrumentation.i("ArticleList", "Cancel timer");
                // A cancelled Timer cannot schedule again, which is why afterTextChanged creates a
                // new one for each edit.
                mTimer.cancel();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (!mBlockChangeEvent) {

                String searchstring = s.toString();

                // Task type narrows lookups only when masterdataTaskType is on; supplier narrows
                // them to the order's supplier.
                final String tasktype = NemoApplication.getSettings().masterdataTaskType() ? (mTask != null ? mTask.getTaskType() : null) : null;
                final String supplier = mOrder != null && mOrder.supplier != null ? mOrder.supplier : null;


                if (mArticleListView != null && mArticleListView.getAdapter() != null) {

                    if (searchstring.endsWith("\n")) {
                        LogInstrumentation.i("ArticleList", "Barcode scan " + searchstring);

                        // When warehouse filtering applies, a scan needs a chosen warehouse.
                        // Position 0 is the placeholder and counts as none, so the alert is shown
                        // and the scan is dropped. If the spinner is empty, the warehouse fillList
                        // last resolved is kept.
                        if ((NemoApplication.getSettings().warehouseArticleFilter() || isTransaction) && mApplyInventoryFilter) {

                            if (mFieldWarehouse.getAdapter() != null && !mFieldWarehouse.getAdapter().isEmpty()) {
                                mSelectedWarehouse = Integer.valueOf(0).equals(mFieldWarehouse.getSelectedItemPosition()) ? null : (Warehouse) mFieldWarehouse.getSelectedItem();
                            }
                            if (mSelectedWarehouse == null && getContext() != null) {
                                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.select_warehouse), Translation.Translate(getContext(), R.string.ok), null);
                                return;
                            }
                        }

                        // A tab together with a carriage return marks a batch: the text is split
                        // on "\r" and each line reads amount, tab, barcode. For example, the line
                        // "2\t12345" gives amount "2" and barcode "12345". Lines whose amount is
                        // not a number are skipped without being reported.
                        if (searchstring.contains("\t") && searchstring.contains("\r")) {

                            if (!isTransaction && mTask != null) {
                                List articleRegistrations = new ArrayList<>();
                                String[] lines = searchstring.split("\r");
                                List<String> notFound = new ArrayList<>();
                                for (String line : lines) {
                                    if (line.contains("\t")) {
                                        String amount = line.substring(0, line.indexOf("\t"));
                                        if (isNumber(amount)) {
                                            String barcode = line.substring(line.indexOf("\t") + 1);


                                            Cursor c = NemoApplication.dbHelper.getArticlesByBarcode(barcode, supplier, mSelectedWarehouse != null ? mSelectedWarehouse.getExternalcode() : null, tasktype);

                                            // Only a barcode with exactly one match is registered;
                                            // no match or several matches put it on the not-found
                                            // list.
                                            if (c != null && c.getCount() == 1) {
                                                c.moveToFirst();

                                                Article a = Article.getInstance(c);

                                                ArticleRegistration pa = new ArticleRegistration(new BigDecimal(amount), a);
                                                articleRegistrations.add(pa);
                                            } else {
                                                notFound.add(barcode);
                                            }

                                            if (c != null) {
                                                c.close();
                                            }
                                        }
                                    }
                                }

                                // All found lines are saved in one call against the task. The
                                // screen then goes back even when some barcodes were not found.
                                if (!articleRegistrations.isEmpty()) {
                                    NemoApplication.dbHelper.saveRegistrations(articleRegistrations, mTask._id);
                                }

                                if (!notFound.isEmpty() && getContext() != null) {
                                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
                                            Utils.join(" ", Translation.Translate(getContext(), R.string.article_not_found), Utils.join(", ", notFound.toArray())),
                                            Translation.Translate(getContext(), R.string.ok), null);

                                }

                                mFilterTextView.setText("");
                                goBack();
                            } else if (getContext() != null) {

                                // Transactions, and screens without a task, take one article at a
                                // time, so batch input is refused.
                                Dialogs.Alert(getContext(), Translation.Translate(getContext(),R.string.warning), Translation.Translate(getContext(), R.string.multiple_articles_not_allowed), Translation.Translate(getContext(), R.string.ok),null);

                            }
                        } else { // Scan of 1 article
                            // For a single scan the newline is removed and surrounding whitespace
                            // trimmed before the lookup.
                            String barcode = searchstring.replace("\n", "").trim();

                            Cursor c = NemoApplication.dbHelper.getArticlesByBarcode(barcode, supplier, mSelectedWarehouse != null ? mSelectedWarehouse.getExternalcode() : null, tasktype);


                            // No match: an alert is shown and the box is cleared and focused; the
                            // alert's button only refocuses, without clearing.
                            if (c == null || c.getCount() < 1) {
                                if (getContext() != null) {
                                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
                                            Utils.join(" ", Translation.Translate(getContext(), R.string.article_not_found), barcode),
                                            Translation.Translate(getContext(), R.string.ok), v -> setFilterFocus(false));
                                }

                                setFilterFocus(true);

                                if (c != null) {
                                    c.close();
                                }
                                return;
                            } else if (c.getCount() > 1) {
                                ((NemoSimpleCursorAdapter) mArticleListView.getAdapter()).changeCursor(c);
                                // Several matches: the list shows only these matches. The field
                                // keeps the cursor so onDestroy or a later changeCursor closes it,
                                // and the scanned text stays in the box.
                                mArticleCursor = c;

                                if (getContext() != null) {
                                    Dialogs.Alert(getContext(), Translation.Translate(getContext(),R.string.warning), Translation.Translate(getContext(), R.string.multiple_articles_found), Translation.Translate(getContext(), R.string.ok), v -> setFilterFocus(false));
                                }

                                return;
                            }

                            // Exactly one match: its id is read, the cursor is closed and the edit
                            // screen opens. Clearing the box afterwards schedules an ordinary
                            // refill.
                            c.moveToFirst();

                            UUID aid = NemoDbAdapter.getFieldUUID(c, "_id");
                            c.close();

                            articleSelected(aid);
                            mFilterTextView.setText("");

                        }
                    } else {
                        mTimer = new Timer();

                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // The Timer runs on its own thread, so the work is handed to the
                                // UI thread. It is skipped when the fragment has no activity or
                                // its list view was released.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        if (mArticleListView != null) {
                                            LogInstrumentation.i("ArticleList", "Search: " + searchstring);
                                            fillList();
                                        }
                                    });
                                }
                            }
                        }, 600);
                    }
                }
            }
        }
    };

    /**
     * Views are released while the fragment sits on the back stack; the timer callback checks
     * mArticleListView for null before refilling.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mGroupSpinner = null;
        mFilterTextView = null;
        mArticleListView = null;
    }

    /**
     * Closes the last cursor held and stops any pending search.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mArticleCursor != null) {
            mArticleCursor.close();
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

    }


    /**
     * Rebuilds the article cursor from the current text, group, warehouse, supplier and task type.
     * It then creates the adapter on the first call or swaps in the new cursor on later calls.
     */
    private void fillList() {

        final String tasktype = NemoApplication.getSettings().masterdataTaskType() ? (mTask != null ? mTask.getTaskType() : null) : null;
        final String supplier = mOrder != null && mOrder.supplier != null ? mOrder.supplier : null;

        // The group is re-read from the spinner; position 0 or an empty name means all groups.
        if (mGroupSpinner != null && mGroupSpinner.getAdapter() != null && mGroupSpinner.getAdapter().getCount() > 0) {
            ArticleGroup group = (ArticleGroup) mGroupSpinner.getSelectedItem();
            if (group != null && !group.getName().isEmpty() && !group.equals(mGroupSpinner.getItemAtPosition(0))) {
                mArticleGroupName = group.getName();
            } else {
                mArticleGroupName = null;
            }
        }

        String externalwarehouseid = null;
        // With the filter on, a warehouse that has no external code becomes "" rather than null.
        // With the filter off, or with an empty spinner, it stays null.
        if (mApplyInventoryFilter) {

            // A transaction with a passed warehouse id uses that warehouse, looked up by id, since
            // it has no spinner.
            if (isTransaction && mWarehouseId != null) {

                mSelectedWarehouse = NemoApplication.dbHelper.getWarehouse(mWarehouseId);

                if (mSelectedWarehouse != null && mSelectedWarehouse.getExternalcode() != null) {
                    externalwarehouseid = mSelectedWarehouse.getExternalcode();
                } else {
                    externalwarehouseid = "";
                }
            } else {
                if (mFieldWarehouse != null && mFieldWarehouse.getAdapter() != null && mFieldWarehouse.getAdapter().getCount() > 0) {
                    mSelectedWarehouse = (Warehouse) mFieldWarehouse.getSelectedItem();

                    if (mSelectedWarehouse != null && mSelectedWarehouse.getExternalcode() != null) {
                        externalwarehouseid = mSelectedWarehouse.getExternalcode();
                    } else {
                        externalwarehouseid = "";
                    }
                }
            }
        }

        // Before an adapter exists nothing else owns the old cursor, so it is closed here;
        // afterwards changeCursor replaces it.
        if (mArticleListView.getAdapter() == null && mArticleCursor != null) {
            mArticleCursor.close();
        }

        mArticleCursor = NemoApplication.dbHelper.filterArticles(mFilterTextView.getText().toString(), externalwarehouseid, mArticleGroupName, supplier, tasktype, NemoApplication.getSettings().articleSort(), !isTransaction);

        // The first call builds the adapter around the new mArticleCursor.
        if (mArticleListView.getAdapter() == null) {
            NemoSimpleCursorAdapter listAdapter = getNemoSimpleCursorAdapter();
            mArticleListView.setAdapter(listAdapter);
        } else {
            ((NemoSimpleCursorAdapter) mArticleListView.getAdapter()).changeCursor(mArticleCursor);
        }
    }

    /**
     * Maps six cursor columns to row views. The binder formats or hides some fields; returning
     * false leaves the default binding of the column text to the view.
     */
    private NemoSimpleCursorAdapter getNemoSimpleCursorAdapter() {
        String[] from = {"externalcode", "description", "barcode", "price", "comments", "amount"};
        int[] to = {R.id.externalcode_text, R.id.description_text, R.id.barcode_text, R.id.price_text, R.id.comments_text, R.id.inventory_text};
        NemoSimpleCursorAdapter listAdapter = new NemoSimpleCursorAdapter(getContext(), false, R.layout.list_item_article, mArticleCursor, from, to, 0);

        listAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.price_text) {
                if (NemoApplication.getSettings().showArticlePrices()) {
                    double price = cursor.getDouble(columnIndex);
                    // Example: a price of 3.5 shows as the currency symbol followed by "3.50".
                    // Without showArticlePrices the view is hidden and false is returned, so the
                    // default binding still sets its text.
                    DecimalFormat df = new DecimalFormat("0.00");
                    df.setGroupingUsed(false);

                    ((TextView) view).setText(Utils.join(" ", Translation.Translate(view.getContext(), R.string.currency_symbol), df.format(price)));
                    return true;
                } else {
                    view.setVisibility(View.GONE); // Hide the price
                }
            }
            if (view.getId() == R.id.comments_text) {
                String comment = cursor.getString(columnIndex);
                if (comment == null || comment.isEmpty())
                {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            if (view.getId() == R.id.externalcode_text) {
                String externalcode = cursor.getString(columnIndex);
                // Null codes and codes longer than 30 characters are hidden; other codes are shown
                // and bound by default.
                if (externalcode == null || externalcode.length() > 30)
                {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            // Stock appears only in transactions, after its label, with up to three decimals:
            // "2.50000" shows as "2.5" and "12" as "12". Empty or null stock hides the view.
            if (view.getId() == R.id.inventory_text) {
                if (isTransaction) {
                    view.setVisibility(View.VISIBLE);
                    String inventory = cursor.getString(columnIndex);

                    if (inventory != null && !inventory.isEmpty()) {
                        double dinventory = Double.parseDouble(inventory);

                        DecimalFormat df = new DecimalFormat("0.###");
                        df.setGroupingUsed(false);

                        ((TextView) view).setText(Utils.join(" ", Translation.Translate(view.getContext(), R.string.inventory), df.format(dinventory)));
                        return true;
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            return false;
        });

        return listAdapter;
    }



    /**
     * Takes the spinner's selection when the spinner has items, otherwise falls back to
     * mWarehouseId. It then opens the transaction editor or the material editor. A transaction
     * always needs a warehouse; a material edit needs one only when warehouseArticleFilter is set.
     * Otherwise an alert asks for a warehouse.
     */
    private void articleSelected(UUID articleID) {

        if (mFieldWarehouse.getAdapter() != null && mFieldWarehouse.getAdapter().getCount() > 0) {
            mSelectedWarehouse = (Warehouse) mFieldWarehouse.getSelectedItem();
        }

        if (getActivity() != null && getContext() != null) {
            UUID warehouseId = mSelectedWarehouse != null ? mSelectedWarehouse.getId() : mWarehouseId;

            if (isTransaction) {
                if (warehouseId != null) {
                    ((MainActivity) getActivity()).showFragment(LogisticsEditFragment.newInstance(articleID, mTransactionType, warehouseId));
                } else {
                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.select_warehouse), Translation.Translate(getContext(), R.string.ok), null);
                }
            } else {
                if (!NemoApplication.getSettings().warehouseArticleFilter() || warehouseId != null) {
                    ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(mTask != null ? mTask.getId() : null, null, articleID, null, mOrder != null ? mOrder.getId() : null, null, warehouseId));
                } else {
                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.select_warehouse), Translation.Translate(getContext(), R.string.ok), null);
                }
            }
        }
    }

    /**
     * Pops the back stack unless the activity is gone or finishing.
     */
    private void goBack() {

        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null && !activity.isFinishing()) {
            activity.popBackStack();
        }
    }

    /**
     * Optionally clears the search box, then focuses it, with mBlockChangeEvent set so clearing
     * starts no search. The finally block restores the flag.
     */
    private void setFilterFocus(boolean emptySearch) {
        if (mFilterTextView != null) {
            mBlockChangeEvent = true;
            try {

                if (emptySearch) {
                    mFilterTextView.setText("");
                }
                mFilterTextView.requestFocus();
            } finally {
                mBlockChangeEvent = false;
            }
        }
    }

    /**
     * Unlike setFilterFocus, this does not block the watcher, so text ending in "\n" is processed
     * as a scan.
     */
    public void setFilterText(String filterText) {
        if (mFilterTextView != null && filterText != null) {
            mFilterTextView.setText(filterText);
        }
    }

    /**
     * Task, order, transaction type and warehouse id may each be null; onCreateView reads them
     * back by these keys.
     */
    public static BaseFragment newInstance(Task task, OrderRegistration orderRegistration, boolean isTransaction, String transactionType, UUID warehouseId) {
        ArticleListFragment fragment = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putSerializable(TASK, task);
        args.putSerializable(ORDER, orderRegistration);
        args.putString(TRANSACTIONTYPE, transactionType);
        args.putSerializable(WAREHOUSEID, warehouseId);
        args.putBoolean(TRANSACTION, isTransaction);
        fragment.setArguments(args);

        return fragment;
    }
}
