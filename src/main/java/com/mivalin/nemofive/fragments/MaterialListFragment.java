/*
 * Shows the material lines of a task, or the item lines of an order when an order id is given, in
 * a list whose rows open an edit screen when tapped. New lines come from an add button, which may
 * start the task first, or from a scan field whose text is looked up as a barcode once it ends in
 * a newline. A single match, or one chosen from several, is added or counted up and saved, and
 * then refreshList rebuilds the list. Barcodes from the camera screen come back as a fragment
 * result and are fed into the same field. For tasks, the menu can flip the list order, and that
 * choice is stored in the settings.
 */
package com.mivalin.nemofive.fragments;

import adapters.MaterialAdapter;
import adapters.OrderItemAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Article;
import businessobjects.MDS.Translation;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.ClearEditText;
import views.LabeledTextView;

public class MaterialListFragment extends BaseFragment {

    private Task mTask;
    private OrderRegistration mOrder;

    private ListView mListViewMaterials;
    private ClearEditText mFilterText;

    private MaterialAdapter mMaterialAdapter;
    private OrderItemAdapter mOrderAdapter;

    private LinearLayout mTotalView;
    private LabeledTextView mTotalLabel;

    /**
     * Mirrors the stored settings flag. refreshList reads it fresh, and reverseOrder toggles it
     * and writes it back.
     */
    private boolean mOrderReversed;

    private static final String ORDERID = "ORDERID";

    /**
     * Set to true at the end of every onCreateView. On a later view creation with an empty list
     * and direct edit on, the fragment pops itself instead of opening the add screen again, so
     * coming back from an add with nothing saved leaves this screen.
     */
    private boolean mLoadedBefore = false;

    /**
     * Passed to startTask so that the add screen opens only after the task has been started.
     */
    private final Callable<Void> doCallback = () -> {
        openMaterialAdd();
        return null;
    };

    /**
     * Used only on the direct-edit path in onCreateView. If starting the task is cancelled, there
     * is no list to fall back to, so the fragment is popped.
     */
    private final Callable<Void> cancelCallback = () -> {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).popBackStack();
        }
        return null;
    };

    /**
     * Picks the source by adapter. mMaterialAdapter is only assigned in task mode, so when it is
     * null the row is an order item. Approved rows of either kind only raise an alert and cannot
     * be edited.
     */
    private final AdapterView.OnItemClickListener MaterialSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int indexSelected, long id) {

            view.setSelected(true);

            if (getActivity() == null) {
                return;
            }

            if (mMaterialAdapter != null) {

                final ArticleRegistration articleRegistration = mMaterialAdapter.getItem(indexSelected);
                if (articleRegistration == null) {
                    return;
                }

                if (!articleRegistration.getIsApproved()) {

                    // Reloads the task from the database so that the started state is current
                    // before deciding whether to start it.
                    if (mTaskID != null) {
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                    }

                    if (mTask != null) {
                        // Tasks of class Timesheet are never started here. Other unstarted tasks
                        // are started first, and the edit screen opens from the callback.
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            mTask.startTask((MainActivity) getActivity(), "Started", () -> {
                                openMaterialEdit(articleRegistration);
                                return null;
                            });
                        }
                        else {
                            openMaterialEdit(articleRegistration);
                        }
                    }
                }
                else {

                    if (getContext() == null) {
                        return;
                    }

                    Dialogs.Alert(
                            getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.registration_approved),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }
            }
            else {

                // Order mode: the order id and item id go in the fifth and sixth arguments of
                // MaterialEditFragment.newInstance.
                final OrderItemRegistration orderItemRegistration = mOrderAdapter.getItem(indexSelected);
                if (orderItemRegistration == null) {
                    return;
                }

                if (!orderItemRegistration.getIsApproved()) {

                    UUID taskID;

                    if (mTask != null) {
                        taskID = mTask.getId();
                    }
                    else {
                        taskID = null;
                    }

                    ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(taskID, null, null, null, mOrder.getId(), orderItemRegistration.getId(), null));
                }
                else {

                    if (getContext() == null) {
                        return;
                    }

                    Dialogs.Alert(
                            getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.registration_approved),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }
            }
        }
    };

    private final View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Add button. The task is reloaded first so that the start check below uses current
            // data.
            if (v.getId() == R.id.discloseimage_add) {

                if (mTaskID != null) {
                    mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                }

                // Orders skip the task-start check entirely. With neither an order nor a task,
                // nothing happens.
                if (mOrder != null) {
                    openMaterialAdd();
                }
                else if (mTask != null){
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        mTask.startTask((MainActivity) getActivity(), "Started", doCallback);
                    }
                    else {
                        openMaterialAdd();
                    }
                }
            }

            // The scan button requests camera permission. The launcher's callback opens the
            // scanner screen. The launcher is only registered when the scan bar is shown.
            if (v.getId() == R.id.discloseimage_scan) {

                if (getActivity() != null) {
                    String[] permission = {android.Manifest.permission.CAMERA};
                    mActivityResultLauncher.launch(permission);
                }
            }
        }
    };

    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    /**
     * Reacts only once the field's text ends in a newline, which is how both typed scans and
     * results from the camera screen are fed in.
     */
    private final TextWatcher filterChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String barcode;
            String retrievedCode;
            String taskType = null;
            String supplier = null;

            // If searching on article, restrict search to articles with given task type
            if (NemoApplication.getSettings().masterdataTaskType()) {

                if (mTask != null) {
                    taskType = mTask.getTaskType();
                }
            }

            // Only search for articles from retrieved supplier
            if (mOrder != null && mOrder.supplier != null) {
                supplier = mOrder.supplier;
            }

            if (getActivity() == null) {
                return;
            }

            // For example, "123\n" is looked up as "123", while "12" returns without any lookup.
            if (s.toString().endsWith("\n")) {
                retrievedCode = s.toString();
            }
            else {
                return;
            }

            barcode = retrievedCode.replace("\n", "");

            Cursor articlesCursor = NemoApplication.dbHelper.getArticlesByBarcode(barcode, supplier, null, taskType);

            // Exactly one row: the article is read from the first row and the cursor is closed.
            if (articlesCursor != null && articlesCursor.getCount() == 1) {
                articlesCursor.moveToFirst();
                final Article foundArticle = Article.getInstance(articlesCursor);
                articleFound(foundArticle);
                articlesCursor.close();
            }
            else if (articlesCursor != null && articlesCursor.getCount() > 1) {

                if (getContext() == null) {
                    return;
                }

                // Several rows: the open cursor is handed to the dialog, which lists the rows and
                // passes back the one picked. A null pick does nothing.
                Dialogs.ChooseArticle(
                        getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.multiple_articles_found),
                        Translation.Translate(getContext(), R.string.ok),
                        articlesCursor,
                        article -> {
                            if (article != null) {
                                articleFound(article);
                            }
                        });
            }
            else {

                // No rows or no cursor: an alert shows the barcode that was not found, and the
                // field is cleared.
                if (getContext() != null) {
                    Dialogs.Alert(
                            getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Utils.join(" ", Translation.Translate(getContext(), R.string.article_not_found), barcode),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }

                // Clearing the field fires onTextChanged again, but an empty string has no
                // trailing newline, so that call returns early.
                setFilterFocus();

                if (articlesCursor != null) {
                    articlesCursor.close();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @Override
    public void onCreate(Bundle _savedInstanceState) {

        super.onCreate(_savedInstanceState);

        NewRelic.setInteractionName("MaterialFragment");
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState) {

        UUID orderID = null;

        // The order id is optional. Without it the screen works on the task's material
        // registrations.
        if (getArguments() != null && getArguments().getSerializable(ORDERID) != null) {
            orderID = (UUID) getArguments().getSerializable(ORDERID);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (orderID == null) {
            mTitle = Translation.Translate(_inflater.getContext(), R.string.material);
        }
        else {
            mTitle = Translation.Translate(_inflater.getContext(), R.string.orderitems);
            mOrder = NemoApplication.dbHelper.getMASObject(orderID, OrderRegistration.class);
        }

        View rootView = _inflater.inflate(R.layout.finishmateriallist, _container, false);

        // The bottom bar is never used on this screen.
        rootView.findViewById(R.id.bottombar).setVisibility(View.GONE);

        // With no order, and no task or a finished task, the bare layout is returned with no list,
        // listeners or adapters.
        if ((mOrder == null && (mTask == null || mTask.isTaskFinished()))) {
            return rootView;
        }

        // Used only for the emptiness check below. When mOrder is null, mTask is non-null here
        // because of the early return above.
        List<?> materials = mOrder != null ? mOrder.items : Registration.filterDeleted(mTask.getArticleRegistrations());

        // With direct edit on and nothing listed yet, the list is skipped. On the first load the
        // add screen opens straight away, starting the task first if needed.
        if (materials.size() == 0 && NemoApplication.getSettings().directEdit()) {

            if (!mLoadedBefore) {

                if (mTask != null && !mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                    mTask.startTask((MainActivity) getActivity(), "Started", doCallback, cancelCallback);
                }
                else {
                    openMaterialAdd();
                }
            }
            else {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).popBackStack();
                }
            }
        }
        else {

            mListViewMaterials = rootView.findViewById(R.id.list_materials);

            mTotalLabel = rootView.findViewById(R.id.labeledtextview_total);

            mListViewMaterials.setOnItemClickListener(MaterialSelected);

            // The scan bar appears only when article search is off. When it is on, the add button
            // leads to ArticleTabPager instead.
            if (!NemoApplication.getSettings().articleSearch()) {

                rootView.findViewById(R.id.scanbar).setVisibility(View.VISIBLE);

                mFilterText = rootView.findViewById(R.id.scan_article);
                mFilterText.addTextChangedListener(filterChange);

                rootView.findViewById(R.id.discloseimage_scan).setOnClickListener(onClick);

                if (getActivity() != null) {

                    // Listener for result from barcode scanner dialog
                    getActivity().getSupportFragmentManager().setFragmentResultListener("barcodescanned", getViewLifecycleOwner(), (requestKey, result) -> {

                        String foundBarcode = result.getString("barcode");

                        if (foundBarcode != null) {
                            // The appended newline makes the text watcher treat the scanned code
                            // like a completed scan.
                            setFilterText(String.join("", foundBarcode, "\n"));
                        }
                    });

                    // The callback opens the scanner only when every requested permission is
                    // granted. An empty result map also counts as granted, because the flag starts
                    // as true.
                    mActivityResultLauncher = registerForActivityResult(
                            new ActivityResultContracts.RequestMultiplePermissions(),
                            isGranted -> {

                                boolean allGranted = true;

                                for (boolean granted : isGranted.values()) {
                                    allGranted = allGranted && granted;
                                }

                                if (allGranted) {
                                    ((MainActivity) getActivity()).showFragment(BarcodeScanFragment.newInstance());
                                }
                            });
                }
            }
            else {
                rootView.findViewById(R.id.scanbar).setVisibility(View.GONE);
            }

            // The total row needs both the list-total setting and price display to be enabled.
            // refreshList only computes the total when this view is visible.
            if (NemoApplication.getSettings().materialListTotalEnabled() && NemoApplication.getSettings().showArticlePrices()) {
                mTotalView = rootView.findViewById(R.id.list_materials_total);
                mTotalView.setVisibility(View.VISIBLE);
            }
            else {
                rootView.findViewById(R.id.list_materials_total).setVisibility(View.GONE);
            }

            rootView.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);

            // No reverse order for order registrations
            if (mOrder == null) {
                // The reverse-order menu item is offered only for task material, not for order
                // items.
                setHasOptionsMenu(true);
            }

            refreshList();

            // Clears and focuses the scan field so that the next scan can be entered without a
            // tap.
            setFilterFocus();
        }

        mLoadedBefore = true;

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Drops the view references. setFilterFocus and setFilterText check mFilterText for null,
        // so they do nothing after the view is gone.
        mFilterText = null;
        mListViewMaterials = null;
        mTotalView = null;
        mTotalLabel = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu _menu, MenuInflater inflater) {

        if (getContext() != null) {
            // The menu item is placed at order 3 and always shown in the action bar.
            MenuItem menuItem = _menu.add(Menu.NONE, R.id.change_order_by, 3, Translation.Translate(getContext(), R.string.order_by));
            menuItem.setIcon(R.drawable.order_by);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(_menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.change_order_by) {
            reverseOrder();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter from the current mOrder or mTask each time, so callers that have just
     * saved changes to those objects see them.
     */
    private void refreshList() {

        if (mOrder != null) {
            mOrderAdapter = new OrderItemAdapter(getActivity(), mOrder.items);
            mListViewMaterials.setAdapter(mOrderAdapter);
        }
        else if (mTask != null) {

            List<ArticleRegistration> materials = Registration.filterDeleted(mTask.getArticleRegistrations());

            // Sorts by the registrations' natural order, then reverses the list if the stored flag
            // is set. This keeps the displayed order consistent with reverseOrder across reloads.
            Collections.sort(materials);

            mOrderReversed = NemoApplication.getSettings().getMaterialOrderReversed();

            if (mOrderReversed) {
                Collections.reverse(materials);
            }

            mMaterialAdapter = new MaterialAdapter(getActivity(), materials);
            mListViewMaterials.setAdapter(mMaterialAdapter);

            // Calculate total article sum which is shown next to material list
            if (mTotalView != null && mTotalView.getVisibility() == View.VISIBLE) {

                // Sums price times amount. For example, price 2.50 with amount 3 adds 7.50, and a
                // null price adds 0. The format "0.00" turns 7.5 into "7.50", which is shown after
                // the currency symbol.
                BigDecimal total = new BigDecimal(0);

                for (ArticleRegistration _material : materials) {

                    BigDecimal price;

                    if (_material.article.price != null) {
                        price = _material.article.price.multiply(_material.amount);
                    }
                    else {
                        price = new BigDecimal(0);
                    }

                    total = total.add(price);
                }

                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                mTotalLabel.setContentText(Utils.join(" ", Translation.Translate(mTotalLabel.getContext(), R.string.currency_symbol), decimalFormat.format(total)));
            }
        }
    }

    /**
     * Reverses the adapter's own list in place without sorting again, then toggles and saves the
     * flag, so the next refreshList (sort, then reverse) gives the same order.
     */
    private void reverseOrder() {

        ListAdapter myAdapter = mListViewMaterials.getAdapter();

        // Order items use OrderItemAdapter and are left as they are here.
        if (myAdapter instanceof  MaterialAdapter) {

            MaterialAdapter materialAdapter = (MaterialAdapter) myAdapter;
            List<ArticleRegistration> items = materialAdapter.getItems();
            Collections.reverse(items);

            // An empty list is invalidated rather than just notified as changed.
            if (!items.isEmpty()) {
                materialAdapter.notifyDataSetChanged();
            }
            else {
                materialAdapter.notifyDataSetInvalidated();
            }

            mOrderReversed = !mOrderReversed;
            NemoApplication.getSettings().setMaterialOrderReversed(mOrderReversed);
            // Persists the whole settings object so that the chosen order survives a restart.
            NemoApplication.dbHelper.replaceObject(NemoApplication.getSettings());
        }
    }

    private void openMaterialEdit(ArticleRegistration articleRegistration) {

        if (getActivity() != null) {

            MainActivity mainActivity = (MainActivity) getActivity();

            UUID taskID;

            if (mTask != null) {
                taskID = mTask.getId();
            }
            else {
                taskID = null;
            }

            // Task mode: the registration id goes in the second argument of
            // MaterialEditFragment.newInstance.
            mainActivity.showFragment(MaterialEditFragment.newInstance(taskID, articleRegistration.getId(), null, null, null, null, null));
        }
    }

    private void openMaterialAdd() {

        if (getActivity() != null) {

            // With article search on, the picker pager opens. Otherwise an empty edit screen
            // opens. Either way it is tied to the current task or order, each of which may be
            // null.
            if (NemoApplication.getSettings().articleSearch()) {
                ((MainActivity) getActivity()).showFragment(ArticleTabPager.newInstance(mTask != null ? mTask.getId() : null, mOrder != null ? mOrder.getId() : null, false));
            }
            else {
                ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(mTask != null ? mTask.getId() : null, null, null, null, mOrder != null ? mOrder.getId() : null, null, null));
            }
        }
    }

    private void setFilterFocus() {

        // Also used after every scan, so each scan starts from an empty field.
        if (mFilterText != null) {
            mFilterText.setText("");
            mFilterText.requestFocus();
        }
    }

    public void setFilterText(final String _filter) {

        // Null input is ignored, and so is any call made while no view exists.
        if (mFilterText != null && _filter != null) {
            mFilterText.setText(_filter);
        }
    }

    /**
     * Order mode: an existing item for the article's external code is counted up, otherwise a new
     * item is added, and the whole order is saved. Task mode: a new registration is saved, or,
     * with grouping on, an existing one can be counted up after a confirmation.
     */
    private void articleFound(final Article _article) {

        if (mOrder != null) {

            OrderItemRegistration orderItem = mOrder.getOrderItemByArticle(_article.externalcode);

            if (orderItem == null) {
                // A new order item starts with an amount of 1 and the current time.
                OrderItemRegistration item = new OrderItemRegistration(Time.now(), new BigDecimal(1), _article);
                mOrder.items.add(item);
            }
            else {
                // An existing item is counted up by one, for example from 2 to 3.
                orderItem.amount = orderItem.amount.add(new BigDecimal(1));
            }

            NemoApplication.dbHelper.replaceObject(mOrder);
            refreshList();
        }
        else {
            ArticleRegistration materialRegistration = null;

            // Only with grouping on is an existing registration for the same external code looked
            // up. Otherwise every scan creates a new registration.
            if (NemoApplication.getSettings().groupMaterialRegistrations()) {
                materialRegistration = mTask.getRegistrations().getMaterialByArticleExternal(_article.externalcode, null);
            }

            if (materialRegistration == null) {

                materialRegistration = new ArticleRegistration(_article);
                materialRegistration.amount = new BigDecimal(1);

                // Set warehouse if set and warehouse choice is enabled
                String _warehouse = Preferences.getString("warehouse", null);

                if (NemoApplication.getSettings().chooseWarehouse().enabled() && _warehouse != null) {
                    materialRegistration.warehouseid = _warehouse;
                }
                else {
                    OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
                    if (ownWarehouse != null) {
                        materialRegistration.warehouseid = ownWarehouse.getExternalwarehouseid();
                    }
                }

                materialRegistration.setDirty(true);
                // saveRegistration returns the updated task, which is kept as mTask so that
                // refreshList shows the new line.
                mTask = NemoApplication.dbHelper.saveRegistration(materialRegistration, mTask._id);
                refreshList();
            }
            else if (getContext() != null) {

                final ArticleRegistration finalMaterial = materialRegistration;

                // Asks before counting up an existing registration. Only the ok button adds one
                // and saves. Any other button leaves it unchanged.
                Dialogs.Confirm(
                        getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.material_found),
                        Translation.Translate(getContext(), R.string.no),
                        Translation.Translate(getContext(), R.string.yes),
                        view -> {
                            if (view.getId() == R.id.okButton) {

                                finalMaterial.amount = finalMaterial.amount.add(new BigDecimal(1));
                                finalMaterial.setDirty(true);
                                mTask = NemoApplication.dbHelper.saveRegistration(finalMaterial, mTask._id);
                                refreshList();
                            }
                        });
            }
        }

        // Runs immediately, even while the confirm dialog is still open, so the field is ready for
        // the next scan.
        setFilterFocus();
    }


    /**
     * Stores both ids in the arguments, and either may be null. A non-null order id switches the
     * screen to order items in onCreateView.
     */
    public static BaseFragment newInstance (UUID _taskID, UUID orderID) {

        Bundle args;
        MaterialListFragment fragment = new MaterialListFragment();

        args = new Bundle();
        args.putSerializable("TASKID", _taskID);
        args.putSerializable(ORDERID, orderID);

        fragment.setArguments(args);

        return fragment;
    }
}
