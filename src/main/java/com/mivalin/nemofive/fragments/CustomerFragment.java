/*
 * Shows the customer details of one task inside a ViewSwitcher, where child 0 holds the content
 * and child 1 the loading state. onCreateView loads the task from the local database and builds
 * the switcher. It then either starts a customer-notes request, showing the loading child, or
 * renders at once. The request's GetCallback writes the received notes to the database, and on
 * completion or error it hides the loading child and redraws. updateCustomer lays out the blocks
 * named in the settings, and addDisclosure adds tappable entries that open other fragments through
 * MainActivity. onDestroy cancels the pending request and deletes the stored customer-category
 * notes.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import businessobjects.DAS.Note;
import businessobjects.MAS.Address;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.Contract;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import views.LabeledTextView;

public class CustomerFragment extends BaseFragment {

    /**
     * Tags set on disclosure views by addDiscloseValue and compared in onDiscloseClick; any other
     * tag reaching the listener is treated as a free-content key.
     */
    private static final String CHANGE_DISCLOSE = "CHANGE_DISCLOSE";
    private static final String HISTORY_DISCLOSE = "HISTORY_DISCLOSE";
    private static final String NOTES_DISCLOSE = "NOTES_DISCLOSE";
    /**
     * Child 0 is the details content and child 1 the loading view, as both setLoading and
     * onConfigurationChanged assume.
     */
    private ViewSwitcher mTaskSwitcher;
    private Task mTask;

    /**
     * Set once the notes request completes or fails, so a later onCreateView on this instance
     * renders directly instead of requesting again.
     */
    private boolean mDataComplete = false;
    /**
     * Built once in getCustomerNotes and reused for later requests; cleared in onDestroy.
     */
    private GetCallback mCallback;
    /**
     * Handle of the running notes request, kept only so onDestroy can cancel it.
     */
    private AsyncTask mRequestAsyncTask;
    /**
     * Stable root returned from onCreateView; only its child switcher is replaced on a
     * configuration change.
     */
    private FrameLayout mFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("CustomerFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A plain FrameLayout wraps the switcher so the switcher can be rebuilt without replacing
        // the root view handed back to the framework.
        mFrameLayout = new FrameLayout(inflater.getContext());
        mTitle = Translation.Translate(inflater.getContext(), R.string.customer);


        // If there is no task id, or the task is not in the database, the frame stays empty and
        // mTaskSwitcher stays null, which every later method checks.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (mTask != null) {

            createView(inflater);

            // Notes are fetched only when the setting enables them and no earlier request has
            // finished; otherwise the view is drawn straight away.
            if (NemoApplication.getSettings().customerNotes() && !mDataComplete) {
                setLoading(true);
                getCustomerNotes();
            } else {
                updateCustomer();
                setLoading(false);
            }
        }


        return mFrameLayout;
    }

    private void createView(LayoutInflater inflater) {
        // Inflated with attachToRoot false and added explicitly, so createView can be called again
        // after removeAllViews.
        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.customer_details, mFrameLayout, false);
        mFrameLayout.addView(mTaskSwitcher);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mTaskSwitcher != null) {
            LayoutInflater inflater = (LayoutInflater) mTaskSwitcher.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Loading state is read before the old switcher is removed; e.g. if child 1 was
            // showing, the new switcher is filled and then switched to child 1 again.
            boolean isLoading = mTaskSwitcher.getDisplayedChild() == 1;
            mFrameLayout.removeAllViews();

            // The re-inflated layout may or may not contain customer_disclose; updateCustomer and
            // addDisclosure check for it and fall back to the single details column.
            createView(inflater);

            updateCustomer();
            setLoading(isLoading);
        }
    }

    @Override
    public void onDestroy() {
        // The callback field is cleared and the pending request is cancelled with interruption
        // allowed before the fragment goes away.
        mCallback = null;
        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }

        // Removes the notes stored under the same "customer" category that getCustomerNotes
        // requests.
        NemoApplication.dbHelper.deleteNotesByCategory("customer");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is gone, setLoading, updateCustomer's drawing and addDisclosure all skip
        // their work because they test mTaskSwitcher for null.
        mTaskSwitcher = null;
        mFrameLayout = null;
    }

    private void setLoading(boolean isLoading) {
        if (mTaskSwitcher != null) {
            // Switches only when the shown child differs from the wanted one, so repeated calls
            // with the same value change nothing.
            if (isLoading && mTaskSwitcher.getDisplayedChild() == 0)
                mTaskSwitcher.showNext();
            else if (!isLoading && mTaskSwitcher.getDisplayedChild() == 1)
                mTaskSwitcher.showPrevious();
        }
    }

    private void updateCustomer() {
        // The order of blocks in the settings decides the display order; block names not matched
        // by the switch below add nothing.
        List<Block> blocks = NemoApplication.getSettings().getCustomerDetailBlocks();
        CustomerDetails curCustomer = mTask.getCustomerDetails();
        Address address = curCustomer.getAddress();
        Address invoiceAddress = null;
        if (curCustomer.getInvoice() != null) {
            invoiceAddress = curCustomer.getInvoice().getAddress();
        }
        Contract contract = curCustomer.getContract();
        
        if (mTaskSwitcher != null) {
            ViewGroup details = mTaskSwitcher.findViewById(R.id.customer_details);
            ViewGroup disclose = mTaskSwitcher.findViewById(R.id.customer_disclose);

            // Both containers are emptied first because this runs again after notes arrive and
            // after each configuration change, which would otherwise duplicate every block.
            details.removeAllViews();
            if (disclose != null) {
                disclose.removeAllViews();
            }

            // Without a context none of the configured blocks are built; only the disclosure step
            // still runs.
            if (getContext() == null) {
                addDisclosure();
                return;
            }

            for (Block block : blocks) {
                ViewGroup parent = details;
                // Blocks configured for the "right" column go to the disclose container when the
                // layout has one; otherwise all blocks stack in details.
                if (disclose != null && block.getColumn().equals("right")) {
                    parent = disclose;
                }

                switch (block.getName()) {

                    case "name":

                        Utils.Views.addBlock(getContext(), parent, R.string.customer,
                                curCustomer.externalcode,
                                curCustomer.name,
                                curCustomer.comments);
                        break;

                    case "address":

                        // Each line joins the address parts with spaces; a missing country
                        // contributes an empty string instead of dereferencing null.
                        Utils.Views.addBlock(getContext(), parent, R.string.work_address,
                                Utils.join(" ", address.getExternalcode(), address.getName()),
                                Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()),
                                Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()),
                                Utils.join(" ", address.getState(), address.getCountry() != null ? address.getCountry().getName() : ""));
                        break;

                    case "contract":

                        if (contract != null) {
                            Utils.Views.addBlock(getContext(), parent, R.string.contract,
                                    Utils.join(" ", contract.externalcode, contract.externalsubcode),
                                    contract.description,
                                    contract.comments);
                        }
                        break;

                    case "contact":

                        // addBlock can return null, so each number is made clickable only when a
                        // view came back and the device reports telephony.
                        LabeledTextView phone = Utils.Views.addBlock(getContext(), parent, R.string.telephone, Utils.formatPhoneNumber(address.phone));
                        if (phone != null && Utils.isTelephonyEnabled(getContext())) {
                            phone.linkify(onPhoneClick, null);
                        }
                        LabeledTextView mobile1 = Utils.Views.addBlock(getContext(), parent, R.string.mobile, Utils.formatPhoneNumber(address.mobile));
                        if (mobile1 != null && Utils.isTelephonyEnabled(getContext())) {
                            mobile1.linkify(onPhoneClick, null);
                        }
                        LabeledTextView mobile2 = Utils.Views.addBlock(getContext(), parent, R.string.mobile, Utils.formatPhoneNumber(address.mobile2));
                        if (mobile2 != null && Utils.isTelephonyEnabled(getContext())) {
                            mobile2.linkify(onPhoneClick, null);
                        }
                        Utils.Views.addBlock(getContext(), parent, R.string.email, address.email);
                        Utils.Views.addBlock(getContext(), parent, R.string.fax, address.fax);
                        break;

                    case "contactperson":

                        // With the all-contacts setting, every contact person of the address is
                        // listed with a 1-based number from indexOf; e.g. the third person gets
                        // the translated contact label followed by 3.
                        if (NemoApplication.getSettings().allContactPersons() && (curCustomer.getAddress().contactpersons != null)) {
                            for (Contactperson contact : curCustomer.getAddress().contactpersons) {
                                addContactPersonDetails(contact, curCustomer.getAddress().contactpersons.indexOf(contact) + 1, parent);
                            }
                        } else if (curCustomer.contactperson != null) {
                            addContactPersonDetails(curCustomer.contactperson, null, parent);
                        } else {
                            Utils.Views.addBlock(getContext(), parent,
                                    R.string.contact,
                                    curCustomer.contactname);
                        }
                        break;

                    case "invoice":

                        // The invoice block appears only when the customer has an invoice with an
                        // address, as worked out at the top of this method.
                        if (invoiceAddress != null) {
                            Utils.Views.addBlock(getContext(), parent, R.string.invoice_address,
                                    Utils.join(" ", invoiceAddress.getExternalcode(), invoiceAddress.getName()),
                                    Utils.join(" ", invoiceAddress.getStreet(), invoiceAddress.getNr(), invoiceAddress.getNraddition()),
                                    Utils.join(" ", invoiceAddress.getZipcode(), invoiceAddress.getCity(), invoiceAddress.getDistrict()),
                                    Utils.join(" ", invoiceAddress.getState(), invoiceAddress.getCountry() != null ? invoiceAddress.getCountry().getName() : ""));
                        }
                        break;

                    case "debtor":

                        Utils.Views.addBlock(getContext(), parent, R.string.debtor_nr, curCustomer.debtornr);
                        break;
                }
            }
            addDisclosure();
        }
    }

    private void addContactPersonDetails(Contactperson contact, Integer index, ViewGroup parent) {
        if (getContext() != null) {
            // With an index the title is the label plus the number; with a null index it is the
            // label alone. The rows that follow pass a null title so only the name row carries a
            // heading.
            String title = index != null ? Utils.join(" ", Translation.Translate(getContext(), R.string.contact), index.toString())
                    : Translation.Translate(getContext(), R.string.contact);
            Utils.Views.addBlock(getContext(), parent, title,
                    Utils.join(" ", contact.firstname, contact.middlename, contact.lastname));
            LabeledTextView phone = Utils.Views.addBlock(getContext(), parent, null, Utils.formatPhoneNumber(contact.phone));
            if (phone != null && Utils.isTelephonyEnabled(getContext())) {
                phone.linkify(onPhoneClick, null);
            }
            LabeledTextView mobile1 = Utils.Views.addBlock(getContext(), parent, null, Utils.formatPhoneNumber(contact.mobile));
            if (mobile1 != null && Utils.isTelephonyEnabled(getContext())) {
                mobile1.linkify(onPhoneClick, null);
            }
            LabeledTextView mobile2 = Utils.Views.addBlock(getContext(), parent, null, Utils.formatPhoneNumber(contact.mobile2));
            if (mobile2 != null && Utils.isTelephonyEnabled(getContext())) {
                mobile2.linkify(onPhoneClick, null);
            }
            Utils.Views.addBlock(getContext(), parent, null, contact.email);
        }
    }

    /**
     * Add disclosures for freecontent, history and so on...
     */
    private void addDisclosure() {
        if (mTaskSwitcher != null) {

            ViewGroup details = mTaskSwitcher.findViewById(R.id.customer_details);
            ViewGroup disclose = mTaskSwitcher.findViewById(R.id.customer_disclose);
            CustomerDetails customer = mTask.getCustomerDetails();

            // Disclosures need both containers and customer details; a layout without
            // customer_disclose gets none.
            if (disclose != null && details != null && customer != null) {

                // The history entry appears only for customers with an external code, and shows
                // "code: name" as its value.
                if (customer.externalcode != null) {
                    View history = Utils.Views.addDiscloseValue(getContext(), disclose, HISTORY_DISCLOSE, R.string.history_customer, Utils.join(": ", mTask.getCustomerDetails().externalcode, mTask.getCustomerDetails().getName()));
                    if (history != null) {
                        history.setOnClickListener(onDiscloseClick);
                    }
                }

                if (NemoApplication.getSettings().customerSwitch()) {
                    View change = Utils.Views.addDiscloseValue(getContext(), disclose, CHANGE_DISCLOSE, R.string.change_customer, Utils.join(": ", mTask.getCustomerDetails().externalcode, mTask.getCustomerDetails().getName()));
                    if (change != null) {
                        change.setOnClickListener(onDiscloseClick);
                    }
                }

                if (NemoApplication.getSettings().customerNotes()) {
                    List<Note> notesList = mTask.getCustomerDetails().getNotes();
                    if (!notesList.isEmpty()) {
                        // Sorts the list returned by getNotes in place by Note's natural order and
                        // previews the first note's text; an empty list adds no notes entry.
                        Collections.sort(notesList);
                        View notes = Utils.Views.addDiscloseValue(getContext(), disclose, NOTES_DISCLOSE, R.string.notes, notesList.get(0).text);
                        if (notes != null) {
                            notes.setOnClickListener(onDiscloseClick);
                        }
                    }
                }

                FreeContent freeContent = customer.getFreecontent();
                if (freeContent != null) {
                    JSONObject freecontents = freeContent.getDocument();
                    if (freecontents != null) {
                        // The free-content document adds further entries that share
                        // onDiscloseClick, and their tags fall through to the free-content branch
                        // there.
                        Utils.Views.addFreecontentDisclosures(getContext(), freecontents, disclose, onDiscloseClick, details);
                    }
                }
            }
        }
    }

    private void getCustomerNotes() {
        List<String> params = new ArrayList<>();
        String noteObject = mTask.getCustomerDetails().getNoteObject();

        // Created only once; its handlers call updateCustomer, which reads mTask again, so the
        // callback stays valid across calls.
        if (mCallback == null) {
            mCallback = new GetCallback() {
                @Override
                public <T extends MAS.IMASObject> void onDataReceived(List<T> data) {
                    // Each batch of received notes replaces the matching objects in the local
                    // database.
                    NemoApplication.dbHelper.replaceObjects(data);
                }

                @Override
                public void onDataComplete(String Id) {
                    // Completion and error end the same way: the flag blocks a new request, the
                    // loading child is hidden and the customer is redrawn.
                    mDataComplete = true;
                    setLoading(false);
                    updateCustomer();
                }

                @Override
                public void onError(MASErrorType error) {
                    // Ignore the error and show the customer as it is
                    mDataComplete = true;
                    setLoading(false);
                    updateCustomer();
                }
            };
        }

        // A request is made only when the customer has a note object, filtered to follow-up
        // comments of the customer category for that object; without one the view is drawn
        // immediately.
        if (noteObject != null) {
            params.add("response=followup");
            params.add("category=customer");
            params.add("section=Comment");
            params.add("object=" + mTask.getCustomerDetails().getNoteObject());
            mRequestAsyncTask = DasRequest.get(Note.class, null, params, mCallback, null, 0);
        } else {
            setLoading(false);
            updateCustomer();
        }
    }

    private final View.OnClickListener onPhoneClick = view -> {
        // The instanceof test already rules out null, and the number dialled is the text shown in
        // the view.
        if (view != null && view instanceof LabeledTextView) {
            Utils.callNumber(getActivity(), ((LabeledTextView) view).getContentText());
        }
    };

    private final View.OnClickListener onDiscloseClick = view -> {
        if (view != null) {
            // The tag is one of the three constants or a free-content key set when the disclosure
            // was added.
            String tag = (String) view.getTag();
            CustomerDetails customer = mTask.getCustomerDetails();
            // Nothing happens when the fragment is detached or has no customer details, so no
            // fragment is shown from a stale view.
            if (tag != null && customer != null && getActivity() != null) {
                if (tag.equals(HISTORY_DISCLOSE)) {
                    ((MainActivity) getActivity()).showFragment(HistoryFragment.newInstance(mTask.getCustomerDetails().externalcode, mTask.getCustomerDetails().address, false));
                } else if (tag.equals(CHANGE_DISCLOSE)) {
                    ((MainActivity) getActivity()).showFragment(CustomerSearchFragment.newInstance(false, mTask._id));
                } else if (tag.equals(NOTES_DISCLOSE)) {
                    ((MainActivity) getActivity()).showFragment(NotesFragment.newInstance(mTask.getCustomerDetails().getNoteObject()));
                } else {
                    ((MainActivity) getActivity()).showFragment(FreeContentFragment.newInstance(null, customer, null, tag));
                }
            }
        }
    };

    /**
     * The task id is stored under "TASKID" as a serializable argument; a null id leaves the
     * fragment without arguments.
     */
    public static BaseFragment newInstance(UUID taskID) {

        CustomerFragment fragment = new CustomerFragment();

        if (taskID != null) {
            Bundle args = new Bundle();
            args.putSerializable("TASKID", taskID);
            fragment.setArguments(args);
        }

        return fragment;
    }
}
