/*
 * Builds one input view per form sub-item, choosing the view class from the component's type
 * string and binding each to the shared AnswerItem, task and repeater index. Each built view is
 * recorded under its sub-item id, so validation, image collection, drawing flushing and query
 * updates only see sub-items whose view getView has already created. Validation flushes drawings
 * into the answers first, then flags required and invalid fields, and checks redirect or forward
 * destinations that the answer's pipe-separated values trigger. Actions raised inside the views
 * pass through an inner listener to the caller's OnFormActionListener.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.DMS.DmsDocument;
import businessobjects.FormAnswersValid;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormQuery;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.philviews.ActionButton;
import com.mivalin.nemofive.philviews.InputBase;
import com.mivalin.nemofive.philviews.InputCurrency;
import com.mivalin.nemofive.philviews.InputDate;
import com.mivalin.nemofive.philviews.InputDrawing;
import com.mivalin.nemofive.philviews.InputEmail;
import com.mivalin.nemofive.philviews.InputNumber;
import com.mivalin.nemofive.philviews.InputPassword;
import com.mivalin.nemofive.philviews.InputPicture;
import com.mivalin.nemofive.philviews.InputText;
import com.mivalin.nemofive.philviews.InputTextArea;
import com.mivalin.nemofive.philviews.QueryCombo;
import com.mivalin.nemofive.philviews.QuerySearch;
import com.mivalin.nemofive.philviews.SelectCheck;
import com.mivalin.nemofive.philviews.SelectChoice;
import com.mivalin.nemofive.philviews.SelectCombo;
import com.mivalin.nemofive.philviews.SelectRadio;
import com.mivalin.nemofive.philviews.TextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import views.ClearEditText;

/**
 * Rows are bound to FormSubItem entries; the adapter owns the views it creates so it can later
 * read answers back from them.
 */
public class FormItemAdapter extends ArrayAdapter<FormSubItem> {

    /**
     * Receives every redirect, forward, refill, execute, undo-redirect and barcode event raised by
     * the views.
     */
    private final OnFormActionListener mFormActionListener;

    private final FormRoot mRootForm;
    private final Form mForm;
    /**
     * Repeater index passed to every view's initAnswer and used as part of the key when looking up
     * registered answers of destination forms.
     */
    private final int mRepeater;
    /**
     * Handed only to InputPicture views, together with the form and registration.
     */
    private final UUID mParentId;
    public UUID formItemId;
    private final List<FormSubItem> mFormSubItems;
    /**
     * Appended to on every getView call and never cleared, so a position rendered twice leaves two
     * entries with the same id; getFormView returns the earliest one.
     */
    private final List<FormView> mFormViews;
    private final AnswerItem mAnswerItem;
    private final Task mTask;
    private final FormsRegistration mFormRegistration;

    /**
     * Single listener shared by all created views; each callback forwards to a private helper,
     * which forwards to mFormActionListener.
     */
    private final InputBase.OnItemActionListener mActionListener = new InputBase.OnItemActionListener() {

        @Override
        public void OnAction(FormSubItem formSubItem, FormAction formAction, UUID parentId) {
            doAction(formSubItem, formAction, parentId);
        }

        @Override
        public void OnUndoRedirect(FormSubItem redirectFormItem, UUID parentId) {
            undoRedirect(redirectFormItem, parentId);
        }

        @Override
        public void OnBarcodeScan(AnswerItem answerItem, FormSubItem subItem) {
            doBarcodeScan(answerItem, subItem);
        }
    };

    /**
     * The items list is kept by reference both here and in ArrayAdapter; R.layout.spinner_item is
     * used only when getView falls back to the default row.
     */
    public FormItemAdapter(Context context, Task task, List<FormSubItem> items, AnswerItem answerItem, OnFormActionListener listener, FormRoot rootForm, Form form, int repeater, UUID parentId, FormsRegistration formsRegistration) {
        super(context, R.layout.spinner_item, items);
        mTask = task;
        mFormSubItems = items;
        mFormViews = new ArrayList<FormView>();
        mAnswerItem = answerItem;
        mFormActionListener = listener;
        mRootForm = rootForm;
        mForm = form;
        mRepeater = repeater;
        mParentId = parentId;
        mFormRegistration = formsRegistration;
    }

    /**
     * Returns a result whose valid flag is cleared by any failure; fromFormId names a destination
     * to skip, so validating while returning from that form does not report it again.
     */
    public FormAnswersValid validateSubAnswers(UUID fromFormId) {
        FormAnswersValid answersValid = new FormAnswersValid();

        // Drawing content must be copied into the answers before values are read, or drawing
        // answers would look empty.
        drawingsToAnswers();

        for (FormSubItem subItem : mFormSubItems) {
            // Sub-items without a created view are skipped entirely.
            FormView formView = getFormView(subItem.getId());

            if (formView != null) {
                if (formView.mView instanceof InputBase) {
                    AnswerSubItem answer = mAnswerItem.getAnswerSubItem(subItem);

                    //Check for 'Required'
                    if (subItem.component.required != null && subItem.component.required) {
                        answer = mAnswerItem.getAnswerSubItem(subItem);

                        // A missing answer, missing component, null value or empty value all count
                        // as not filled; e.g. a value of "" fails a required check.
                        if (answer == null || answer.component == null || answer.component.getValue() == null || answer.component.getValue().isEmpty()) {

                            View label = ((InputBase) formView.mView).getLabelView();

                            if (label != null) {
                                ((TextView) label).setError(Translation.Translate(getContext(), R.string.required_field));
                            }

                            // Validation continues after a required failure, so every field gets
                            // its error marker in one pass.
                            answersValid.valid = false;
                        }
                    }

                    if (answer != null) {

                        // isValid yields null when the answer is acceptable and otherwise the
                        // message to show.
                        String validationError = answer.isValid(getContext(), subItem);

                        if (validationError != null) {

                            View label = ((InputBase) formView.mView).getLabelView();

                            if (label != null) {
                                ((TextView) label).setError(validationError);
                            }

                            // For these three text-entry types the message is also set on the edit
                            // field itself, not only on the label.
                            if (subItem.component.type.equalsIgnoreCase("inputNumber")) {
                                ((ClearEditText) ((InputNumber) formView.mView).getValueView()).setError(validationError);
                            } else if (subItem.component.type.equalsIgnoreCase("inputCurrency")) {
                                ((ClearEditText) ((InputCurrency) formView.mView).getValueView()).setError(validationError);
                            } else if (subItem.component.type.equalsIgnoreCase("inputEmail")) {
                                ((ClearEditText) ((InputEmail) formView.mView).getValueView()).setError(validationError);
                            }

                            answersValid.valid = false;
                        }
                        else {
                            // Only answers that passed isValid are examined for redirect triggers.
                            StringTokenizer tokens = null;

                            if (answer.component != null && answer.component.getValue() != null) {
                                // A multi-value answer such as "A|B" yields tokens A and B, each
                                // looked up as an action trigger.
                                tokens = new StringTokenizer(answer.component.getValue(), "|");
                            }

                            if (tokens != null) {
                                while (tokens.hasMoreTokens()) {
                                    String token = tokens.nextToken();

                                    FormAction formAction = subItem.getActionByTrigger(token);

                                    if (formAction != null) {

                                        // Only redirect and forward actions lead to a destination
                                        // check; other action types are ignored here.
                                        if (formAction.component.type.equals("actionRedirect") || formAction.component.type.equals("actionForward")) {
                                            // The triggering sub-item's id is the parent id under
                                            // which the destination form's answers are registered.
                                            UUID parentId = subItem.getId();

                                            // Skips the destination that validation was started
                                            // from.
                                            if (fromFormId != null && fromFormId.equals(formAction.destination)) {
                                                continue;
                                            }

                                            Form form = mRootForm.getDestination(formAction.destination);

                                            if (form != null) {
                                                //Validate the registered answer of the destination form
                                                boolean isRootFilled = form.validate(mFormRegistration.getRegisteredAnswer(form, mRepeater, parentId)) ;

                                                if (!isRootFilled) {
                                                    // The fields needed to navigate to the unfilled
                                                    // destination are recorded, and the method returns
                                                    // at once, so only the first such destination is
                                                    // reported.
                                                    answersValid.valid = false;
                                                    answersValid.destination = formAction.destination;
                                                    answersValid.redirectAnswer = answer;
                                                    answersValid.redirectFormItem = subItem;
                                                    answersValid.parentId = parentId;

                                                    return answersValid;
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no unfilled destination was found; valid is false only if a required or
        // isValid check failed above.
        return answersValid;
    }

    /**
     * Drawings are flushed first so the returned answers include current drawing content.
     */
    public AnswerItem getAnswerItem() {
        drawingsToAnswers();

        return mAnswerItem;
    }

    /**
     * Only sub-items whose type equals exactly "inputPicture" (case-sensitive) are read, so
     * "inputDocument" items, which also use InputPicture, are not collected here.
     */
    public List<DmsDocument> getImages() {
        List<DmsDocument> images = new ArrayList<DmsDocument>();

        for (FormSubItem subItem : mFormSubItems) {
            if (subItem.component.type.equals("inputPicture")) {
                FormView formView = getFormView(subItem.getId());

                if (formView != null) {
                    DmsDocument image = ((InputPicture) formView.mView).getImage();

                    if (image != null) {
                        images.add(image);
                    }
                }
            }
        }

        return images;
    }

    /**
     * Creates a fresh view on every call for known types; convertView is used only by the
     * ArrayAdapter fallback.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormSubItem item = getItem(position);
        View view = null;

        // Items without a component or type skip the type dispatch and get the default row.
        if (item != null && item.component != null && item.component.type != null) {
            // The type checks are independent ifs compared case-insensitively; since the strings
            // differ, at most one matches.
            if (item.component.type.equalsIgnoreCase("inputDate")) {
                view = new InputDate(getContext(), parent, item, mRootForm, mActionListener);
                ((InputDate) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputDrawing")) {
                view = new InputDrawing(getContext(), parent, item, mRootForm, mActionListener);
                ((InputDrawing) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputNumber")) {
                view = new InputNumber(getContext(), parent, item, mRootForm, mActionListener);
                ((InputNumber) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputCurrency")) {
                view = new InputCurrency(getContext(), parent, item, mRootForm, mActionListener);
                ((InputCurrency) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputPicture")) {
                // Picture views additionally need the form, registration and parent id.
                view = new InputPicture(getContext(), parent, item, mRootForm, mForm, mActionListener , mFormRegistration, mParentId);
                ((InputPicture) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            // "inputDocument" items are rendered with the same InputPicture view as pictures.
            if (item.component.type.equalsIgnoreCase("inputDocument")) {
                view = new InputPicture(getContext(), parent, item, mRootForm, mForm, mActionListener , mFormRegistration, mParentId);
                ((InputPicture) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputEmail")) {
                view = new InputEmail(getContext(), parent, item, mRootForm, mActionListener);
                ((InputEmail) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputText")) {
                view = new InputText(getContext(), parent, item, mRootForm, mActionListener);
                ((InputText) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputPassword")) {
                view = new InputPassword(getContext(), parent, item, mRootForm, mActionListener);
                ((InputPassword) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("inputTextarea")) {
                view = new InputTextArea(getContext(), parent, item, mRootForm, mActionListener);
                ((InputTextArea) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("selectCheck")) {
                view = new SelectCheck(getContext(), parent, item, mRootForm, mActionListener);
                ((SelectCheck) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            // SelectChoice is told whether any registered answers already exist with this sub-item
            // as their parent.
            if (item.component.type.equalsIgnoreCase("selectChoice")) {
                boolean hasChildren = false;
                List<RegisteredAnswer> registrationList = mFormRegistration.getAnswersByParent(item.getId());

                if (!registrationList.isEmpty()) {
                    hasChildren = true;
                }

                view = new SelectChoice(getContext(), parent, item, mRootForm, mActionListener);
                ((SelectChoice) view).initAnswer(mAnswerItem, mTask , mRepeater, hasChildren);
            }

            if (item.component.type.equalsIgnoreCase("selectCombo")) {
                view = new SelectCombo(getContext(), parent, item, mRootForm, mActionListener);
                ((SelectCombo) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("querySearch")) {
                view = new QuerySearch(getContext(), parent, item, mRootForm, mActionListener);
                ((QuerySearch) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("selectRadio")) {
                view = new SelectRadio(getContext(), parent, item, mRootForm, mActionListener);
                ((SelectRadio) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("queryCombo")) {
                view = new QueryCombo(getContext(), parent, item, mRootForm, mActionListener);
                ((QueryCombo) view).initAnswer(mAnswerItem, mTask , mRepeater);
            }

            if (item.component.type.equalsIgnoreCase("actionButton")) {
                // Action buttons take no root form, and their initAnswer needs only the answer
                // item.
                view = new ActionButton(getContext(), parent, item, mActionListener);
                ((ActionButton) view).initAnswer(mAnswerItem);
            }

            if (item.component.type.equalsIgnoreCase("textLabel")) {
                view = new TextLabel(getContext(), parent, item, mRootForm);
                ((TextLabel) view).initAnswer(mAnswerItem, mTask, mRepeater);
            }

            // A recognised type gets its label set; required fields get the label with an appended
            // "*" passed through Utils.join.
            if (view != null) {
                if (item.component != null && item.component.label != null) {
                    View label = ((InputBase) view).getLabelView();

                    if (label != null) {
                        if (item.component.required != null && item.component.required) {
                            ((TextView) label).setText(Utils.join(" ", item.component.label + "*"));
                        } else {
                            ((TextView) label).setText(item.component.label);
                        }
                    }
                }
            } else {
                // Unrecognised types fall back to ArrayAdapter's default row built from
                // spinner_item.
                view = super.getView(position, convertView, parent);
            }
        }

        // Only happens when the item, its component or its type is null.
        if (view == null) {
            return super.getView(position, convertView, parent);
        }

        // Every returned view is recorded under the item's id for later lookup.
        mFormViews.add(new FormView(item.getId(), view));

        return view;
    }

    /**
     * Linear search returning the first recorded view with a matching id, or null if the item was
     * never rendered.
     */
    private FormView getFormView(UUID id) {
        for (FormView item : mFormViews) {
            if (item._id.equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Pushes each drawing view's content into the shared AnswerItem; types are matched
     * case-sensitively and only views that are InputDrawing are touched.
     */
    private void drawingsToAnswers() {
        for (FormSubItem subItem : mFormSubItems) {
            if (subItem.component.type.equals("inputDrawing")) {
                FormView formView = getFormView(subItem.getId());

                if (formView != null) {
                    if (formView.mView instanceof InputDrawing) {
                        ((InputDrawing) formView.mView).drawingToAnswer();
                    }
                }
            }
        }
    }

    /**
     * Maps action type to listener call: redirect passes append false, forward passes append true,
     * refill passes the destination, execute passes the action; a null action does nothing.
     */
    private void doAction(FormSubItem item, FormAction action, UUID parentId) {
        if (action != null) {
            if (action.component.type.equals("actionRedirect")) {
                mFormActionListener.OnRedirect(item, action.destination, false, parentId);
            }

            if (action.component.type.equals("actionForward")) {
                mFormActionListener.OnRedirect(item, action.destination, true, parentId);
            }

            if (action.component.type.equals("actionRefill")) {
                mFormActionListener.OnRefill(action.destination);
            }

            if (action.component.type.equals("actionExecute")) {
                mFormActionListener.OnExecute(action);
            }
        }
    }

    private void undoRedirect(FormSubItem redirectFormItem, UUID parentId) {
        mFormActionListener.OnUndoRedirect(redirectFormItem, parentId);
    }

    private void doBarcodeScan(AnswerItem answerItem, FormSubItem subItem) {
        mFormActionListener.OnBarcodeScan(answerItem, subItem);
    }

    /**
     * A view whose value query id matches receives the cursor as its answer; otherwise a matching
     * data query id adds the cursor's rows as selectable values, so the value query wins when both
     * match.
     */
    public void updateQueryData(FormQuery formQuery, Cursor cursor) {
        for (FormView formView : mFormViews) {
            if (formView.mView instanceof InputBase) {
                if (((InputBase) formView.mView).getValueQueryId() != null && ((InputBase) formView.mView).getValueQueryId().equals(formQuery._id)) {
                    ((InputBase) formView.mView).queryAnswer(cursor);
                }
                else if (((InputBase) formView.mView).getDataQueryId() != null && ((InputBase) formView.mView).getDataQueryId().equals(formQuery._id)) {
                    ((InputBase) formView.mView).addValues(cursor);
                }
            }
        }
    }

    /**
     * Pairs a sub-item id with the view created for it.
     */
    private static class FormView {
        public final UUID _id;
        public final View mView;

        public FormView(UUID id, View view) {
            _id = id;
            mView = view;
        }
    }

    /**
     * OnWebService, OnImportFile and OnSummary are part of the contract but are never called by
     * this adapter.
     */
    public interface OnFormActionListener {
        void OnWebService(FormItem item, FormAction action, Integer position);
        void OnImportFile(FormItem item, FormAction action, Integer position);
        void OnSummary(FormItem item, UUID destination, Integer position);
        void OnRedirect(FormSubItem callerItem, UUID destination, boolean append, UUID parentId);
        void OnRefill(UUID destination);
        void OnExecute(FormAction caller);
        void OnUndoRedirect(FormSubItem redirectFormItem, UUID parentId);
        void OnBarcodeScan(AnswerItem answerItem, FormSubItem subItem);
    }
}
