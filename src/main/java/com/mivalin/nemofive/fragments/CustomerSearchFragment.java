/*
 * Lists customers and opens the next screen for the one the user taps. Depending on the search
 * setting, it filters a local database cursor or sends a query to a remote service. Typed text
 * reaches searchLocal or searchMDS through the search button, the keyboard's enter action or a 600
 * ms debounced text watcher, depending on settings. Taps go through getCustomer and
 * onCustomerSelected to one of three places: customer edit, task edit, or a confirmed registration
 * save for the inherited mTaskID followed by goBack. The filter text is stored in the arguments in
 * onPause, so a recreated view can restore it.
 */
package com.mivalin.nemofive.fragments;

import adapters.CustomerAdapter;
import adapters.NemoDbAdapter;
import adapters.NemoSimpleCursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;

import businessobjects.MAS.Address;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CustomerRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import views.ClearEditText;
import views.DiscloseImageView;

public class CustomerSearchFragment extends BaseFragment {

    private static final String TAG = "CustomerSearchFragment";

    /**
     * Argument keys: the saved filter text and the flag that sends taps to customer editing
     * instead of task editing.
     */
    private static final String SEARCHSTRING = "searchstring";
    private static final String CUSTOMEREDIT = "customeredit";

    private ListView mListCustomer;
    private ClearEditText mFilterText;

    private ViewSwitcher mSwitchView;
    private GetCallback mCallback;
    /**
     * The running remote request, kept so cancelRequest can stop it before a new search starts or
     * when the fragment is destroyed.
     */
    private AsyncTask mRequestAsyncTask;

    /**
     * Set once in onCreateView from the search setting; every search and tap handler branches on
     * it to pick the online list or the local cursor.
     */
    private boolean mSearchOnline;
    private Cursor mCustomerCursor;

    private Address mAddress;

    /**
     * Debounce timer for typed text; each keystroke cancels the pending one, so only the last edit
     * starts a search.
     */
    private Timer mTimer;
    /**
     * Set true while the filter field is changed in code, so afterTextChanged does not start a
     * search for that change.
     */
    private boolean mBlockChangeEvent;

    private boolean mCustomerEdit = false;

    /**
     * Online results; filled by the request callback and shown through a CustomerAdapter.
     */
    private final List<MDSCustomer> mCustomers = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("CustomerSearchFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.customer);
        String sfilter = null;
        if (getArguments() != null) {
            // The filter is only restored when the keep-search setting is on; otherwise the field
            // starts empty.
            if (NemoApplication.getSettings().keepCustomerSearch()) {
                sfilter = getArguments().getString(SEARCHSTRING);
            }
            mCustomerEdit = getArguments().getBoolean(CUSTOMEREDIT, false);
        }
        View view = inflater.inflate(R.layout.customerlist, container, false);
        mListCustomer = view.findViewById(R.id.list_customer);
        mListCustomer.setOnItemClickListener(onCustomerSelected);

        mSwitchView = view.findViewById(R.id.viewswitcher_load_customers);

        // Both online modes search remotely; "online_no_available_on_device" also limits results
        // to customers flagged availableondevice.
        if (NemoApplication.getSettings().searchCustomers().equals("online") || NemoApplication.getSettings().searchCustomers().equals("online_no_available_on_device")) {
            mSearchOnline = true;
            searchMDS(sfilter);
        } else {
            mSearchOnline = false;
            // Cursor columns and the row views they fill, matched by position: "number" goes to
            // nr_text, which the view binder handles as an int.
            String[] from = new String[]{"externalcode", "name", "addressname", "street", "number", "addition", "zipcode", "city"};
            int[] to = new int[]{R.id.customer_externalocde_text, R.id.name_text, R.id.addressname_text, R.id.street_text, R.id.nr_text, R.id.addition_text, R.id.zipcode_text, R.id.city_text};
            // Closes a cursor left from an earlier view of this same fragment instance before
            // opening a new one.
            if (mCustomerCursor != null) {
                mCustomerCursor.close();
            }
            mCustomerCursor = NemoApplication.dbHelper.fetchAllCustomers(NemoApplication.getSettings().customerSort());
            NemoSimpleCursorAdapter adapter = getNemoSimpleCursorAdapter(from, to);
            mListCustomer.setAdapter(adapter);
        }

        DiscloseImageView btnSearch = view.findViewById(R.id.searchButton);
        mFilterText = view.findViewById(R.id.filter_customer);
        mFilterText.setFocusable(true);

        if (sfilter != null && !sfilter.isEmpty()) {
            mFilterText.setText(sfilter);
        }

        mFilterText.setOnEditorActionListener(onAction);
        // With the search button off, searching happens as the user types; with it on, only a
        // button click or the enter key starts a search.
        if (!NemoApplication.getSettings().searchCustomerButton()) {
            btnSearch.setVisibility(View.GONE);
            mFilterText.addTextChangedListener(filterChange);
        } else {
            btnSearch.setOnClickListener(onClick);
        }

        // Posted so it runs after the view is attached. The block flag stops the setText("")
        // inside setFilterFocus from starting a search through the text watcher.
        mFilterText.post(() -> {
            mBlockChangeEvent = true;
            try {
                setFilterFocus(!NemoApplication.getSettings().keepCustomerSearch());
            } finally {
                mBlockChangeEvent = false;
            }
        });

        DiscloseImageView mAddCustomer = view.findViewById(R.id.discloseimage_add);
        // The add button shows only when adding customers is enabled and either task creation goes
        // through customer edit or this screen was opened for customer editing.
        if (!NemoApplication.getSettings().isCustomerAddEnabled() || !(NemoApplication.getSettings().taskCreationCustomerEdit() || mCustomerEdit)) {
            mAddCustomer.setVisibility(View.GONE);
        } else {
            mAddCustomer.setOnClickListener(onClick);
        }

        return view;
    }


    private NemoSimpleCursorAdapter getNemoSimpleCursorAdapter(String[] from, int[] to) {
        NemoSimpleCursorAdapter adapter = new NemoSimpleCursorAdapter(getContext(), false,
                R.layout.list_item_customer, mCustomerCursor, from, to, 0);
        // Returning true tells the adapter the view is already bound. A number of -1 or lower, or
        // null or empty text, leaves the view unchanged. Other values get a trailing space so
        // fields sharing a line stay apart, e.g. nr 12 becomes "12 ".
        adapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.nr_text) {
                int nr = cursor.getInt(columnIndex);
                if (nr > -1)
                    ((TextView) view).setText(String.format(Locale.US, "%d ", nr));
            } else {
                String text = cursor.getString(columnIndex);
                if (text != null && !text.isEmpty())
                    ((TextView) view).setText(text + " ");
            }
            return true;
        });
        return adapter;
    }

    /**
     * Online rows are already MDSCustomer objects. Local rows are cursors whose "_id" UUID loads
     * the full customer from the database. Returns null when the row or its id is missing.
     */
    private MDSCustomer getCustomer(AdapterView<?> parent, int position) {
        if (mSearchOnline) {
            return (MDSCustomer) parent.getItemAtPosition(position);
        } else {
            Cursor item = (Cursor) parent.getItemAtPosition(position);
            UUID uuid = null;
            if (item != null) {
                uuid = NemoDbAdapter.getFieldUUID(item, "_id");
                if (uuid != null) {
                    return NemoApplication.dbHelper.getMASObject(uuid, MDSCustomer.class);
                }
            }
        }
        return null;
    }

    /**
     * Marks the registration dirty before saving it against the inherited task id.
     */
    private void saveCustomerRegistration(MDSCustomer customer) {
        CustomerRegistration registration = new CustomerRegistration(customer);
        registration.setDirty(true);
        NemoApplication.dbHelper.saveRegistration(registration, mTaskID);
    }

    /**
     * When backToIfOnBackStack reports true, pops this fragment and everything above it; otherwise
     * it pops one entry.
     */
    private void goBack() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerSearchFragment")) {
                ((MainActivity) getActivity()).popBackStack("CustomerSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                ((MainActivity) getActivity()).popBackStack();
            }
        }
    }

    private void showCustomerEdit(UUID uuid, MDSCustomer customer) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(CustomerEditFragment.newInstance(uuid, customer, false, mTaskID, null));
        }
    }

    /**
     * With taskCreationCustomerEdit on, a new task starts in customer edit in task mode; otherwise
     * it goes straight to task edit. Both ids are null from the add button.
     */
    private void showTaskEdit(UUID uuid, MDSCustomer customer) {
        if (getActivity() != null) {
            if (NemoApplication.getSettings().taskCreationCustomerEdit()) {
                ((MainActivity) getActivity()).showFragment(CustomerEditFragment.newInstance(uuid, customer, true, null, null));
            } else {
                ((MainActivity) getActivity()).showFragment(TaskEditFragment.newInstance(null, uuid, null, customer, null));
            }
        }
    }

    /**
     * An empty or null filter falls back to the full list. Either way the new cursor replaces the
     * adapter's cursor and is kept in mCustomerCursor so onDestroy can close it.
     */
    private void searchLocal(String filter) {
        Cursor cursor = null;
        if (filter != null && !filter.isEmpty()) {
            cursor = NemoApplication.dbHelper.filterCustomers(filter, NemoApplication.getSettings().customerSort());
        } else {
            cursor = NemoApplication.dbHelper.fetchAllCustomers(NemoApplication.getSettings().customerSort());
        }
        ((NemoSimpleCursorAdapter) mListCustomer.getAdapter()).changeCursor(cursor);
        mCustomerCursor = cursor;
    }

    /**
     * Builds a one-key object such as {"name": regex}; returns null if put throws.
     */
    private JSONObject jsonAdd(String property, Object value) {
        JSONObject json = new JSONObject();
        try {
            return json.put(property, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always clears the previous results first; an empty filter then shows an empty list without
     * sending a request.
     */
    private void searchMDS(String filter) {
        mCustomers.clear();
        if (filter != null && !filter.isEmpty()) {
            cancelRequest();

            // Splits the trimmed text on runs of whitespace. For example, "Main  12" gives the
            // terms "Main" and "12".
            String[] terms = filter.trim().split("\\s+");

            JSONObject json = new JSONObject();
            JSONObject customer = new JSONObject();
            JSONObject query = new JSONObject();
            JSONObject or = new JSONObject();

            JSONArray arrAnd = new JSONArray();
            JSONArray arrOr = new JSONArray();

            try {
                // Case-insensitive regex match of each term against the customer fields
                for (String term : terms) {
                    JSONObject regex = new JSONObject();
                    regex.put("$options", "i");
                    regex.put("$regex", term);
                    arrOr.put(jsonAdd("name", regex));
                    arrOr.put(jsonAdd("address.name", regex));
                    arrOr.put(jsonAdd("invoiceaddress.name", regex));
                    arrOr.put(jsonAdd("address.city", regex));
                    arrOr.put(jsonAdd("address.street", regex));

                    // address.nr is only searched for numeric terms, so "Main" adds 8 clauses and
                    // "12" adds 9, giving 17 in the $or array.
                    if (isInteger(term))
                        arrOr.put(jsonAdd("address.nr", regex));

                    arrOr.put(jsonAdd("address.zipcode", regex));
                    arrOr.put(jsonAdd("externalcode", regex));
                    arrOr.put(jsonAdd("debtornr", regex));
                }

                or.put("$or", arrOr);
                arrAnd.put(or);

                // The result has the shape {"customer":{"query":{"$and":[{"$or":[...]}]}}}, with
                // an {"availableondevice":true} entry added to $and in this mode.
                if (NemoApplication.getSettings().searchCustomers().equals("online_no_available_on_device")) {
                    JSONObject availableOnDevice = new JSONObject();
                    availableOnDevice.put("availableondevice", true);
                    arrAnd.put(availableOnDevice);
                }

                query.put("$and", arrAnd);
                customer.put("query", query);
                json.put("customer", customer);
            } catch (Exception e) {
                NewRelic.recordHandledException(e);
            }

            String request = json.toString();
            // Shows the second child of the switcher while the request runs; onDataComplete and
            // onError step back with showPrevious.
            mSwitchView.setDisplayedChild(1);

            // cancelRequest has just set mCallback to null, so each search builds a new callback.
            if (mCallback == null) {
                mCallback = new GetCallback() {
                    @Override
                    public <T extends MAS.IMASObject> void onDataReceived(List<T> list) {
                        for (T customer : list) {
                            mCustomers.add((MDSCustomer) customer);
                        }
                    }

                    @Override
                    public void onDataComplete(String message) {
                        // The context check skips UI work once the fragment is detached.
                        if (getContext() != null) {
                            mListCustomer.setAdapter(new CustomerAdapter(getContext(), mCustomers));
                            mSwitchView.showPrevious();
                        }
                    }

                    @Override
                    public void onError(MASErrorType error) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                            mSwitchView.showPrevious();
                        }
                    }
                };
            }
            mRequestAsyncTask = DasRequest.get(MDSCustomer.class, null, null, mCallback, request, 500);
        } else {
            mListCustomer.setAdapter(new CustomerAdapter(getContext(), mCustomers));
        }
    }

    /**
     * Nulls the callback and cancels any running task, interrupting it if it is running.
     */
    private void cancelRequest() {
        mCallback = null;
        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }
    }

    /**
     * Accepts anything Integer.parseInt accepts, so "-3" is true; "12a" or a value past int range
     * is false.
     */
    private boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "The value: " + input + " is not an integer");
            return false;
        }
    }

    private final AdapterView.OnItemClickListener onCustomerSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In local mode the "_id" UUID is read again so it can go to the edit screens as well
            // as the customer.
            MDSCustomer customer = getCustomer(parent, position);
            view.setSelected(true);

            Cursor item;
            UUID uuid = null;
            if (!mSearchOnline) {
                item = (Cursor) parent.getItemAtPosition(position);
                if (item != null) {
                    uuid = NemoDbAdapter.getFieldUUID(item, "_id");
                }
            }
            // Acts when either an id or a customer was found; the keyboard is hidden first so it
            // does not stay over the next screen.
            if (uuid != null || customer != null) {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
                    }

                    if (mCustomerEdit) {
                        showCustomerEdit(uuid, customer);
                    } else if (mTaskID != null) {
                        if (getActivity() != null && customer != null) {
                            final View.OnClickListener onConfirmClick = confirm -> {
                                if (confirm.getId() == R.id.okButton) {
                                    saveCustomerRegistration(customer);
                                    goBack();
                                }
                            };
                            Dialogs.Confirm(getActivity(), Translation.Translate(getActivity(), R.string.confirm), Translation.Translate(getActivity(), R.string.confirm_save), Translation.Translate(getActivity(), R.string.no), Translation.Translate(getActivity(), R.string.yes), onConfirmClick);
                        }
                    } else {
                        showTaskEdit(uuid, customer);
                    }
                }
            }
        }
    };


    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.searchButton) {
                String filter = mFilterText.getText().toString();
                if (mSearchOnline) {
                    searchMDS(filter);
                } else {
                    searchLocal(filter);
                }
            } else if (id == R.id.discloseimage_add) {
                if (mCustomerEdit) {
                    showCustomerEdit(null, null);
                } else {
                    showTaskEdit(null, null);
                }
            }
        }
    };

    private final TextView.OnEditorActionListener onAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // IME_NULL is the id reported for the enter key; returning true marks the action as
            // handled.
            if (id == EditorInfo.IME_NULL) {
                String filter = textView.getText().toString();
                if (mSearchOnline) {
                    searchMDS(filter);
                } else {
                    searchLocal(filter);
                }
                return true;
            }
            return false;
        }
    };

    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        // Schedules the search 600 ms later. Typing "ab" quickly cancels the timer for "a", so
        // only "ab" is searched.
        @Override
        public void afterTextChanged(final Editable editable) {
            if (mBlockChangeEvent) {
                return;
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        if (mSearchOnline) {
                            // Timer tasks run on the timer's own thread, so the search is posted
                            // back to the UI thread; the activity check skips it after detach.
                            getActivity().runOnUiThread(() -> searchMDS(editable.toString()));
                        } else {
                            getActivity().runOnUiThread(() -> searchLocal(editable.toString()));
                        }
                    }
                }
            }, 600);
        }
    };

    private void setFilterFocus(boolean clearText) {
        if (mFilterText != null) {
            if (clearText) {
                mFilterText.setText("");
            }
            mFilterText.requestFocus();
        }
    }

    @Override
    public void onPause() {
        // Writes the current filter back into the arguments bundle, where onCreateView reads it
        // when the view is built again.
        if (NemoApplication.getSettings().keepCustomerSearch() && getArguments() != null && mFilterText != null) {
            getArguments().putString(SEARCHSTRING, mFilterText.getText().toString());
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Stops the pending request and debounce timer so neither touches the list after
        // destruction, then closes the local cursor.
        cancelRequest();

        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mCustomerCursor != null) {
            mCustomerCursor.close();
        }

        super.onDestroy();
    }

    public static BaseFragment newInstance() {
        return newInstance(false);
    }

    public static BaseFragment newInstance(boolean customeredit) {
        return newInstance(customeredit, null);
    }

    /**
     * Starts with an empty filter. taskID is stored under "TASKID"; a non-null id makes a tap ask
     * to save a registration unless customer editing is on.
     */
    public static BaseFragment newInstance(boolean customeredit, UUID taskID) {
        Bundle args = new Bundle();
        BaseFragment fragment = new CustomerSearchFragment();
        args.putString(SEARCHSTRING, "");
        args.putBoolean(CUSTOMEREDIT, customeredit);
        args.putSerializable("TASKID", taskID);
        fragment.setArguments(args);
        return fragment;
    }
}
