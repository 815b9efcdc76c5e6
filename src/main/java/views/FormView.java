/*
 * Builds a form screen from a Form definition. `init` first picks or creates the FormsRegistration
 * that holds the answers, then selects the RegisteredAnswer for the given repeater and parent, and
 * then `createView` adds one block of child views per form item in sorted order. Group items get a
 * FormItemAdapter whose rows are added straight into this layout. Summaries, text labels and
 * action buttons are kept in `mFormItems` so that `executeAction` and `refreshSummary` can reach
 * them later. Actions raised by those children pass through `mActionListener`, which handles query
 * execution itself and forwards every other action to the outer listener. `init` must run before
 * the other methods, because they rely on the fields it and `createView` set.
 */
package views;

import adapters.FormItemAdapter;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import businessobjects.DMS.DmsDocument;
import businessobjects.FormAnswersValid;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormQuery;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MAS.Task;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.philviews.GroupActionButton;
import com.mivalin.nemofive.philviews.GroupFooter;
import com.mivalin.nemofive.philviews.GroupHeader;
import com.mivalin.nemofive.philviews.GroupSummary;
import com.mivalin.nemofive.philviews.GroupTextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FormView extends LinearLayout {
    /**
     * Callback that GroupSummary and GroupActionButton children use to report an action together
     * with its item and repeater index; `mActionListener` is the only implementation shown.
     */
    public interface OnActionListener{
        void OnAction(FormItem item, FormAction action, Integer repeater);
    }
    private Form mForm;
    private FormRoot mRootForm;
    private Task mTask;
    /**
     * Id of the group item whose empty answers are copied from the previous repeater when the view
     * is built.
     */
    private UUID mRefillDestinationId;
    private FormsRegistration mFormRegistration;
    /**
     * Non-adapter children (summaries, text labels, action buttons), kept so later calls can find
     * them by type; `refresh` clears this list.
     */
    private List<LinearLayout> mFormItems;
    protected final LayoutInflater inflater;
    /**
     * One adapter per group item that has sub-items; the list is recreated on every `createView`.
     */
    private List<FormItemAdapter> mFormItemAdapters;
    private FormItemAdapter.OnFormActionListener mFormActionListener;
    /**
     * Answer set for this form, repeater and parent; the adapters edit AnswerItems taken from it.
     */
    private RegisteredAnswer mRegisteredAnswer;


    public FormView(Context context)
    {
        this(context, null);
    }

    public FormView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FormView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The inflated formview layout is attached to this view, so the views that `createView`
        // adds come after its content.
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.formview, this, true);
    }

    //region Functions
    public void init(Task task, Form form, FormRoot rootForm, Integer currentRepeater, Integer previousRepeater, FormItemAdapter.OnFormActionListener actionListener, UUID parentId, UUID refillDestinationId, String sourceType){
        mRootForm = rootForm;
        mForm = form;
        mTask = task;
        mFormActionListener = actionListener;
        this.mRefillDestinationId = refillDestinationId;

        // Task-based sources take the registration from the task. Any other source type looks up a
        // stored registration by form name and source type, and falls back to a new registration
        // with a random id.
        if (sourceType.equals("servicetask") || sourceType.equals("projecttask") || sourceType.equals("timesheettask")) {
            mFormRegistration = mTask.getFormRegistration(rootForm.getName(), false);
        } else {
            // try to get an existing form document
            FormsRegistration existingDoc = NemoApplication.dbHelper.fetchFormAnswers(rootForm.getName(), sourceType);
            if (existingDoc != null) {
                mFormRegistration = existingDoc;
            }
            else {
                mFormRegistration = new FormsRegistration(rootForm.getName());
                mFormRegistration.setId(UUID.randomUUID());
            }
        }

        // if an answer for this form already exists use that one,
        // else create a new registered answer
        if (currentRepeater != null && currentRepeater > 1)
        {
            mRegisteredAnswer =  mFormRegistration.getRegisteredAnswer(form, currentRepeater, parentId);
        }else{
            mRegisteredAnswer = mFormRegistration.getRegisteredAnswer(form, previousRepeater, parentId);
        }
        // Must exist before `createView`, which appends summaries, labels and buttons to it.
        mFormItems = new ArrayList<>();
        createView();
    }

    public RegisteredAnswer getAnswer(){
        return mRegisteredAnswer;
    }

    private void createView(){
        // creates the view of this form
        mFormItemAdapters = new ArrayList<>();
        List<FormItem> formItems = mForm.items;
        if (formItems != null){
            // Sorts the form's own item list in place, using FormItem's natural ordering.
            Collections.sort(formItems);
            for (FormItem item : formItems) {
                    // create the different views
                    switch (item.component.type) {
                        case "componentGroup":{
                            AnswerItem answerItem = mRegisteredAnswer.getAnswerItem(item);
                            // get most recent answers
                            if (item.getId().equals(this.mRefillDestinationId) && answerItem.items.isEmpty()) {
                                answerItem.items = mFormRegistration.getRegisteredAnswer(mForm, mRegisteredAnswer.repeater - 1, mRegisteredAnswer.parent_id).copyAnswersByDestination(mRefillDestinationId);
                            }

                            if (item.group != null && item.group.title != null) {
                                GroupHeader groupHeader = new GroupHeader(getContext(), item);
                                addView(groupHeader);
                            }

                            //variable view lay-out is retrieved through an adapter
                            List<FormSubItem> groupFormItems = item.items;
                            if (groupFormItems != null) {
                                Collections.sort(groupFormItems);
                                // Uses `parentid` when it is set, and `parent_id` otherwise.
                                UUID pid = mRegisteredAnswer.parentid != null ? mRegisteredAnswer.parentid : mRegisteredAnswer.parent_id;
                                FormItemAdapter itemAdapter = new FormItemAdapter(getContext(), mTask, groupFormItems, answerItem, mFormActionListener, mRootForm, mForm, mRegisteredAnswer.repeater, pid, mFormRegistration);

                                // save adapter for further reference
                                itemAdapter.formItemId = item.getId();
                                mFormItemAdapters.add(itemAdapter);

                                // add views to resulting view so that it becomes immediately visible
                                for (int vx = 0; vx < itemAdapter.getCount(); vx++) {
                                    View child = itemAdapter.getView(vx, null, this);

                                    //set the divider correctly, except for the last item
                                    LinearLayout dividerLayout = null;
                                    // Adds a 1dp grey divider between rows but not after the last
                                    // one; three rows give row, divider, row, divider, row.
                                    if ((vx + 1) < itemAdapter.getCount()) {
                                        dividerLayout = new LinearLayout(getContext());
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.Views.getDpPixels(getContext(), 1f));
                                        dividerLayout.setLayoutParams(params);
                                        dividerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
                                    }

                                    addView(child);
                                    if (dividerLayout != null)
                                        addView(dividerLayout);
                                }
                            }

                            if (item.group != null && item.group.description != null) {
                                GroupFooter groupFooter = new GroupFooter(getContext(), item);
                                addView(groupFooter);
                            }
                            break;
                        }
                        case "componentSummary": {
                            AnswerItem answerItem = mRegisteredAnswer.getAnswerItem(item);
                            // Summaries and buttons get `mActionListener` rather than the outer
                            // listener, so their actions pass through its type dispatch.
                            GroupSummary summary = new GroupSummary(getContext(), item, this.mFormRegistration, mActionListener);
                            mFormItems.add(summary);
                            summary.initAnswer(answerItem);
                            addView(summary);
                            break;
                        }
                        case "textLabel": {
                            GroupTextLabel textLabel = new GroupTextLabel(getContext(), item, mRootForm, mTask, mRegisteredAnswer.repeater);
                            mFormItems.add(textLabel);
                            addView(textLabel);
                            break;
                        }
                        case "actionButton": {
                            GroupActionButton groupActionButton = new GroupActionButton(getContext(), item, mActionListener, mRegisteredAnswer.repeater);
                            mFormItems.add(groupActionButton);
                            addView(groupActionButton);
                            break;
                        }
                    }

                }
            }
    }

    /**
     * Collects the images of every group adapter in the order the groups were created.
     */
    public List<DmsDocument> getImages()
    {
        List<DmsDocument> images = new ArrayList<>();
        for (FormItemAdapter itemAdapter : mFormItemAdapters) {
            images.addAll(itemAdapter.getImages());
        }
        return images;
    }

    /**
     * Returns the first failing result from any adapter; a default FormAnswersValid is returned
     * when none fail or when there are no adapters.
     */
    public FormAnswersValid validateAnswers(UUID formItemId) {
        for (FormItemAdapter itemAdapter : mFormItemAdapters) {
            FormAnswersValid valid = itemAdapter.validateSubAnswers(formItemId);
            if (!valid.valid) return valid;
        }
        return new FormAnswersValid();
    }

    /**
     * Mutates the answer before returning it: every adapter's AnswerItem with an empty item list
     * is removed from `mRegisteredAnswer`, and the whole registration is then returned.
     * `getAnswersWithoutRemoving` returns the same object without this pruning.
     */
    public FormsRegistration getAnswers(){
        // remove answers without items
        List<UUID> toRemove = new ArrayList<>();
        for (FormItemAdapter adapter : mFormItemAdapters) {
            if (adapter.getAnswerItem().items.isEmpty()) {
                toRemove.add(adapter.getAnswerItem().getId());
            }
        }

        for (UUID uuid : toRemove) {
           mRegisteredAnswer.removeAnswerItem(uuid);
        }
        return mFormRegistration;
    }

    public FormsRegistration getAnswersWithoutRemoving(){
        return mFormRegistration;
    }

    /**
     * Replaces only the registration reference. The existing views and `mRegisteredAnswer` are not
     * rebuilt; later refills, summary refreshes and `createView` use the new registration.
     */
    public void setAnswers(FormsRegistration registration){
        mFormRegistration = registration;
    }

    /**
     * Looks up the query named by the action's destination and runs it for this repeater. The
     * resulting cursor goes to every adapter and to each text label whose value query id matches
     * the destination. The cursor is closed in `finally` even if an update throws. When no query
     * or no data is found, nothing is updated.
     */
    public void executeAction(FormAction action){
        FormQuery formQuery = mRootForm.getFormQuery(action.destination);
        Cursor queryData = null;
        if (formQuery != null)
        {
            queryData = mRootForm.getQueryData(formQuery, mTask, mRegisteredAnswer.repeater);
        }

        try {
            if (queryData != null)
            {
                for (FormItemAdapter itemAdapter : mFormItemAdapters) {
                    itemAdapter.updateQueryData(formQuery, queryData);
                }

                for (LinearLayout view : mFormItems) {
                    if (view instanceof GroupTextLabel) {
                        GroupTextLabel textLabel = (GroupTextLabel) view;
                        if (textLabel.getValueQueryId().equals(action.destination)) {
                            textLabel.queryAnswer(queryData);
                        }
                    }
                }
            }
        } finally {
            if (queryData != null)
                queryData.close();
        }
    }

    /**
     * Reloads the current registration into each summary whose form item id equals `itemId`.
     */
    public void refreshSummary(UUID itemId) {
        for (LinearLayout item : mFormItems) {
            if (item instanceof GroupSummary) {
                GroupSummary summary = (GroupSummary) item;
                if (summary.getFormItemId().equals(itemId)){
                    summary.setAnswers(mFormRegistration);
                }
            }
        }
    }

    public View getChildWithName(String name) {
        // Searches this view and its descendants for a view tagged with `name`; returns null when
        // there is no match.
        return findViewWithTag(name);
    }

    /**
     * Rebuilds the form from the current fields: it removes all children and tracked items, then
     * `createView` recreates the adapters and views.
     */
    public void refresh() {
        this.removeAllViews();
        mFormItems.clear();
        createView();
    }

    //endregion

    //region Events
    private final OnActionListener mActionListener = new OnActionListener() {
        @Override
        public void OnAction(FormItem item, FormAction action, Integer repeater) {
            if (action.component.type.equals("actionRefill")) {
                mFormActionListener.OnRefill(action.destination);
            }
            if (action.component.type.equals("actionExecute")) {
                executeAction(action);
            }
            if (action.component.type.equals("actionSummary")) {
                mFormActionListener.OnSummary(item, action.destination, repeater);
            }
            if (action.component.type.equals("actionImportfile")) {
                mFormActionListener.OnImportFile(item, action, repeater);
            }
            if (action.component.type.equals("actionWebservice")) {
                mFormActionListener.OnWebService(item, action, repeater);
            }
        }
    };
    //endregion
}
