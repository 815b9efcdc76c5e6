/*
 * Lets the user enter per-article quantities for one task form and saves them into that task's
 * form registration. The typeform argument picks the form: delivery note, returns or stock.
 * onCreateView resolves the task, form and registration and seeds the answers. createView then
 * builds the widgets, and refreshList fills the sorted article list and selects an entry.
 * selectReturn loads the chosen article's stored amount into the number field, whose listener
 * writes edits back into the same answer. The filter field either filters the list after a pause
 * or, for text ending in a newline, raises a matching article's count, and both save and
 * not-delivered persist the registration and go back.
 */
package com.mivalin.nemofive.fragments;

import adapters.DeliveryReturnAnswerAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormComponentAnswer;
import businessobjects.MAS.FormComponentAnswerSub;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MAS.Task;
import businessobjects.MDS.CustomdataReason;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.FormsRegistrationBase;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import comparator.FormSubItemNameComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;
import views.EditNumber;
import views.StickyListHeadersListView;

public class DeliveryReturnsFragment extends BaseFragment {

    /**
     * Argument key for the form type; the other three constants are the form names compared
     * case-insensitively against its value and passed to the task lookups.
     */
    public static final String TYPEFORM = "typeform";
    public static final String RETOURENFORM = "Retouren";
    public static final String DELIVERYFORM = "Lieferschein";
    public static final String ALDIFORM = "Bestand";

    private FrameLayout mFrameLayout;
    private EditNumber mAmountView;
    private StickyListHeadersListView mRetourenListView;
    private ClearEditText mFilterTextView;
    private TextView mLabelView;
    /**
     * Article whose amount the number field currently edits; refreshList falls back to it when no
     * selection is passed in, which keeps the choice across refreshes.
     */
    private FormSubItem mSelectedFormSubItem;
    private DiscloseImageView mSaveButton;
    private DiscloseImageView mNotDeliveredButton;
    private FormsRegistration mFormsRegistration;
    private FormRoot mRootForm;
    /**
     * Set around programmatic changes of the filter field so afterTextChanged ignores them instead
     * of starting a search or scan.
     */
    private boolean mBlockChangeEvent = false;
    /**
     * Debounce timer for filter typing; each text change cancels the pending one, and onDestroy
     * cancels it so no search runs after the fragment is destroyed.
     */
    private Timer mTimer;
    private Task mTask;
    /**
     * Empty by default, so the equalsIgnoreCase checks below never see null; an empty or unknown
     * type matches none of the three forms, leaving title, form and registration unset.
     */
    private String mTypeForm = "";

    public DeliveryReturnsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Track this fragment in the new relic.
        NewRelic.setInteractionName("DeliveryReturnsFragment");
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(inflater.getContext());

        if (getArguments() != null) {
            mTypeForm = getArguments().getString(TYPEFORM, "");
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (mTypeForm.equalsIgnoreCase(DELIVERYFORM)) {
            mTitle = Translation.Translate(inflater.getContext(), R.string.deliveries);
        }
        else if (mTypeForm.equalsIgnoreCase(RETOURENFORM)) {
            mTitle = Translation.Translate(inflater.getContext(), R.string.returns);
        }
        else if (mTypeForm.equalsIgnoreCase(ALDIFORM)) {
            mTitle = Translation.Translate(inflater.getContext(), R.string.inventory_aldi);
        }

        // Without a task, or with a type that matches no form name, mRootForm stays null and
        // refreshList leaves the list empty.
        if (mTask != null) {
            if (mTypeForm.equalsIgnoreCase(DELIVERYFORM)) {
                mRootForm = mTask.getForm(DELIVERYFORM);
            }
            else if (mTypeForm.equalsIgnoreCase(RETOURENFORM)) {
                mRootForm = mTask.getForm(RETOURENFORM);
            }
            else if (mTypeForm.equalsIgnoreCase(ALDIFORM)) {
                mRootForm = mTask.getForm(ALDIFORM);
            }

            if (mTypeForm.equalsIgnoreCase(DELIVERYFORM)) {
                mFormsRegistration = mTask.getFormRegistration(DELIVERYFORM, false);
            }
            else if (mTypeForm.equalsIgnoreCase(RETOURENFORM)) {
                mFormsRegistration = mTask.getFormRegistration(RETOURENFORM, false);
            }
            else if (mTypeForm.equalsIgnoreCase(ALDIFORM)) {
                mFormsRegistration = mTask.getFormRegistration(ALDIFORM, false);
            }

            // Seeds one set of answers for the main form, with DEFAULTVALUE for delivery notes and
            // MINVALUE for returns and stock.
            if (mTypeForm.equalsIgnoreCase(DELIVERYFORM)) {
                mFormsRegistration.createAnswers(mRootForm.getMainForm(), 1, null, FormsRegistrationBase.UseValue.DEFAULTVALUE);
            }
            else if (mTypeForm.equalsIgnoreCase(RETOURENFORM)) {
                mFormsRegistration.createAnswers(mRootForm.getMainForm(), 1, null, FormsRegistrationBase.UseValue.MINVALUE);
            }
            else if (mTypeForm.equalsIgnoreCase(ALDIFORM)) {
                mFormsRegistration.createAnswers(mRootForm.getMainForm(), 1, null, FormsRegistrationBase.UseValue.MINVALUE);
            }
        }

        // createView must run before refreshList, which writes into the list, number field and
        // buttons it creates.
        createView(inflater);
        refreshList(null);
        return mFrameLayout;
    }

    /**
     * Inflates the layout into mFrameLayout and wires the listeners; it also runs after a
     * configuration change, so every widget field is reassigned here.
     */
    private void createView(LayoutInflater inflater) {
        View returnsView = inflater.inflate(R.layout.returns, mFrameLayout, false);

        mRetourenListView = returnsView.findViewById(R.id.list_returns);
        mFilterTextView = returnsView.findViewById(R.id.filter_article);
        mAmountView = returnsView.findViewById(R.id.retour);
        mLabelView = returnsView.findViewById(R.id.article_label);

        mSaveButton = returnsView.findViewById(R.id.saveButton);
        mNotDeliveredButton = returnsView.findViewById(R.id.notDeliveredButton);

        mRetourenListView.setOnItemClickListener(returnSelected);
        mFilterTextView.addTextChangedListener(filterChange);
        mSaveButton.setOnClickListener(onClick);

        // Only delivery notes offer the not-delivered action; other forms hide the button and
        // leave it without a click listener.
        if (mTypeForm.equalsIgnoreCase(DELIVERYFORM)) {
            mNotDeliveredButton.setVisibility(View.VISIBLE);
            mNotDeliveredButton.setOnClickListener(onClick);
        }
        else {
            mNotDeliveredButton.setVisibility(View.GONE);
        }

        mAmountView.setOnNumberUpdatedListener(onAmountChange);

        mFrameLayout.addView(returnsView);
    }

    /**
     * Builds the visible list from the main form's items: delivery and stock forms show every sub
     * item, returns only those whose max_value is above zero, so an article with max 0 or no max
     * is left out. The list is sorted by name and given a new adapter. With an empty list both
     * buttons are disabled, and with no root form nothing is touched.
     */
    private void refreshList(FormSubItem selectedSubItem) {
        List<FormSubItem> formSubItems = new ArrayList<>();
        if (selectedSubItem == null) {
            selectedSubItem = mSelectedFormSubItem;
        }
        if (mRootForm != null) {
            for (FormItem item: mRootForm.getMainForm().items) {
                if (item.items != null) {
                    if (mTypeForm.equalsIgnoreCase(DELIVERYFORM) || mTypeForm.equalsIgnoreCase(ALDIFORM)) {
                        formSubItems.addAll(item.items);
                    }
                    else {
                        for (FormSubItem subItem : item.items) {
                            if (subItem.component.max_value != null && subItem.component.max_value.intValue() > 0)
                                formSubItems.add(subItem);
                        }
                    }
                }
            }

            if (!formSubItems.isEmpty()) {
                Collections.sort(formSubItems, new FormSubItemNameComparator());
                mRetourenListView.setAdapter(new DeliveryReturnAnswerAdapter(getContext(), formSubItems, mFormsRegistration, mTypeForm));
                // The previous selection is kept if it is still listed, otherwise the first entry
                // is chosen; this also covers a null selection.
                if (!formSubItems.contains(selectedSubItem)) {
                    selectedSubItem = formSubItems.get(0);
                }
                ((DeliveryReturnAnswerAdapter) mRetourenListView.getAdapter()).setSelection(formSubItems.indexOf(selectedSubItem));
                selectReturn(selectedSubItem);
                mSaveButton.setEnabled(true);
                mNotDeliveredButton.setEnabled(true);
                requestFocus();
            }
            else {
                mSaveButton.setEnabled(false);
                mNotDeliveredButton.setEnabled(false);
            }
        }
    }

    /**
     * Resets every answer of the main form via MINVALUE, stores the chosen reason text under a
     * reason group and sub item, adds the driver name and saves the registration as dirty. Returns
     * false only when there is no registration, so the caller stays on the screen.
     */
    private boolean setNotDelivered(String reason) {
        if (mFormsRegistration != null) {
            mFormsRegistration.setAnswersValue(mRootForm.getMainForm(), 1, null, FormsRegistrationBase.UseValue.MINVALUE);

            if (reason != null) {
                RegisteredAnswer registeredAnswer = mFormsRegistration.getRegisteredAnswer(mRootForm.getMainForm(), 1, null);
                AnswerItem answerItem = registeredAnswer.getAnswerItemByName("reason");
                // Lookups by name make repeated calls overwrite the stored reason rather than add
                // a second group; group and sub item are created only on first use.
                if (answerItem == null) {
                    answerItem = new AnswerItem();
                    answerItem.component = new FormComponentAnswer();
                    answerItem.component.name = "reason";
                    answerItem.component.type = "componentGroup";
                    answerItem.component.order = 1;
                    registeredAnswer.items.add(answerItem);
                }

                AnswerSubItem answerSubItem = answerItem.getAnswerSubItem("reason");
                if (answerSubItem == null) {
                    answerSubItem = new AnswerSubItem();
                    answerSubItem.component = new FormComponentAnswerSub();
                    answerSubItem.component.name = "reason";
                    answerSubItem.component.type = "inputText";
                    answerSubItem.component.label = Translation.Translate(getContext(), R.string.not_delivered);
                    answerSubItem.component.order = 1;
                    answerItem.items.add(answerSubItem);
                }
                answerSubItem.component.setValue(reason, "String"); // TODO magic string
            }

            addDriverName();

            mFormsRegistration.setDirty(true);
            NemoApplication.dbHelper.saveRegistration(mFormsRegistration, mTask._id);

            return true;
        }
        return false;
    }

    /**
     * Writes the drivername preference into a driver group with a name sub item, creating both on
     * first use. Does nothing unless driver logon is enabled or when the stored name is empty.
     * Both save paths call it just before persisting.
     */
    private void addDriverName(){
        if (!NemoApplication.getSettings().driverLogon()) {
            return;
        }
        if (mFormsRegistration != null) {
            RegisteredAnswer registeredAnswer = mFormsRegistration.getRegisteredAnswer(mRootForm.getMainForm(), 1, null);
            String driverName = Preferences.getString("drivername","");
            if(!driverName.isEmpty())
            {
                AnswerItem answerItem = registeredAnswer.getAnswerItemByName("driver");
                if (answerItem == null) {
                    answerItem = new AnswerItem();
                    answerItem.component = new FormComponentAnswer();
                    answerItem.component.name = "driver";
                    answerItem.component.type = "componentGroup";
                    answerItem.component.order = 1;
                    registeredAnswer.items.add(answerItem);
                }

                AnswerSubItem answerSubItem = answerItem.getAnswerSubItem("name");
                if (answerSubItem == null) {
                    answerSubItem = new AnswerSubItem();
                    answerSubItem.component = new FormComponentAnswerSub();
                    answerSubItem.component.name = "name";
                    answerSubItem.component.type = "inputText";
                    answerSubItem.component.label = Translation.Translate(getContext(), R.string.not_delivered);
                    answerSubItem.component.order = 1;
                    answerItem.items.add(answerSubItem);
                }
                answerSubItem.component.setValue(driverName, "String"); // TODO magic string
            }
        }
    }

    /**
     * Writes the edited number into the selected article's answer as a whole number, e.g. 2.7 is
     * stored as "2". It then refreshes the list so the row shows the new amount.
     */
    private final EditNumber.OnNumberUpdatedListener onAmountChange = new EditNumber.OnNumberUpdatedListener() {
        @Override
        public void OnNumberUpdated(EditNumber editNumber, BigDecimal numberValue) {
            if (mSelectedFormSubItem != null) {
                AnswerSubItem answerSubItem = mFormsRegistration.getAnswerSubItem(mSelectedFormSubItem);
                String value = Integer.toString(numberValue.intValue());
                answerSubItem.component.setValue(value, mSelectedFormSubItem.component.getDataType(value));
                ((DeliveryReturnAnswerAdapter)mRetourenListView.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Save persists the registration and leaves the screen at once.
            if (view.getId() == R.id.saveButton) {
                save();
                goBack();
            }
            else if (view.getId() == R.id.notDeliveredButton) {
                if (getContext() == null) {
                    return;
                }
                // Collects every code from stored reason entries named "reasons". Each code is
                // both code and description, so the text saved as reason is the code the user
                // picked.
                List<MDSSimpleCodeType> reasons = new ArrayList<>();
                List<CustomdataReason> customdataReasons = NemoApplication.dbHelper.getAllObjects(CustomdataReason.class, "name = ?", new String[]{"reasons"});
                for (CustomdataReason reason: customdataReasons) {
                    if (reason.data.reasons != null) {
                        for (String code : reason.data.reasons) {
                            reasons.add(new MDSSimpleCodeType(code, code));
                        }
                    }
                }
                Collections.sort(reasons);
                Dialogs.ChooseCode(getContext(), Translation.Translate(getContext(), R.string.not_delivered), reasons, Translation.Translate(getContext(), R.string.choose_not_delivered_reason), false, false, (codeType, cancelled) -> {
                    // A null choice leaves the screen open; goBack only follows a successful
                    // setNotDelivered.
                    if (codeType != null) {
                        if (setNotDelivered(codeType.description)) {
                            goBack();
                        }
                    }
                });
            }
        }
    };

    /**
     * Filtering goes through the adapter's filter and changes only what the list shows, not the
     * answers.
     */
    private void searchArticle(String search) {
        if (mRetourenListView.getAdapter() != null) {
            ((DeliveryReturnAnswerAdapter) mRetourenListView.getAdapter()).getFilter().filter(search);
        }
    }

    /**
     * Every sub item in the form whose component name contains the text, including ones hidden
     * from the list, has its stored amount raised by one. If that would exceed max_value, a
     * warning is shown and the value is kept. E.g. a stored "2" with max 3 becomes "3" and is
     * selected, while a stored "3" triggers the warning. The not-found alert appears only when no
     * name matched at all.
     */
    private void scanArticle(String search) {
        DeliveryReturnAnswerAdapter adapter = (DeliveryReturnAnswerAdapter) mRetourenListView.getAdapter();
        FormSubItem returnFound = null;
        for (FormItem item: mRootForm.getMainForm().items) {
            if (item.items == null) {
                continue;
            }
            for (FormSubItem subItem: item.items) {
                if (subItem.component.name.contains(search)) {
                    returnFound = subItem;
                    AnswerSubItem answerSubItem = mFormsRegistration.getAnswerSubItem(subItem);
                    if (answerSubItem != null && answerSubItem.component.getValue() != null) {
                        BigDecimal amount = new BigDecimal(Integer.parseInt(answerSubItem.component.getValue())+1);
                        if (subItem.component.max_value != null && amount.compareTo(new BigDecimal(subItem.component.max_value.intValue())) > 0) {
                            if (getContext() != null) {
                                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_too_large), Translation.Translate(getContext(), R.string.ok), null);
                            }
                        }
                        else {
                            answerSubItem.component.setValue(Integer.toString(amount.intValue()), subItem.component.getDataType(Integer.toString(amount.intValue())));
                            int position = adapter.getPosition(subItem);
                            adapter.setSelection(position);
                            selectReturn(subItem);
                        }
                    }
                }
            }
        }
        if (returnFound == null) {
            if (getContext() != null) {
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.return_not_found), Translation.Translate(getContext(), R.string.ok), null);
            }
        }
        // The filter is cleared with change events blocked, so the clear does not start a new
        // search.
        mBlockChangeEvent = true;
        mFilterTextView.setText("");
        mBlockChangeEvent = false;
    }

    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // Cancelling here, before afterTextChanged schedules a new timer, keeps at most one
        // pending search; it also runs for blocked changes, which drops any pending search.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (mBlockChangeEvent) {
                return;
            }

            final String finalValue = s.toString();
            // Text ending in a newline counts as a complete entry and is scanned at once, except
            // on the stock form, where it is filtered like typed text.
            if (finalValue.endsWith("\n") && !mTypeForm.equalsIgnoreCase(DeliveryReturnsFragment.ALDIFORM)) {
                scanArticle(finalValue.replace("\n", ""));
            }
            else {
                // A new timer per change, since a cancelled Timer cannot be reused; the search
                // runs 600 ms after the last change and is moved to the UI thread, which owns the
                // list.
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // getActivity is null once the fragment is detached, and the search is
                        // then dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> searchArticle(finalValue));
                        }
                    }
                },600);
            }
        }
    };

    /**
     * Tapping a row marks it in the adapter and loads that article into the number field.
     */
    private final AdapterView.OnItemClickListener returnSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((DeliveryReturnAnswerAdapter) mRetourenListView.getAdapter()).setSelection(position);
            selectReturn((FormSubItem)parent.getAdapter().getItem(position));
        }
    };

    /**
     * Loads the article's stored amount, or 0 when it has no answer, into the number field with
     * bounds 0 to its max_value, and shows its label. The listener is removed while the value is
     * set and restored afterwards, so loading is not taken for an edit.
     */
    private void selectReturn(FormSubItem formSubItem) {
        mSelectedFormSubItem = formSubItem;
        BigDecimal amount = new BigDecimal(0);
        AnswerSubItem answerSubItem = mFormsRegistration.getAnswerSubItem(formSubItem);
        if (answerSubItem != null) {
            amount = new BigDecimal(answerSubItem.component.getValue());
        }
        mAmountView.setOnNumberUpdatedListener(null);
        mAmountView.setValue(amount);
        mAmountView.setMax(formSubItem.component.max_value);
        mAmountView.setMin(0);
        mAmountView.setOnNumberUpdatedListener(onAmountChange);
        mLabelView.setText(formSubItem.component.label);
    }

    /**
     * The selection is read from the old adapter before the views are removed, then passed to
     * refreshList so the same article stays selected in the rebuilt layout.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FormSubItem selectedItem = null;
        if (mRetourenListView.getAdapter() != null) {
            selectedItem = ((DeliveryReturnAnswerAdapter)mRetourenListView.getAdapter()).getSelectedItem();
        }

        mFrameLayout.removeAllViews();
        createView(inflater);

        refreshList(selectedItem);
    }

    /**
     * The driver name is added before the empty check; nothing is written when the registration
     * has no answers.
     */
    private void save() {
        addDriverName();
        if (mFormsRegistration.answers == null || mFormsRegistration.answers.isEmpty()) {
            return;
        }
        mFormsRegistration.setDirty(true);
        NemoApplication.dbHelper.saveRegistration(mFormsRegistration, mTask._id);
    }

    private void goBack() {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            mainActivity.popBackStack();
        }
    }

    /**
     * Focus is requested after the pending layout pass with change events blocked, so any text
     * event raised by the focus change is ignored.
     */
    private void requestFocus() {
        mFilterTextView.post(() -> {
            mBlockChangeEvent = true;
            try {
                mFilterTextView.requestFocus();
            } finally {
                mBlockChangeEvent = false;
            }
        });
    }

    /**
     * Stores the task id under TASKID and the form name under the typeform key; the name must
     * match one of the three form constants, ignoring case, for a form to load.
     */
    public static BaseFragment newInstance(UUID taskID, String type) {
        DeliveryReturnsFragment mfragment = new DeliveryReturnsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("TASKID", taskID);
        arguments.putString(TYPEFORM, type);
        mfragment.setArguments(arguments);

        return mfragment;
    }
}
