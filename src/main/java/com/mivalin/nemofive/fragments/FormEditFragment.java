/*
 * Shows one page of a form so the user can fill it in. The page is either the main form or a
 * subform of a root form, at a given repeat, and belongs to a task or is standalone. onCreateView
 * resolves the task, root form and page from the arguments built by newInstance, then hands them
 * to a FormView that holds the answers. Buttons and form-item actions in onFormAction all go
 * through saveAnswers: it validates, persists the registration with save, then nextStep opens
 * another instance of this fragment or returns to one. Each instance is found again by the tag
 * from getTag. The mAction* fields carry context from starting a file pick or barcode scan to its
 * callback.
 */
package com.mivalin.nemofive.fragments;

import adapters.FormItemAdapter;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import businessobjects.DMS.DmsDocument;
import businessobjects.FormAnswersValid;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MAS.Task;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Translation;
import businessobjects.MasonRequestError;
import businessobjects.PhilFile;
import businessobjects.PhotoPickedListener;
import businessobjects.Preferences;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.Trace;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.GetRequestCallback;
import com.mivalin.nemofive.net.GetSimpleRequest;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import views.DiscloseImageView;
import views.FormView;

import workers.SyncWorker;

public class FormEditFragment extends BaseEditFragment {
    /**
     * Argument keys: newInstance writes them into the bundle and onCreateView reads them back. The
     * task id goes under a literal "TASKID" key instead.
     */
    private static final String ROOTFORMNAME = "ROOTFORMNAME";
    private static final String SUBFORMID = "SUBFORMID";
    private static final String REPEATER = "REPEATER";
    private static final String PARENT = "PARENT";
    private static final String PARENTREPEATER = "PARENTREPEATER";
    private static final String REDIRECTTYPE = "REDIRECTTYPE";
    private static final String REFILLDESTINATIONID = "REFILLDESTINATIONID";
    /**
     * Its value is compared with "standalone" and with FormRoot.taskTypeToFormType of the task
     * class. It decides whether answers are saved against a task or stored as their own object.
     */
    private static final String FORMTYPE = "formtype";
    /**
     * FORWARD and REDIRECT are the values stored under REDIRECTTYPE when a destination form is
     * opened. nextStep switches on them to choose how to return once that form is finished.
     */
    private static final String FORWARD = "actionForward";
    private static final String REDIRECT = "actionRedirect";
    /**
     * Used whenever the arguments carry no form type.
     */
    private String mFormType = "servicetask";
    private static final String ALLOWUNFINISH = "allowunfinish";

    private Task mTask;
    private String mRootFormName;
    private Form mForm;
    private UUID mSubFormId;
    private Integer mRepeater;
    private String mRedirectType;
    private UUID mParent;
    private Integer mParentRepeater;
    private UUID mRefillDestinationId;
    private boolean mAllowUnfinish;
    private FormRoot mRootForm;

    /**
     * Kept in the arguments bundle rather than in a field, so the scroll offset survives while
     * this fragment sits on the back stack and its view is rebuilt.
     */
    private static final String SCROLLPOSITION = "scrollposition";

    private FormView mFormView;
    private ScrollView mFormScrollView;
    private ViewSwitcher mLoadSwitcher;
    /**
     * At most one web request runs at a time. A running one is cancelled before a new one starts
     * and again in onDestroy.
     */
    private AsyncTask mRequestAsyncTask;
    /**
     * Set in OnImportFile just before the file picker opens and read back in fileOpened, because
     * the picker callback gets only a Uri.
     */
    private Integer mActionRepeater;
    private FormItem mActionFormItem;
    private FormAction mFormAction;
    /**
     * Set in OnBarcodeScan and read by the "barcodescanned" result listener, which gets only the
     * scanned text.
     */
    private FormSubItem mActionFormSubItem;

    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    public FormEditFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("FormEditFragment");

        // Requests camera access for barcode scanning. The scanner opens only when every requested
        // permission was granted; if any is denied nothing happens. An empty result map leaves
        // allAreGranted true.
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            boolean allAreGranted = true;
            for(Boolean b : results.values()) {
                allAreGranted = allAreGranted && b;
            }
            if (allAreGranted) {
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).showFragment(BarcodeScanFragment.newInstance());
                }
            }
        });
    }

    @Trace
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read once here and used only to choose button labels and visibility below. The save
        // button handler reads the current activity again at click time.
        MASActivity currentActivity = NemoApplication.dbHelper.getCurrentActivity();
        if (getArguments() != null) {
            mRootFormName = getArguments().getString(ROOTFORMNAME);
            mSubFormId = (UUID) getArguments().getSerializable(SUBFORMID);
            // A missing repeater means the first repeat. PARENTREPEATER has no default, so
            // Bundle.getInt gives 0 when it was not supplied.
            mRepeater = getArguments().getInt(REPEATER, 1);
            mRedirectType = getArguments().getString(REDIRECTTYPE);
            mParent = (UUID) getArguments().getSerializable(PARENT);
            mParentRepeater = getArguments().getInt(PARENTREPEATER);
            mRefillDestinationId = (UUID) getArguments().getSerializable(REFILLDESTINATIONID);
            // The form type only replaces the "servicetask" default when the argument is present.
            if (getArguments().getSerializable(FORMTYPE) != null) {
                mFormType = getArguments().getString(FORMTYPE);
            }
            mAllowUnfinish = getArguments().getBoolean(ALLOWUNFINISH, false);
        }


        // When mTaskID is set, the task is loaded first so that the task's own copy of the root
        // form is preferred. The database lookup by name is the fallback.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        if (mRootFormName != null) {
            if (mTask != null) {
                mRootForm = mTask.getForm(mRootFormName);
            }
            if (mRootForm == null) {
                mRootForm = NemoApplication.dbHelper.getFormByName(mRootFormName);
            }
        }
        // A null subform id selects the main form; otherwise the subform is looked up as a
        // destination of the root form. If no root form was found, mForm stays null and no form is
        // shown.
        if (mRootForm != null) {
            if (mSubFormId == null) {
                mForm = mRootForm.getMainForm();
            } else {
                mForm = mRootForm.getDestination(mSubFormId);
            }
        }

        mFrameLayout = new FrameLayout(inflater.getContext());
        View formLayout = inflater.inflate(R.layout.formedit, container, false);
        mLoadSwitcher = formLayout.findViewById(R.id.viewswitcher_phil);

        mFrameLayout.addView(formLayout);

        // receive the scanned barcode and put it into the pending answer
        if (getActivity() != null) {
            // The listener is tied to the view lifecycle, so it is removed with the view. When the
            // sub item's option value is "true", the whole barcode is stored. Otherwise that value
            // is used as a regular expression and capture group 1 is stored, and no match clears
            // the answer. For example, pattern "ID:(\d+)" on "ID:42" stores "42".
            getActivity().getSupportFragmentManager().setFragmentResultListener("barcodescanned", getViewLifecycleOwner(), (requestKey, result) -> {
                String barcode = result.getString("barcode");
                if (barcode != null && mFormView != null) {
                    AnswerSubItem answerSubItem = mFormView.getAnswers().getAnswerSubItem(mActionFormSubItem);
                    if (!mActionFormSubItem.option.value.equalsIgnoreCase("true")) {
                        Matcher tagMatcher = Pattern.compile(mActionFormSubItem.option.value).matcher(barcode);
                        if (tagMatcher.find()) {
                            String tag = tagMatcher.group(1);
                            answerSubItem.component.setValue(tag, mActionFormSubItem.component.getDataType(tag));
                        } else {
                            answerSubItem.component.setValue(null, mActionFormSubItem.component.getDataType(null));
                        }
                    } else {
                        answerSubItem.component.setValue(barcode, mActionFormSubItem.component.getDataType(barcode));
                    }
                    mFormView.refresh();
                }
            });
        }


        // The form is built only when one of three cases holds. Either the task is started, or is
        // a Timesheet, and this form type matches its task class; or the form is standalone with
        // no task; or the task is not started but this root form is mandatory for "Started".
        // Otherwise an empty container is returned and mFormView stays null.
        if (mForm != null && (
                (mTask != null &&
                        (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) &&
                        mFormType.equals(FormRoot.taskTypeToFormType(mTask.getTaskClass()))) ||
                    (mFormType.equals("standalone") && mTask == null) ||
                    (mTask != null &&
                            !mTask.isTaskStarted() &&
                            mTask.isMandatoryForm(mRootForm.getName(), "Started")))) {
            // For a form with 5 repeats at repeat 2 the title reads "<form>: 2/5". A single-repeat
            // form opened by a refill at repeat 3 reads "<form>: 3".
            if (mForm.repeater > 1) {
                mTitle = mForm + ": " + mRepeater.toString() + "/" + mForm.repeater.toString();
            } else {
                if (mRepeater > 1 && mRefillDestinationId != null) {
                    mTitle = mForm + ": " + mRepeater;
                } else {
                    mTitle = mForm.toString();
                }
            }

            mFormScrollView = formLayout.findViewById(R.id.formscrollview);
            mFormView = formLayout.findViewById(R.id.formview);

            // Passing onFormAction here is how redirects, summaries, imports, web services and
            // barcode scans raised by form items reach this fragment.
            mFormView.init(mTask, mForm, mRootForm, mParentRepeater, mRepeater, onFormAction, mParent, mRefillDestinationId, mFormType);

            DiscloseImageView saveButton = formLayout.findViewById(R.id.saveButton);
            DiscloseImageView deleteButton = formLayout.findViewById(R.id.deleteButton);
            DiscloseImageView unfinishButton = formLayout.findViewById(R.id.unfinishButton);

            // The save button takes the name of the form this one leads to when there is one. A
            // standalone main form with an activity running shows "send" instead.
            if (mForm.destination != null && mRootForm.getDestinationName(mForm.destination) != null) {
                saveButton.setLabelText(mRootForm.getDestinationName(mForm.destination));
            } else {
                if (mFormType.equals("standalone") && currentActivity != null && mForm.mainform) {
                    saveButton.setLabelText(Translation.Translate(inflater.getContext(), R.string.send));
                    saveButton.setIconResource(inflater.getContext().getString(R.string.checkcircleoicon));
                }
            }
            if (mFormType.equals("standalone") && mForm.mainform) {
                unfinishButton.setLabelText(Translation.Translate(inflater.getContext(), R.string.save));
                unfinishButton.setIconResource(inflater.getContext().getString(R.string.externallinkicon));
            }
            saveButton.setOnClickListener(onClick);
            deleteButton.setOnClickListener(onClick);
            unfinishButton.setOnClickListener(onClick);
            // While later repeats remain, a next button is shown and the unfinish button is
            // hidden. For example, repeat 2 of 3 shows next, but repeat 3 of 3 does not.
            if (mForm.repeater > 1 && mRepeater < mForm.repeater) {
                DiscloseImageView nextButton = formLayout.findViewById(R.id.nextButton);

                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(onClick);

                unfinishButton.setVisibility(View.GONE);

            }
            // Unfinish stays visible only if the argument allows it, or for a standalone form
            // while an activity is running.
            if (!mAllowUnfinish && (!mFormType.equals("standalone") || currentActivity == null)) {
                unfinishButton.setVisibility(View.GONE);
            }
            // Without a current activity there is nothing to delete against, so the delete button
            // is hidden.
            if (currentActivity == null) {
                deleteButton.setVisibility(View.GONE);
            }

        }
        // The frame is returned even when the form conditions failed, in which case it holds only
        // the inflated, unbound layout.
        return mFrameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null) {
            if (mFormScrollView != null) {
                // Restores the offset saved by onPause; the first time the form is shown this is
                // 0, the top.
                int scrollPosition = getArguments().getInt(SCROLLPOSITION, 0);

                mFormScrollView.scrollTo(0, scrollPosition);
            }
        }
    }

    @Override
    public void onPause() {
        if (getArguments() != null) {
            if (mFormScrollView != null) {
                // Stored before super.onPause so the offset is in the arguments before the
                // fragment goes onto the back stack.
                getArguments().putInt(SCROLLPOSITION, mFormScrollView.getScrollY());
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared so that late callbacks, such as a finished web request or an
        // open dialog, find them null and return early instead of touching a destroyed view.
        mLoadSwitcher = null;
        mFormScrollView = null;
        mFormView = null;
        mFrameLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            // Drops the photo listener registered by OnSummary and stops any web request still in
            // flight.
            mainActivity.removeOnPhotoPickedListener();
        }

        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Task forms and incomplete standalone forms are saved directly. A completed
            // standalone form needs confirmation if an activity is running, and otherwise is saved
            // at once. Both standalone paths start a manual sync after saving.
            if (id == R.id.saveButton) {
                boolean completed = isCompleted(false, null, null);
                if (!mFormType.equals("standalone") || !completed) {
                    saveAnswers(false, null, null, false, null, null);
                } else if (NemoApplication.dbHelper.getCurrentActivity() != null) {
                    if (getContext() != null) {
                        Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.confirm),
                                Translation.Translate(getContext(), R.string.confirm_form),
                                Translation.Translate(getContext(), R.string.cancel),
                                Translation.Translate(getContext(), R.string.ok), view -> {
                                    if (view.getId() == R.id.okButton) {
                                        saveAnswers(false, null, null, false, null, null);
                                        SyncWorker.startWorkerManual(getContext().getApplicationContext());
                                    }
                                });
                    }
                } else {
                    saveAnswers(false, null, null, false, null, null);
                    if (getContext() != null) {
                        SyncWorker.startWorkerManual(getContext().getApplicationContext());
                    }
                }
            } else if (id == R.id.deleteButton) {
                // Removal rules depend on whether this is a subform and how many repeats the form
                // has; see removeAnswers.
                removeAnswers();
            } else if (id == R.id.nextButton) {
                // goNext true makes nextStep open the following repeat once validation passes.
                saveAnswers(true, null, null, false, null, null);
            } else if (id == R.id.unfinishButton) {
                // Unfinish skips validation and saves as not completed. It then returns to the
                // entry before the main form's first repeat, the screen that opened the form.
                FormsRegistration answers = mFormView.getAnswers();
                save(answers, false);
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).backToFragmentBefore(getTag(null, mRootFormName, 1));
                }
            }
        }
    };

    public final FormItemAdapter.OnFormActionListener onFormAction = new FormItemAdapter.OnFormActionListener() {
        @Override
        public void OnRedirect(FormSubItem section, UUID destination, boolean forward, UUID parent) {
            // When the item gives no parent, the redirecting section itself becomes the parent of
            // the destination answers.
            saveAnswers(false, destination, parent == null ? section.getId() : parent, forward, null, null);
        }

        @Override
        public void OnUndoRedirect(FormSubItem section, UUID parent) {
            undoRedirect(section, parent);
        }

        @Override
        public void OnExecute(FormAction action) {
            if (mFormView != null) {
                mFormView.executeAction(action);
            }
        }

        @Override
        public void OnRefill(UUID refillId) {
            // A refill saves this page and reopens the same form at the next repeat. isCompleted
            // is false because refillId is set.
            saveAnswers(false, null, null, false, refillId, null);
        }

        // A picture form with no answers at this repeat opens the camera or the image picker. Any
        // other case saves the page and opens the destination form at the given repeat.
        @Override
        public void OnSummary(FormItem aFormItem, UUID destination, Integer repeater) {
            Form destinationForm = mRootForm.getDestination(destination);
            FormsRegistration aFormsReg = mFormView.getAnswersWithoutRemoving();
            RegisteredAnswer registeredAnswer = aFormsReg.getRegisteredAnswer(destinationForm, repeater, aFormItem.getId());

            String inputPicture = destinationForm.isPictureForm();

            if (!registeredAnswer.hasAnswers() && inputPicture != null && (inputPicture.equalsIgnoreCase("capture") || inputPicture.equalsIgnoreCase("select"))) {

                // Picked images are stored as answers of the destination form at this repeat and
                // their documents are marked dirty. For "capture", OnSummary runs again with
                // repeater + 1, so the camera keeps reopening (repeat 1, then 2, then 3) until the
                // user cancels. "select" just refreshes the summary.
                PhotoPickedListener listener = new PhotoPickedListener(mTask != null ? mTask._id : null, null, false) {
                    @Override
                    public void onPhotoPicked(List<String> externalIds) {
                        List<DmsDocument> documents = new ArrayList<>();
                        aFormsReg.saveRepeaterAnswers(destinationForm, repeater, externalIds, aFormItem.getId());

                        for (String externalId : externalIds) {
                            DmsDocument aDocument = NemoApplication.dbHelper.getDocumentByExternalCode(externalId, mTask != null ? mTask._id : null);

                            aDocument.setDirty(true);

                            documents.add(aDocument);
                        }
                        if (!documents.isEmpty()) {
                            NemoApplication.dbHelper.replaceObjects(documents);
                        }
                        if (inputPicture.equalsIgnoreCase("capture")) {
                            OnSummary(aFormItem, destination, repeater + 1);
                        } else {
                            mFormView.refreshSummary(aFormItem.getId());
                        }
                    }

                    @Override
                    public void onCanceled() {
                        if (mFormView != null) {
                            mFormView.refreshSummary(aFormItem.getId());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getContext(), Translation.Translate(error), Toast.LENGTH_SHORT).show();
                    }
                };

                // "select" opens the image picker; any other value, which here can only be
                // "capture", opens the camera.
                if (inputPicture.equalsIgnoreCase("select") && getContext() != null) {
                    ((MainActivity) getContext()).pickImage(listener, false,true);
                } else {
                    if (getContext() != null) {
                        ((MainActivity) getContext()).takePhoto(listener);
                    }
                }
            } else {
                saveAnswers(false, destination, aFormItem.getId(), false, null, repeater);
            }
        }

        // The file picker opens only if the destination has no answer yet at this repeat;
        // otherwise the existing answers are opened. The MIME type comes from the action trigger,
        // defaulting to "text/xml".
        @Override
        public void OnImportFile(FormItem aFormItem, FormAction action, Integer repeater) {
            FormsRegistration aFormsReg = mFormView.getAnswers();
            RegisteredAnswer registeredAnswer = aFormsReg != null ? aFormsReg.getRegisteredAnswer(action.destination, repeater, aFormItem.getId()) : null;

            if (registeredAnswer == null) {
                mFormAction = action;
                mActionRepeater = repeater;
                mActionFormItem = aFormItem;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).pickFile(fileOpened, action.animation, action.trigger != null ? action.trigger : "text/xml");
                }
            }
            else {
                saveAnswers(false, action.destination, aFormItem.getId(), false, null, repeater);
            }
        }

        // Validation runs only for items that lead to a destination form. A failed validation ends
        // the handler without a request. An existing answer at this repeat opens the destination
        // form instead of calling the service again.
        @Override
        public void OnWebService(FormItem aFormItem, FormAction action, Integer repeater) {
            boolean valid = true;
            if (aFormItem.destination != null) {
                FormAnswersValid saveValidation = mFormView.validateAnswers(null);
                if (!saveValidation.valid) {
                    valid = false;
                }
            }

            if (valid) {
                FormsRegistration aFormsReg = mFormView.getAnswers();
                RegisteredAnswer registeredAnswer = aFormsReg != null ? aFormsReg.getRegisteredAnswer(action.destination, repeater, aFormItem.getId()) : null;

                if (registeredAnswer == null) {
                    doWebRequest(aFormItem, action, repeater);
                } else {
                    saveAnswers(false, action.destination, aFormItem.getId(), false, null, repeater);
                }
            }
        }

        // The answer item and its sub item are created and saved before scanning, so the result
        // listener finds the sub item to fill. The scanner itself only opens from the permission
        // callback set up in onCreate.
        @Override
        public void OnBarcodeScan(AnswerItem answerItem, FormSubItem subItem) {
            RegisteredAnswer answer = mFormView.getAnswer();
            if (!answer.items.contains(answerItem)) {
                answer.items.add(answerItem);
            }
            if (answerItem.getAnswerSubItem(subItem) == null) {
                AnswerSubItem answerSubItem = new AnswerSubItem(subItem);
                answerItem.items.add(answerSubItem);
            }
            mActionFormSubItem = subItem;
            save(mFormView.getAnswers(), false);
            if (getActivity() != null) {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                mActivityResultLauncher.launch(permissions);
            }
        }
    };

    /**
     * Deletes the answers that the redirect from this section created at the current repeat.
     */
    private void undoRedirect(FormSubItem section, UUID parent) {
        FormsRegistration aFormsReg = mFormView.getAnswers();
        aFormsReg.deleteAnswersByParent(section.getId(), mRepeater);
    }

    /**
     * The action's animation holds either a plain URL, sent as a GET, or "METHOD;...|url". For
     * POST or PUT the URL after the bar is replaced by the mason request endpoint for this root
     * form. The body is this form's answer at the given repeat, as JSON. Any other method uses the
     * URL after the bar with a JSON content type and no body.
     */
    private void doWebRequest(FormItem aFormItem, FormAction action, Integer repeater) {
        String phil = action.animation;

        String aContentType = null;

        String aResult = null;

        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }

        // Switches to the loading view; every path of the callback below switches back unless the
        // view is already gone.
        mLoadSwitcher.showNext();

        // "METHOD;...|url": POST and PUT send the current answers to the mason request endpoint
        String aMethod = "GET";
        if (phil.contains("|")) {
            String[] philsplit = phil.split("\\|");
            aMethod = philsplit[0].split(";")[0];
            phil = philsplit[1];
            aContentType = "application/json";
            if (aMethod.equalsIgnoreCase("POST") || aMethod.equalsIgnoreCase("PUT")) {
                Gson gson = Utils.getGson(false);
                FormsRegistration aFormsRegistration = mFormView.getAnswers();
                RegisteredAnswer answer = aFormsRegistration.getRegisteredAnswer(mForm.getId(), repeater, null);

                // formid is filled only for serialisation and reset in finally, so the answer kept
                // in memory is left without it even if toJson throws.
                answer.formid = answer.form_id;
                try {
                    aResult = gson.toJson(answer);
                } finally {
                    answer.formid = null;
                }

                UUID aFormId = mRootForm.getId();
                phil = String.format("https://%s/mason/%s/request/%s", Utils.server, Utils.license, aFormId);
            }
        }

        // onRequestUpdate keeps the raw body and its content type on the callback object.
        // onRequestComplete then parses them, and onRequestError shows a message.
        GetSimpleRequest getRequest = new GetSimpleRequest(phil, aMethod, aContentType, aResult, new GetRequestCallback() {

            @Override
            public void onRequestUpdate(InputStream inputStream, String contentType) {
                try {
                    resultString = Utils.streams.readStream(inputStream);
                    this.contentType = contentType;
                } catch (Exception ex) {
                    LogInstrumentation.w("Forms", "Phil web request onupdate error " + ex.getMessage());
                }
            }

            @Override
            public void onRequestComplete(String result) {
                // A null switcher means the view was destroyed while the request ran, so the
                // result is dropped.
                if (mLoadSwitcher == null) {
                    return;
                }
                mLoadSwitcher.showPrevious();
                try {
                    PhilFile aFile = null;
                    if (resultString != null && contentType != null) {
                        // The content type is matched case-insensitively. A JSON body that is not
                        // an object, or any type that is neither JSON nor XML, leaves aFile null,
                        // and nothing changes.
                        if (contentType.toLowerCase().contains("json")) {
                            JSONTokener tokener;
                            tokener = new JSONTokener(resultString);
                            Object json = tokener.nextValue();
                            if (json instanceof JSONObject) {
                                aFile = new PhilFile((JSONObject) json);
                            }
                        } else if (contentType.toLowerCase().contains("xml")) {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // Entity references in the response are not expanded while it is
                            // parsed.
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder docBuilder = factory.newDocumentBuilder();
                            Document doc = docBuilder.parse(new InputSource(new StringReader(resultString)));
                            aFile = new PhilFile(doc);
                        }
                    }
                    if (aFile != null) {
                        aFile.createAnswersFromFile(mRootForm.getDestination(action.destination), mFormView.getAnswers(), aFormItem.getId(), repeater);
                        // An action button that leads to a destination opens that form with the
                        // new answers. Otherwise the answers are saved in place and the summary
                        // for the item is redrawn.
                        if (aFormItem.component.type.equalsIgnoreCase("actionButton") && aFormItem.destination != null) {
                            saveAnswers(false, action.destination, aFormItem.getId(), false, null, repeater);
                        } else {
                            save(mFormView.getAnswers(), false);
                            mFormView.refreshSummary(aFormItem.getId());
                        }
                    }
                } catch (Exception e) {
                    LogInstrumentation.w("Forms", "Phil web request oncomplete error " + e.getMessage());
                }
            }

            @Override
            public void onRequestError(String error) {
                Gson gson = Utils.getGson(false);
                try {
                    // The error text may be a JSON MasonRequestError. If it parses and has an
                    // error, its message is shown; otherwise the raw text is kept.
                    MasonRequestError masonError = gson.fromJson(error, MasonRequestError.class);
                    if (masonError.error != null) {
                        error = masonError.error.message;
                    }
                } catch (Exception ignored) {
                }
                if (mLoadSwitcher != null) {
                    mLoadSwitcher.showPrevious();
                }
                if (getContext() != null) {
                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
                            Utils.join(" ",
                                    Translation.Translate(getContext(), R.string.request_failed),
                                    error),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }
            }
        });
        // The task is kept so a later request or onDestroy can cancel it.
        mRequestAsyncTask = getRequest.execute();
    }

    public final MainActivity.FileOpenListener fileOpened = new MainActivity.FileOpenListener() {
        @Override
        public void onCanceled() {

        }

        // Parses the picked file with the action's trigger and fills the destination answers at
        // the repeat saved in OnImportFile. A parse error is shown instead, and nothing is saved.
        @Override
        public void onFileSelected(Uri uri) {
            if (getContext() != null) {
                PhilFile aFile = new PhilFile(getContext(), uri, mFormAction.trigger);
                if (aFile.getError() == null) {
                    aFile.createAnswersFromFile(mRootForm.getDestination(mFormAction.destination), mFormView.getAnswers(), mActionFormItem.getId(), mActionRepeater);

                    save(mFormView.getAnswers(), false);
                    mFormView.refreshSummary(mActionFormItem.getId());
                } else {
                    Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
                            aFile.getError(),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }
            }
        }
    };

    /**
     * A subform deletes its answers at this repeat and pops back. A single-repeat main form
     * deletes the whole registration, needing confirmation when standalone. A repeated main form
     * deletes this repeat and drops the registration only once no answers remain.
     */
    private void removeAnswers() {
        FormsRegistration answers = mFormView.getAnswers();
        if (answers != null) {
            if (!mForm.mainform) {
                answers.deleteAnswers(mForm.getId(), mRepeater);
                if (!mFormType.equals("standalone")) {
                    NemoApplication.dbHelper.saveRegistration(answers, mTask._id);
                } else {
                    NemoApplication.dbHelper.replaceObject(answers);
                }
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).popBackStack();
                }
            } else {
                if (mForm.repeater == null || mForm.repeater <= 1) {
                    if (!mFormType.equals("standalone")) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // Returns to the form list when it is on the back stack, otherwise to
                        // FinishFormFragment.
                        if (mainActivity != null)
                            removeRegistration(answers, mainActivity.isOnBackStack("FormListFragment") ? "FormListFragment" : "FinishFormFragment");
                    } else {
                        if (getContext() != null) {
                            Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning),
                                    Translation.Translate(getContext(), R.string.delete_warning),
                                    Translation.Translate(getContext(), R.string.cancel),
                                    Translation.Translate(getContext(), R.string.ok), view -> {
                                        if (view.getId() == R.id.okButton) {
                                            answers.setDeleted(true);
                                            NemoApplication.dbHelper.replaceObject(answers);
                                            goBack("FormListFragment");
                                        }
                                    });
                        }
                    }
                } else {
                    // Only the current repeat is removed. For example, deleting repeat 2 of 3
                    // keeps repeats 1 and 3 and saves the registration.
                    answers.deleteAnswers(mForm.getId(), mRepeater);
                    if (answers.answers.isEmpty()) {
                        if (!mFormType.equals("standalone")) {
                            // The registration is only deleted from the task when the task
                            // actually holds it, and only then is the task reported as changed.
                            if (mTask.getRegistrations().forms.contains(answers)) {
                                NemoApplication.dbHelper.deleteRegistration(answers, mTask._id);
                                NemoApplication.dbHelper.taskChanged((MainActivity) getActivity());
                            }
                        } else {
                            answers.setDeleted(true);
                            NemoApplication.dbHelper.replaceObject(answers);
                        }
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).backToFragment("FormListFragment");
                        }
                    } else {
                        if (!mFormType.equals("standalone")) {
                            NemoApplication.dbHelper.saveRegistration(answers, mTask._id);
                        } else {
                            NemoApplication.dbHelper.replaceObject(answers);
                        }
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).popBackStack();
                        }
                    }

                }
            }
        }
    }

    /**
     * Completion is worked out before validation. Answers are validated only when staying on this
     * level or redirecting forward; other redirects use a freshly built FormAnswersValid. A valid
     * page is saved, then navigation happens in nextStep.
     */
    private void saveAnswers(boolean goNext, UUID aDestinationId, UUID anItemId, boolean forward, UUID refillId, Integer repeater) {
        boolean completed;
        FormAnswersValid saveValidation = new FormAnswersValid();

        completed = isCompleted(goNext, aDestinationId, refillId);

        if (aDestinationId == null || forward) {
            saveValidation = mFormView.validateAnswers(aDestinationId);
        }
        if (saveValidation.valid) {
            FormsRegistration answers = mFormView.getAnswers();
            save(answers, completed);
            nextStep(goNext, aDestinationId, anItemId, forward, refillId, repeater);
        } else {
            if (getContext() != null) {
                // The check failed on a subform the answers point to. "fill in form" saves this
                // page as unfinished and opens that subform. "delete" removes the redirect answer
                // and the answers it created.
                if (saveValidation.destination != null) {
                    UUID aDestination = saveValidation.destination;
                    UUID aParent = saveValidation.parentId;
                    FormSubItem aSection = saveValidation.redirectFormItem;
                    AnswerSubItem aSubItem = saveValidation.redirectAnswer;
                    Dialogs.Confirm(getContext(), Translation.Translate(getContext(),R.string.warning),
                            Translation.Translate(getContext(), R.string.subform_warning),
                            Translation.Translate(getContext(), R.string.delete),
                            Translation.Translate(getContext(), R.string.fill_in_form), view -> {
                                if (mFormView == null) {
                                    return;
                                }
                                if (view.getId() == R.id.okButton) {
                                    FormsRegistration answers = mFormView.getAnswers();
                                    save(answers, false);
                                    nextStep(false, aDestination, aParent, false, null, null);
                                } else {
                                    // Only the first matching sub item is removed, since one
                                    // redirect answer belongs to a single answer item.
                                    for (AnswerItem answeritem : mFormView.getAnswer().items) {
                                        if (answeritem.items.remove(aSubItem)) {
                                            break;
                                        }
                                    }
                                    undoRedirect(aSection, aParent);
                                    mFormView.refresh();
                                }
                            });
                } else {
                    Dialogs.Alert(getContext(), Translation.Translate(getContext(),R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok),
                            null);
                }
            }
        }
    }

    /**
     * Stores the registration with exactly one form type and marks it unfinished with the root
     * form name unless completed. Task forms go into the task's registrations. Standalone ones are
     * saved as their own object and marked dirty only when completed. Images collected by the form
     * view are marked dirty and saved too.
     */
    private void save(FormsRegistration answers, boolean completed) {
        List<DmsDocument> documents = mFormView.getImages();

        if (answers.formtypes == null) {
            answers.formtypes = new ArrayList<>();
        }
        if (!answers.formtypes.isEmpty()) {
            answers.formtypes.clear();
        }
        answers.formtypes.add(mFormType);

        if (completed) {
            answers.setUnFinished(null);
        } else {
            answers.setUnFinished(mRootFormName);
        }
        if (!mFormType.equals("standalone")) {
            NemoApplication.dbHelper.saveRegistration(answers, mTask._id);
        } else {
            answers.setDirty(completed);
            NemoApplication.dbHelper.replaceObject(answers);
        }
        if (!documents.isEmpty()) {
            for (DmsDocument document : documents) {
                document.setDirty(true);
            }
            NemoApplication.dbHelper.replaceObjects(documents);
        }

        // remember the date the login form was last answered
        if (Preferences.getBoolean("loginform", false) && NemoApplication.getSettings().loginForm() != null) {
            String loginFormName = NemoApplication.getSettings().loginForm() != null ? NemoApplication.getSettings().loginForm().name : null;
            FormRoot form = loginFormName != null ? NemoApplication.dbHelper.getFormByName(loginFormName) : null;
            if (form != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
                String todayDateTime = formatter.format(Time.now());
                NemoApplication.getSettings().setLoginFormAnsweredDateTime(todayDateTime, Preferences.getString("license", ""));
                NemoApplication.dbHelper.replaceObject(NemoApplication.getSettings());
            }
        }

        Preferences.setBoolean("loginform", false);
    }

    /**
     * True only when the page leads nowhere further. There must be no destination or refill
     * requested, no destination on the form itself, and a redirect type that is absent or forward.
     * When moving to the next repeat it must be the last one. For example, next on repeat 3 of 3
     * is completed, but on 2 of 3 it is not.
     */
    private boolean isCompleted(boolean goNext, UUID aDestinationId, UUID refillId) {
        return aDestinationId == null && refillId == null && mForm.destination == null &&
                    (mRedirectType == null || mRedirectType.equals(FORWARD)) &&
                     (!goNext || mRepeater >= mForm.repeater);
    }

    /**
     * Checked in this order: an explicit destination, then a refill, then the next repeat. After
     * that comes the form's own destination, and finally a return to the previous level.
     */
    private void nextStep(boolean goNext, UUID aDestinationId, UUID anItemId, boolean forward, UUID refillId, Integer repeater) {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            if (aDestinationId != null) {
                if (repeater != null) {
                    // open the destination form at the given repeat
                    mainActivity.showFragment(
                            FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), aDestinationId, anItemId, forward ? FORWARD : REDIRECT, repeater, mRepeater, mAllowUnfinish),
                            getTag(aDestinationId, null, repeater));

                } else {
                    // open the destination form at its first repeat
                    mainActivity.showFragment(
                            FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), aDestinationId, anItemId, forward ? FORWARD : REDIRECT, 1, mRepeater, mAllowUnfinish),
                            getTag(aDestinationId, null, 1));
                }
            } else {
                // positioning on next-repeater or destination-form (same forms-level as previous)
                if (refillId != null) {
                    // The refill target reopens this form at the next repeat; no tag is passed for
                    // it.
                    mainActivity.showFragment(
                            FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), mForm.getId(), refillId, mRepeater + 1, mAllowUnfinish));
                } else {
                    if (goNext && mRepeater < mForm.repeater) {
                        if (mForm.mainform) {
                            // next repeat of the main form
                            mainActivity.showFragment(
                                    FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), mRepeater + 1, mAllowUnfinish),
                                    getTag(null, mRootForm.getName(), mRepeater + 1));
                        } else {
                            // next repeat of the subform
                            mainActivity.showFragment(
                                    FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), mForm.getId(), mParent, mRedirectType, mRepeater + 1, mParentRepeater, mAllowUnfinish),
                                    getTag(mForm.getId(), null, mRepeater + 1));
                        }
                    } else {
                        if (mForm.destination != null) {
                            // continue with the form this form points to
                            mainActivity.showFragment(
                                    FormEditFragment.newInstance(mFormType, mTask != null ? mTask.getId() : null, mRootForm.getName(), mForm.destination, mForm.getId(), null, 1, null, mAllowUnfinish),
                                    getTag(mForm.destination, null, 1));
                        } else {
                            // back to previous level
                            if (mRedirectType != null) {
                                // A redirect returns to the parent subform at the parent's repeat,
                                // or to the main form when the parent is the main form or cannot
                                // be found.
                                switch (mRedirectType) {
                                    case REDIRECT:
                                        // back to the parent subform or the main form
                                        Form parentForm = mRootForm.getFormByItemId(mParent);
                                        if ((parentForm != null) && (!parentForm.mainform)) {
                                            mainActivity.backToFragment(getTag(parentForm.getId(), null, mParentRepeater));
                                        } else {
                                            mainActivity.backToFragment(getTag(null, mRootForm.getName(), mParentRepeater));
                                        }
                                        break;
                                    // A forward redirect returns to the entry before the main
                                    // form's first repeat, leaving the whole root form.
                                    case FORWARD:
                                        // back to previous node in the backstack
                                        mainActivity.backToFragmentBefore(getTag(null, mRootFormName, 1));
                                        break;
                                    default:
                                        // just returning to previous form/fragment in the backstack
                                        mainActivity.popBackStack();
                                }
                            } else {
                                // Finishing a task form reports the task change before leaving the
                                // root form.
                                if (!mFormType.equals("standalone")) {
                                    NemoApplication.dbHelper.taskChanged(mainActivity);
                                    mainActivity.backToFragmentBefore(getTag(null, mRootFormName, 1));
                                } else {
                                    // A standalone form finished with no activity running starts
                                    // the Idle activity, re-enables the drawer and returns to the
                                    // main menu.
                                    if (NemoApplication.dbHelper.getCurrentActivity() == null) {
                                        Activitycode idleCode = Activitycode.fromInternalcode("Idle");
                                        MASActivity.startActivity(mainActivity, idleCode, NemoApplication.dbHelper.getCurrentTask(mainActivity), null);

                                        mainActivity.enableDrawer(true);
                                        mainActivity.backToFragment("MainMenu");
                                    } else {
                                        mainActivity.backToFragmentBefore(getTag(null, mRootFormName, 1));
                                    }
                                }
                                // The keyboard is hidden only on this final return path, using the
                                // form view's window while it still exists.
                                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null && mFormView != null) {
                                    imm.hideSoftInputFromWindow(mFormView.getWindowToken(), 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The only public factory: it opens the main form of a root form at the given repeat.
     */
    public static BaseFragment newInstance(String formType, UUID taskId, String rootFormName, int repeater, boolean allowUnfinish) {
        return newInstance(formType, taskId, rootFormName, null, null, null, repeater, null, allowUnfinish);
    }

    /**
     * Used by the refill path in nextStep. It leaves parent, redirect type and parent repeater
     * unset, so the parent repeater reads back as 0.
     */
    private static BaseFragment newInstance(String formType, UUID taskId, String rootFormName, UUID subFormId, UUID refillDestinationId, int repeater, boolean allowUnfinish) {
        return newInstance(formType, taskId, rootFormName, subFormId, null, null, repeater, null, refillDestinationId, allowUnfinish);
    }

    private static BaseFragment newInstance(String formType, UUID taskId, String rootFormName, UUID subFormId, UUID parent, String redirectType, Integer repeater, Integer parentRepeater, boolean allowUnfinish) {
        return newInstance(formType, taskId, rootFormName, subFormId, parent, redirectType, repeater, parentRepeater, null, allowUnfinish);
    }

    private static BaseFragment newInstance(String formType, UUID taskId, String rootFormName, UUID subFormId, UUID parent, String redirectType, Integer repeater, Integer parentRepeater, UUID refillDestinationId, boolean allowUnfinish) {
        FormEditFragment fragment = new FormEditFragment();
        Bundle aBundle = new Bundle();
        aBundle.putSerializable("TASKID", taskId);
        aBundle.putSerializable(ROOTFORMNAME, rootFormName);
        aBundle.putSerializable(SUBFORMID, subFormId);
        aBundle.putSerializable(PARENT, parent);
        aBundle.putString(REDIRECTTYPE, redirectType);
        // A null repeater leaves the key out, so onCreateView falls back to repeat 1. A null
        // parentRepeater reads back as 0.
        if (repeater != null) {
            aBundle.putInt(REPEATER, repeater);
        }
        if (parentRepeater != null) {
            aBundle.putInt(PARENTREPEATER, parentRepeater);
        }
        aBundle.putSerializable(REFILLDESTINATIONID, refillDestinationId);
        aBundle.putString(FORMTYPE, formType);
        aBundle.putBoolean(ALLOWUNFINISH, allowUnfinish);

        fragment.setArguments(aBundle);
        return fragment;
    }

    /**
     * Builds the back-stack tag of an instance: the subform id when given, otherwise the root form
     * name, then a dash and the repeat. For example, a root form named "Check" at repeat 1 gives
     * "Check-1". showFragment and backToFragment use these tags to find instances again.
     */
    public static String getTag(UUID formId, String rootFormName, Integer repeater) {
        return (formId != null ? formId.toString() : rootFormName) + "-" + repeater;
    }

    /**
     * From a subform this returns to the main form at the parent's repeat; on the main form it
     * does nothing here.
     */
    public void onBackPressed() {
        // from a subform, go back to the main form of this root form
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mForm.mainform) {
            mainActivity.backToFragment(getTag(null, mRootForm.getName(), mParentRepeater));
        }
    }
}
