/*
 * Shows the material (article) registrations of a task as a list, lets the user add or edit them,
 * and books scanned or typed barcodes straight onto the task. The view is only wired up while the
 * task exists and is unfinished. Adding, editing and scanning all reload the task from the
 * database first and, if it is not yet started and is not a "Timesheet", start it and continue
 * through a callback. A barcode ends in a newline, which makes the text watcher look up the
 * article, save the registration, rebuild the list and total, and clear the field. The next button
 * moves on unless materials are mandatory and the list is empty.
 */
package com.mivalin.nemofive.fragments;

import adapters.MaterialAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import views.DiscloseImageView;
import views.LabeledTextView;

public class FinishMaterialFragment extends FinishFragmentBase {
    private MaterialAdapter mMaterialAdapter;
    private ListView mListViewMaterials;
    private LabeledTextView mTotalLabel;
    private LinearLayout mTotalView;
    private ClearEditText mFilterText;
    /**
     * Only registered when the scan bar is set up and an activity is attached; it asks for camera
     * permission before the barcode scanner opens.
     */
    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        NewRelic.setInteractionName("FinishMaterialFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the title and layout are set up, and before mTask is read below.
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.material);
        View view = inflater.inflate(R.layout.finishmateriallist, container, false);
        // For a missing or finished task the layout is returned without a list adapter, listeners
        // or a next button.
        if(mTask != null && !mTask.isTaskFinished()) {
            mListViewMaterials = view.findViewById(R.id.list_materials);
            mTotalLabel = view.findViewById(R.id.labeledtextview_total);
            mListViewMaterials.setOnItemClickListener(MaterialSelected);
            // The inline barcode bar is used only when article search is off; with search on,
            // adding goes through the article search pager instead.
            if(!NemoApplication.getSettings().articleSearch()) {
                view.findViewById(R.id.scanbar).setVisibility(View.VISIBLE);
                mFilterText = view.findViewById(R.id.scan_article);
                mFilterText.addTextChangedListener(filterChange);

                view.findViewById(R.id.discloseimage_scan).setOnClickListener(onClick);
                if (getActivity() != null) {
                    // A barcode returned by the scanner gets a trailing newline so that
                    // filterChange treats it like a barcode typed on a keyboard and looks it up at
                    // once.
                    getActivity().getSupportFragmentManager().setFragmentResultListener("barcodescanned", getViewLifecycleOwner(), (requestKey, result) -> {
                        String barcode = result.getString("barcode");
                        if (barcode != null) {
                            setFilterText(String.join("", barcode, "\n"));
                        }
                    });
                    mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                        // Starts as true and is ANDed with each answer, so one denied permission
                        // blocks the scanner; an empty result map counts as granted.
                        boolean granted = true;
                        for (Boolean b : results.values()) {
                            granted &= b;
                        }
                        if (granted) {
                            ((MainActivity)getActivity()).showFragment(BarcodeScanFragment.newInstance());
                        }
                    });
                }
            }
            else {
                view.findViewById(R.id.scanbar).setVisibility(View.GONE);
            }
            // The total row needs both settings; if either is off, mTotalView stays null and
            // refreshList skips the price sum.
            if (NemoApplication.getSettings().materialListTotalEnabled() && NemoApplication.getSettings().showArticlePrices()) {
                mTotalView = view.findViewById(R.id.list_materials_total);
                mTotalView.setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.list_materials_total).setVisibility(View.GONE);
            }
            DiscloseImageView addView = view.findViewById(R.id.discloseimage_add);
            addView.setOnClickListener(onClick);
            DiscloseImageView nextButton = view.findViewById(R.id.nextButton);
            setNextButton(nextButton, onClick);
            // Fills the list and total before the filter field is cleared and focused for the next
            // scan.
            refreshList();
            setFilterFocus();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so later calls such as setFilterText do nothing once the view
        // is gone.
        mFilterText = null;
        mListViewMaterials = null;
        mTotalLabel = null;
        mTotalView = null;
    }

    private void refreshList() {
        if (mTask != null) {
            // Deleted registrations are left out, and the sorted result backs a new adapter each
            // time, so the list always reflects the task's current registrations.
            List<ArticleRegistration> materials = Registration.filterDeleted(mTask.getArticleRegistrations());
            Collections.sort(materials);
            mMaterialAdapter = new MaterialAdapter(getActivity(), materials);
            mListViewMaterials.setAdapter(mMaterialAdapter);
            if (mTotalView != null && mTotalView.getVisibility() == View.VISIBLE) {
                // Sums price times amount. For example, price 2.50 with amount 3 gives 7.50; a
                // registration whose article has no price adds 0, so the total stays 7.50.
                BigDecimal totalPrice = new BigDecimal(0);
                for (ArticleRegistration articleRegistration : materials) {
                    totalPrice = totalPrice.add(articleRegistration.article.price != null ? articleRegistration.article.price.multiply(articleRegistration.amount) : new BigDecimal(0));
                }
                // Always shows two decimals after the currency symbol, e.g. "7.5" becomes "7.50".
                DecimalFormat df = new DecimalFormat("0.00");
                mTotalLabel.setContentText(Utils.join(" ", Translation.Translate(mTotalLabel.getContext(), R.string.currency_symbol), df.format(totalPrice)));
            }
        }
    }

    /**
     * Opens the edit screen for an existing registration on the current task; mTask must already
     * be set.
     */
    private void openMaterialEdit(ArticleRegistration articleRegistration) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(mTask.getId(), articleRegistration.getId(), null, null, null, null, null));
        }
    }

    /**
     * The task id is passed as null when there is no task.
     */
    private void openMaterialAdd() {
        if (getActivity() != null) {
            if(NemoApplication.getSettings().articleSearch()) {
                UUID id = mTask != null ? mTask.getId() : null;
                ((MainActivity) getActivity()).showFragment(ArticleTabPager.newInstance(id, null, false));
            }
            else {
                UUID id = mTask != null ? mTask.getId() : null;
                ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(id, null, null, null, null, null, null));
            }
        }
    }

    private final AdapterView.OnItemClickListener MaterialSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the tapped row as selected.
            view.setSelected(true);
            if (mMaterialAdapter != null) {
                ArticleRegistration articleRegistration = mMaterialAdapter.getItem(position);
                if (articleRegistration != null) {
                    // Approved registrations cannot be edited; the user gets a warning instead.
                    if (!articleRegistration.getIsApproved()) {
                        if(mTaskID != null) {
                            // Reloads the task so the started check below uses the stored state
                            // rather than the copy held by the fragment.
                            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                        }
                        if(mTask != null) {
                            // A task that has not started is started first, and the edit screen
                            // opens only from the callback passed to startTask; "Timesheet" tasks
                            // skip this.
                            if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                                Callable<Void> action = new Callable<Void>() {
                                    @Override
                                    public Void call() {
                                        openMaterialEdit(articleRegistration);
                                        return null;
                                    }
                                };
                                mTask.startTask((MainActivity) getActivity(), "Started", action);
                            }
                            else {
                                openMaterialEdit(articleRegistration);
                            }
                        }
                    }
                    else {
                        if (getContext() != null) {
                            Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Uses the same reload and start-task gate as a row tap, then opens the add screen.
     */
    private void addMaterial() {
        if(mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        if(mTask != null) {
            if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> action = new Callable<Void>() {
                    @Override
                    public Void call() {
                        openMaterialAdd();
                        return null;
                    }
                };
                mTask.startTask((MainActivity) getActivity(), "Started", action);
            }
            else {
                openMaterialAdd();
            }
        }
    }

    private final View.OnClickListener onClick = v -> {
        if (v.getId() == R.id.discloseimage_add) {
            addMaterial();
        }
        else if (v.getId() == R.id.discloseimage_scan && getActivity() != null) {
            // The scan button uses the same reload and start gate, so the camera permission
            // request only runs once the task counts as started or is a "Timesheet".
            if(mTaskID != null) {
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            }
            if(mTask != null) {
                if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                    Callable<Void> action = new Callable<Void>() {
                        @Override
                        public Void call() {
                                String[] permissions = {android.Manifest.permission.CAMERA};
                                mActivityResultLauncher.launch(permissions);
                            return null;
                        }
                    };
                    mTask.startTask((MainActivity) getActivity(), "Started", action);
                }
                else {
                        String[] permissions = {android.Manifest.permission.CAMERA};
                        mActivityResultLauncher.launch(permissions);
                }
            }
        }
        else if (v.getId() == R.id.nextButton) {
            // If materials are mandatory and the list is empty, the user must confirm; only the OK
            // button leads to adding a material, and nothing advances to the next step.
            if(NemoApplication.getSettings().materialMandatory() && mMaterialAdapter.getCount() == 0) {
                if (getContext() != null) {
                    Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.material_mandatory_warning), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok),
                            view -> {
                                if (view.getId() == R.id.okButton) {
                                    addMaterial();
                                }
                            });
                }
            }
            else {
                nextStep();
            }
        }
    };

    /**
     * Clearing the text fires filterChange again with an empty string, which does nothing because
     * it has no trailing newline.
     */
    private void setFilterFocus() {
        if (mFilterText != null) {
            mFilterText.setText("");
            mFilterText.requestFocus();
        }
    }

    /**
     * Null text is ignored, and so is any call after the view is destroyed.
     */
    public void setFilterText(String text) {
        if(mFilterText != null && text != null) {
            mFilterText.setText(text);
        }
    }

    /**
     * Every keystroke reaches this watcher, but work happens only when the text ends in a newline,
     * which marks a completed barcode.
     */
    private final TextWatcher filterChange = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            String articleTypeFilter = null;
            // With the task-type master data setting on, only articles matching the task's type
            // are searched.
            if (NemoApplication.getSettings().masterdataTaskType() && mTask != null) {
                articleTypeFilter = mTask.getTaskType();
            }
            if (getActivity() != null) {
                if (text.endsWith("\n")) {
                    // Removes every newline, not only the last one, before the barcode lookup.
                    text = text.replace("\n", "");
                    Cursor articleCursor = NemoApplication.dbHelper.getArticlesByBarcode(text, null, null, articleTypeFilter);
                    // Exactly one match books the article; several matches or none show a warning
                    // below instead.
                    if (articleCursor != null && articleCursor.getCount() == 1) {
                        articleCursor.moveToFirst();
                        Article article = Article.getInstance(articleCursor);
                        ArticleRegistration articleRegistration = null;
                        // With grouping on, an existing registration for the same external article
                        // code is reused and its amount raised, instead of adding a second line.
                        if (NemoApplication.getSettings().groupMaterialRegistrations()) {
                            articleRegistration = mTask.getRegistrations().getMaterialByArticleExternal(article.externalcode, null);
                        }
                        if (articleRegistration == null) {
                            articleRegistration = new ArticleRegistration(article);
                            // A new registration starts at amount 1.
                            articleRegistration.amount = new BigDecimal(1);
                            String warehouseId = Preferences.getString("warehouse", null);
                            // The warehouse saved in preferences is used only when warehouse
                            // choice is enabled; otherwise the own warehouse's external id is
                            // used, and with no own warehouse the field stays unset.
                            if (NemoApplication.getSettings().chooseWarehouse().enabled() && warehouseId != null) {
                                articleRegistration.warehouseid = warehouseId;
                            } else {
                                OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
                                if (ownWarehouse != null) {
                                    articleRegistration.warehouseid = ownWarehouse.getExternalwarehouseid();
                                }
                            }

                        } else {
                            // A grouped registration gets one more unit per scan, e.g. 2 becomes
                            // 3.
                            articleRegistration.amount = articleRegistration.amount.add(new BigDecimal(1));
                        }
                        // Marked dirty before saving; the saved task returned replaces mTask so
                        // refreshList shows the new amount.
                        articleRegistration.setDirty(true);
                        mTask = NemoApplication.dbHelper.saveRegistration(articleRegistration, mTask._id);
                        refreshList();
                        setFilterFocus();
                    }
                    if (articleCursor != null && articleCursor.getCount() > 1) {
                        if (getContext() != null) {
                            Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.multiple_articles_found), Translation.Translate(getContext(), R.string.ok), null);
                        }
                    } else if ((articleCursor == null || articleCursor.getCount() != 1) && getContext() != null) {
                        Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Utils.join(" ", Translation.Translate(getContext(), R.string.article_not_found), text), Translation.Translate(getContext(), R.string.ok), null);
                        // Clears the field so the next scan starts from an empty field.
                        setFilterFocus();
                    }
                    // The cursor is closed on every path that opened one, after the counts have
                    // been checked.
                    if (articleCursor != null) {
                        articleCursor.close();
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Passes the bundle through as the fragment's arguments.
     */
    public static BaseFragment newInstance(Bundle b) {
        BaseFragment fragment = new FinishMaterialFragment();
        fragment.setArguments(b);
        return fragment;
    }
}
