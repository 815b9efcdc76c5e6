/*
 * Edits one contact person in a customer's address and persists the whole customer through
 * dbHelper.replaceObject. onCreateView loads the customer named in the arguments and looks for the
 * passed contact person among the customer's contacts by last name, ignoring case. If none
 * matches, it appends a new contact with a random UUID as its external code. createView then
 * builds the form inside mFrameLayout and fillForm writes the values into it. Saving validates the
 * form, copies it back and marks _dirtycontactpersons; deleting removes the entry from the list.
 * On a configuration change, typed values are copied into mContactPerson before the form is
 * rebuilt.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import businessobjects.MAS.Address;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.Settings.ContactEditFields;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import views.EditLabeledText;

public class ContactPersonEditFragment  extends BaseFragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String CUSTOMERID = "CUSTOMERID";
    private static final String CONTACTPERSON = "CONTACTPERSON";

    /**
     * Loaded from the database. The edited contact lives in its address.contactpersons list, so
     * saving and deleting persist this object as a whole.
     */
    private MASCustomer mCustomer;
    /**
     * Whenever a customer is loaded, this is an element of that customer's list, so values copied
     * into it change the customer directly.
     */
    private Contactperson mContactPerson;

    private EditLabeledText mExternalcode;
    private EditLabeledText mContactTitle;
    private EditLabeledText mFirstname;
    private EditLabeledText mMiddlename;
    private EditLabeledText mLastname;
    private EditLabeledText mJobTitle;
    private EditLabeledText mPhone;
    private EditLabeledText mMobile;
    private EditLabeledText mEmail;

    /**
     * Holds the inflated form so onConfigurationChanged can swap it for a freshly inflated one.
     */
    private FrameLayout mFrameLayout;

    /**
     * Pops back only when save or delete returns true; a failed save keeps the screen open with
     * the field errors shown.
     */
    private final View.OnClickListener onClick = (View view) -> {
        int id = view.getId();
        if(null != getActivity()) {
            if (id == R.id.saveButton) {
                if(saveContactPerson()){
                    ((MainActivity)getActivity()).popBackStack();
                }
            }
            else if (id == R.id.deleteButton) {
                if(deleteContactPerson() ){
                    ((MainActivity)getActivity()).popBackStack();
                }
            }
        }
    };

    /**
     * When both values are null, no arguments are set. onCreateView then finds no customer and
     * shows an empty form.
     */
    public static BaseFragment newInstance(UUID customerId, Contactperson contactperson) {
        BaseFragment fragment = new ContactPersonEditFragment();
        if (customerId == null && contactperson == null) {
            return fragment;
        }
        Bundle args = new Bundle();
        args.putSerializable(CUSTOMERID, customerId);
        // The contact person is passed as a serialized copy, so onCreateView looks up the matching
        // instance in the customer's list instead of editing this copy.
        args.putSerializable(CONTACTPERSON, contactperson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ContactPersonEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(inflater.getContext());

        UUID customerId = null;
        Contactperson contactperson = null;
        if(getArguments() !=null) {
            customerId = (UUID) getArguments().getSerializable(CUSTOMERID);
            contactperson = (Contactperson)getArguments().getSerializable(CONTACTPERSON);
        }
        if(customerId != null){
            mCustomer = NemoApplication.dbHelper.getMASObject(customerId, MASCustomer.class);
        }

        if(mCustomer != null) {
            if(contactperson != null && mCustomer.address != null && mCustomer.address.contactpersons != null) {
                for (Contactperson existing :mCustomer.address.contactpersons) {
                    // Matching is by last name only, ignoring case. If several entries match, the
                    // last one in the list wins; a passed null last name matches none and leads to
                    // a new entry below.
                    if(existing.lastname.equalsIgnoreCase(contactperson.lastname)) {
                        mContactPerson = existing;
                    }
                }
            }

            String customername = mCustomer.name;
            if(null != customername) {
                // Long names are cut for the title: a 30-character name becomes its first 25
                // characters plus "...".
                if(customername.length() > 25){
                    customername = customername.substring(0, 25) + "...";
                }
            }

            if(null != customername) {
                mTitle = customername + " -> " + Translation.Translate(inflater.getContext(), R.string.contact_person_edit);
            }
            else{
                mTitle = Translation.Translate(inflater.getContext(), R.string.contact_person_edit);
            }

            // The new contact is appended to the in-memory list before anything is typed, creating
            // the address and the list when missing, so delete can later remove it from that same
            // list.
            if ( null == mContactPerson ) {
                mContactPerson = new Contactperson();
                // A UUID string is 36 characters, within the 38-character limit set on this field.
                mContactPerson.externalcode = UUID.randomUUID().toString();
                if (mCustomer.address == null) {
                    mCustomer.address = new Address();
                }
                if (mCustomer.address.contactpersons == null) {
                    mCustomer.address.contactpersons = new ArrayList<>();
                }

                mCustomer.address.contactpersons.add(mContactPerson);
            }
        }

        createView( inflater);

        fillForm();
        return mFrameLayout;
    }

    private void createView( LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.contactpersonedit, mFrameLayout, false);
        // Per-field settings that decide how each field is set up and checked. The last name has
        // no entry here.
        ContactEditFields contactPersonEditFields = NemoApplication.getSettings().customerEditFields().contactperson;

        mFrameLayout.addView(view);

        mExternalcode = view.findViewById(R.id.contactPersonExternalcode);
        mContactTitle = view.findViewById(R.id.contactPersonTitle);
        mJobTitle = view.findViewById(R.id.contactPersonJobTitle);
        mFirstname = view.findViewById(R.id.contactPersonFirstname);
        mMiddlename = view.findViewById(R.id.contactPersonMiddleName);
        mLastname = view.findViewById(R.id.contactPersonLastName);
        mPhone = view.findViewById(R.id.contactPersonPhone);
        mMobile = view.findViewById(R.id.contactPersonMobile);
        mEmail = view.findViewById(R.id.contactPersonEmail);

        mExternalcode.setMaxLength(38);
        mContactTitle.setMaxLength(15);
        mJobTitle.setMaxLength(50);
        mFirstname.setMaxLength(25);
        mMiddlename.setMaxLength(10);
        mLastname.setMaxLength(50);
        mPhone.setMaxLength(20);
        mMobile.setMaxLength(20);
        mEmail.setMaxLength(255);

        // The flag passed to setEditField is true when there is no contact person or that field is
        // null.
        contactPersonEditFields.externalcode.setEditField(mExternalcode, mContactPerson == null || mContactPerson.externalcode == null);
        // New contacts always have a generated code by now, so if the settings enable this field,
        // it is locked for them and for any existing contact that has a code.
        if(contactPersonEditFields.externalcode.enabled) {
            if (null != mContactPerson && null != mContactPerson.externalcode) {
                mExternalcode.setEnabled(false);
            }
        }
        contactPersonEditFields.title.setEditField(mContactTitle, mContactPerson == null || mContactPerson.title == null);
        contactPersonEditFields.jobtitle.setEditField(mJobTitle, mContactPerson == null || mContactPerson.jobtitle == null);
        contactPersonEditFields.firstname.setEditField(mFirstname, mContactPerson == null || mContactPerson.firstname == null);
        contactPersonEditFields.middlename.setEditField(mMiddlename, mContactPerson == null || mContactPerson.middlename == null);
        contactPersonEditFields.phone.setEditField(mPhone, mContactPerson == null || mContactPerson.phone == null);
        contactPersonEditFields.mobile.setEditField(mMobile, mContactPerson == null || mContactPerson.mobile == null);
        contactPersonEditFields.email.setEditField(mEmail, mContactPerson == null || mContactPerson.email == null);

        view.findViewById(R.id.saveButton).setOnClickListener(onClick);
        view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
    }

    /**
     * Without a contact person this does nothing, and the fields stay empty.
     */
    private void fillForm() {
        if (mContactPerson != null) {
            mExternalcode.setText(mContactPerson.externalcode);
            mContactTitle.setText(mContactPerson.title);
            mJobTitle.setText(mContactPerson.jobtitle);
            mFirstname.setText(mContactPerson.firstname);
            mMiddlename.setText(mContactPerson.middlename);
            mLastname.setText(mContactPerson.lastname);
            mPhone.setText(mContactPerson.phone);
            mMobile.setText(mContactPerson.mobile);
            mEmail.setText(mContactPerson.email);
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields get their
     * errors at once. It returns true only after the form was copied and the customer persisted;
     * without a context it returns false.
     */
    private boolean saveContactPerson() {

        Context context = getContext();
        ContactEditFields contactPersonEditFields = NemoApplication.getSettings().customerEditFields().contactperson;

        if(context != null) {
            boolean validated = true;

            // Accepts only space, hyphen, dot, digits, @, ASCII letters and underscore. For
            // example, "AB-12_x" matches and "AB#1" does not.
            Pattern ALPHANUMERIC_UNDERSCORE_PATTERN = Pattern.compile("[ \\-.0-9@A-Z_a-z]+");
            // Check extrenal code.

            if(!mExternalcode.getValue().isEmpty() && mExternalcode.isEnabled()) {
                if(!ALPHANUMERIC_UNDERSCORE_PATTERN.matcher(mExternalcode.getValue()).matches()){
                    mExternalcode.setError(Translation.Translate(context, R.string.invalid_externalcode));
                    validated = false;
                }
                else if(!contactPersonEditFields.externalcode.checkField( context, mExternalcode)) {
                    validated = false;
                }
            }
            else if(!contactPersonEditFields.externalcode.checkField( context, mExternalcode)) {
                validated = false;
            }

            //check mJobTitle
            if(!contactPersonEditFields.jobtitle.checkField( context, mJobTitle)) {
                validated = false;
            }

            //check mContactTitle
            if(!contactPersonEditFields.title.checkField( context, mContactTitle)) {
                validated = false;
            }

            //check mFirstname
            if(!contactPersonEditFields.firstname.checkField( context, mFirstname)) {
                validated = false;
            }

            //check mMiddlename
            if(!contactPersonEditFields.middlename.checkField( context, mMiddlename)) {
                validated = false;
            }

            //check mLastname

            if(mLastname.getValue().isEmpty()){
                mLastname.setError(Translation.Translate(context, R.string.required_field));
                validated = false;
            }
            else{
                mLastname.setError(null);
            }

            //check mPhone
            if(!contactPersonEditFields.phone.checkField( context, mPhone)) {
                validated = false;
            }

            //check mMobile
            if(!contactPersonEditFields.mobile.checkField( context, mMobile)) {
                validated = false;
            }

            // Check Email.

            if(!mEmail.getValue().isEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getValue()).matches()) {
                    mEmail.setError(Translation.Translate(context, R.string.invalid_email));
                    validated = false;
                }
                else if(!contactPersonEditFields.email.checkField( context, mEmail)) {
                    validated = false;
                }
            }
            else if(!contactPersonEditFields.email.checkField( context, mEmail)) {
                validated = false;
            }

            if (validated) {
                copyFormToContactPerson(true);
                return true;
            } else {
                Dialogs.Alert(context,
                        Translation.Translate(context, R.string.warning),
                        Translation.Translate(context, R.string.required_fields_warning),
                        Translation.Translate(context, R.string.ok),
                        null);
            }
        }
        return false;
    }

    /**
     * Copies the form into mContactPerson and stores empty fields as null. With persist false
     * nothing is persisted; this is used to carry typed values across a view rebuild.
     */
    private void copyFormToContactPerson(boolean persist){
        mContactPerson.externalcode = !mExternalcode.getValue().isEmpty() ? mExternalcode.getValue() : null;
        mContactPerson.jobtitle = !mJobTitle.getValue().isEmpty() ? mJobTitle.getValue() : null;
        mContactPerson.title = !mContactTitle.getValue().isEmpty() ? mContactTitle.getValue() : null;
        mContactPerson.firstname = !mFirstname.getValue().isEmpty() ? mFirstname.getValue() : null;
        mContactPerson.middlename = !mMiddlename.getValue().isEmpty() ? mMiddlename.getValue() : null;
        mContactPerson.lastname = !mLastname.getValue().isEmpty() ? mLastname.getValue() : null;
        mContactPerson.phone = !mPhone.getValue().isEmpty() ? mPhone.getValue() : null;
        mContactPerson.mobile = !mMobile.getValue().isEmpty() ? mMobile.getValue() : null;
        mContactPerson.email = !mEmail.getValue().isEmpty() ? mEmail.getValue() : null;

        if(persist) {
            // Marks the contact person list as changed, then replaces the stored customer with the
            // in-memory one.
            mCustomer._dirtycontactpersons = true;
            NemoApplication.dbHelper.replaceObject(mCustomer);
        }
    }

    /**
     * Removes the contact by equality and persists only if something was removed, yet it always
     * returns true so the screen closes. It expects mCustomer and its address list to be present.
     */
    private boolean deleteContactPerson() {

        if(mCustomer.address.contactpersons.remove(mContactPerson)) {
            mCustomer._dirtycontactpersons = true;
            NemoApplication.dbHelper.replaceObject(mCustomer);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        LayoutInflater layoutInflater =
                (LayoutInflater)mFrameLayout.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Copying with persist false keeps typed but unsaved values, which fillForm then writes
        // into the new views; nothing is stored.
        copyFormToContactPerson(false);

        mFrameLayout.removeAllViews();

        createView( layoutInflater);
        fillForm();
    }
}
