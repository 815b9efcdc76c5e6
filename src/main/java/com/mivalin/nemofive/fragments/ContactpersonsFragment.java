/*
 * Lists the contact persons of either a task's customer address or a customer loaded by ID,
 * filters them by typed text, and opens ContactPersonEditFragment for a tapped or new entry. When
 * a task is loaded, its customer details supply the list even if a customer ID was also given.
 * Opening the editor needs mCustomer, so with only a task, taps do nothing and the add button is
 * hidden. The add button also depends on the isContactpersonAddEnabled setting.
 */
package com.mivalin.nemofive.fragments;

import adapters.ContactPersonAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.Contactperson;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;

public class ContactpersonsFragment extends BaseFragment {

    private static final String CUSTOMERID = "CUSTOMERID";

    private ContactPersonAdapter mContactPersonAdapter;

    /**
     * Only non-null IDs are put in the bundle; the task ID uses the key "TASKID". With both null,
     * no arguments are set.
     */
    public static BaseFragment newInstance(UUID taskId, UUID customerId) {
        BaseFragment fragment = new ContactpersonsFragment();
        if (taskId == null && customerId == null) {
            return fragment;
        }
        Bundle args = new Bundle();
        if(taskId != null) {
            args.putSerializable("TASKID", taskId);
        }
        if(customerId != null) {
            args.putSerializable(CUSTOMERID, customerId);
        }
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The add button opens the editor with no contact person, which makes the editor create one.
     */
    private final View.OnClickListener onClick = (View v) -> {
        if (v.getId() == R.id.discloseimage_add) {
            selectContactPerson(null);
        }
    };

    private MASCustomer mCustomer;

    private Task mTask;

    /**
     * Taps on the list pass the tapped contact to the editor; this does nothing when no customer
     * is loaded.
     */
    private final AdapterView.OnItemClickListener contactPersonSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            v.setSelected(true);
            Contactperson contactperson = mContactPersonAdapter.getItem(position);
            if(contactperson != null) {
                selectContactPerson(contactperson);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ContactpersonsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.contact_persons);

        UUID customerId = null;
        if(getArguments() !=null) {
            customerId = (UUID) getArguments().getSerializable(CUSTOMERID);
        }
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        View view = inflater.inflate(R.layout.contactpersonlist, container, false);

        if(customerId != null){
            mCustomer = NemoApplication.dbHelper.getMASObject(customerId, MASCustomer.class);
        }

        // Without a task or a customer, the layout stays empty with no adapter or listeners.
        if(mTask != null || mCustomer != null) {

            // The task's customer address takes precedence: with both a task and a customer ID,
            // the list comes from the task while edits go to mCustomer.
            List<Contactperson> contacts = (mTask != null ? mTask.getCustomerDetails().getAddress() : mCustomer.address).contactpersons;
            if(contacts == null) {
                // A missing list is replaced by an empty one for display only; it is not attached
                // to the customer.
                contacts = new ArrayList<>();
            }

            mContactPersonAdapter = new ContactPersonAdapter(getActivity(), R.layout.list_item_contactperson, contacts);

            ((ClearEditText) view.findViewById(R.id.edittext_filter)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change of the filter text refilters the adapter with the full current
                    // text.
                    mContactPersonAdapter.getFilter().filter(s);
                }
            });
            ListView contactPersonList = view.findViewById(R.id.list_contactpersons);
            contactPersonList.setOnItemClickListener(contactPersonSelected);
            contactPersonList.setAdapter(mContactPersonAdapter );

            DiscloseImageView addButton = view.findViewById(R.id.discloseimage_add);
            // Adding needs a loaded customer to attach the new contact to, as well as the setting
            // being on.
            if(mCustomer != null && NemoApplication.getSettings().isContactpersonAddEnabled()) {
                addButton.setOnClickListener(onClick);
            }
            else{
                addButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * A null contact person means a new one. The call is ignored without mCustomer, because the
     * editor is opened with the customer's ID.
     */
    public void selectContactPerson(Contactperson contactperson) {
        if(mCustomer != null) {
            if (null != getActivity()) {
                ((MainActivity) getActivity()).showFragment(ContactPersonEditFragment.newInstance(mCustomer.getId(), contactperson));
            }
        }
    }
}
