/*
 * Edits one customer through a MASCustomer working copy that is read from and written back to
 * NemoApplication.dbHelper. onCreateView picks the copy to edit: the one stored under
 * MASCUSTOMERID, one matching the given MDSCustomer or id, or a new object. createView then builds
 * the form under the CustomerEditFields settings, and fillForm loads the copy into the widgets.
 * updateCustomer copies the widgets back before every write. Disclose rows open sub-screens for
 * installations, contact persons, visiting hours and history, and the form is stored before each
 * one opens. onDestroy either writes flagged related-list changes onto the original record or
 * removes non-dirty customers.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import businessobjects.MAS.Address;
import businessobjects.MAS.CodeType;
import businessobjects.MAS.Country;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.ReasoncodeCustomer;
import businessobjects.MDS.Settings.CustomerEditFields;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import views.ClearAutoCompleteText;
import views.ClearEditText;
import views.DiscloseImageView;
import views.EditLabeledText;
import views.FreeContentEdit;

/**
 * Edits a customer through a MASCustomer working copy stored in the local database. Navigating
 * away or rotating stores the form, keeping the dirty state it had. Only a validated save outside task creation, or a
 * delete, stores it as dirty.
 */
public class CustomerEditFragment extends BaseFragment {

    /**
     * Values matched by the switch in discloseOnClick against the clicked row's tag, so each
     * disclose row must be created with one of these exact keys.
     */
    private final static String INSTALLATIONS_DISCLOSE = "installations_disclose";
    private final static String CONTACTPERSONS_DISCLOSE = "contactpersons_diclose";
    private final static String VISITINGHOURS_DISCLOSE = "visitinghours_disclose";
    private final static String HISTORY_DISCLOSE = "history_disclose";

    /**
     * Bundle keys. newInstance fills the customer, task and installation keys, while KEEPORIGINAL
     * and MASCUSTOMERID are only written later by onPause.
     */
    private final static String CUSTOMERID = "customerid";
    private final static String CUSTOMER = "customer";
    private final static String CREATETASK = "createtask";
    private final static String KEEPORIGINAL = "keeporiginal";
    private final static String MASCUSTOMERID = "mascustomerid";
    private final static String INSTALLATIONEXTERNALCODE = "installationExternlcode";

    private UUID mCustomerId;
    /**
     * mOriginalcustomer is the source record. mOriginalMAScustomer is the stored MAS copy taken
     * when the screen first opens, and onDestroy uses it as the base for a partial save. mCustomer
     * is the working copy bound to the form.
     */
    private MDSCustomer mOriginalcustomer;
    private MASCustomer mOriginalMAScustomer;
    private MASCustomer mCustomer;
    /**
     * Changed only by fillForm and by picking from the country dropdown; updateCustomer writes it
     * into the address.
     */
    private Country mSelectedcountry;
    private FrameLayout mFrameLayout;

    private EditLabeledText mExternalcode;
    private EditLabeledText mName;
    private EditLabeledText mCommerce;
    private EditLabeledText mVat;
    private ClearEditText mComments;
    private EditLabeledText mBagNumber;
    private EditLabeledText mStreet;
    private EditLabeledText mNumber;
    private EditLabeledText mAddition;
    private EditLabeledText mZipcode;
    private EditLabeledText mCity;
    private EditLabeledText mDistrict;
    private EditLabeledText mState;
    private EditLabeledText mPhone;
    private EditLabeledText mMobile;
    private EditLabeledText mMobile2;
    private EditLabeledText mFax;
    private EditLabeledText mEmail;
    private EditLabeledText mWebsite;
    private FreeContentEdit mFreeContentEdit;
    private ClearAutoCompleteText mCountry;
    /**
     * True when this screen is a step in creating a task. It changes the title, hides delete,
     * turns save into "next" and keeps the save from marking the record dirty.
     */
    private Boolean mCreateTask;
    private String mInstallationExternalCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("CustomerEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain container, so onConfigurationChanged can clear it and inflate a fresh layout
        // into the same root.
        mFrameLayout = new FrameLayout(inflater.getContext());

        // False on the first creation. onPause sets the argument to true, so a later onCreateView
        // sees it.
        boolean keeporiginal = false;
        UUID mascustomerid = null;
        if (getArguments() != null) {
            mCustomerId = (UUID) getArguments().getSerializable(CUSTOMERID);
            mOriginalcustomer = (MDSCustomer) getArguments().getSerializable(CUSTOMER);
            keeporiginal = getArguments().getBoolean(KEEPORIGINAL, false);
            // A null createtask passed to newInstance is read here as false, because getBoolean
            // falls back to the default when the stored value is null.
            mCreateTask = getArguments().getBoolean(CREATETASK, false);
            mInstallationExternalCode = getArguments().getString(INSTALLATIONEXTERNALCODE);
            mascustomerid = (UUID)getArguments().getSerializable(MASCUSTOMERID);
        }

        if (mCreateTask)
            mTitle = Translation.Translate(inflater.getContext(), R.string.customer);
        else
            mTitle = Translation.Translate(inflater.getContext(), R.string.customeredit);

        // Present only after onPause has run, so returning from a sub-screen reloads the stored
        // working copy, including edits made there, instead of rebuilding it from the source
        // record.
        if (mascustomerid != null) {
            mCustomer = NemoApplication.dbHelper.getMASObject(mascustomerid, MASCustomer.class);
        }

        // Order of resolution: with no record and no id, a blank customer is created. A given id
        // overrides the passed MDSCustomer and is loaded from the database. A MAS copy already
        // stored under that id is reused; otherwise a new copy is built from the MDSCustomer.
        if (mCustomer == null) {
            if ((mOriginalcustomer == null) && mCustomerId == null) {
                mCustomer = new MASCustomer();
            } else {
                if (mCustomerId != null)
                    mOriginalcustomer = NemoApplication.dbHelper.getMASObject(mCustomerId, MDSCustomer.class);

                if (mOriginalcustomer != null) {
                    mCustomer = NemoApplication.dbHelper.getMASObject(mOriginalcustomer.getId(), MASCustomer.class);
                    if (mCustomer == null)
                        mCustomer = new MASCustomer(mOriginalcustomer);
                    else {
                        // On the first open only, the stored copy is fetched again as the original
                        // snapshot. After a return, the stored copy already carries this screen's
                        // edits and must not become the baseline.
                        if (!keeporiginal)
                            mOriginalMAScustomer = NemoApplication.dbHelper.getMASObject(mOriginalcustomer.getId(), MASCustomer.class);
                    }
                }
            }
        }

        mCustomer._taskid = mTaskID; // when we are in the context of a task we state this by setting the mTaskID field of the customer

        createView(inflater);

        fillForm();

        return mFrameLayout;
    }

    @Override
    public void onPause() {
        if (getArguments() != null)
        {
            getArguments().putBoolean(KEEPORIGINAL, true); // if we return we should keep the original object because by this time it has already been included in this fragment

            // onCreateView reads this id back through MASCUSTOMERID and loads that record before
            // looking at the customer arguments.
            if (mCustomer != null) {
                getArguments().putSerializable(MASCUSTOMERID, mCustomer.getId());
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Runs only when a related list was flagged and no task is being created; every other case
        // takes the else branch and removes non-dirty customers. Example: contact persons were
        // changed but the main form was never saved, so isDirty is false. The flagged list is then
        // copied onto the original and stored. If the main record is dirty, nothing is written
        // here.
        if (mCustomer != null && (mCustomer._dirtyinstallations || mCustomer._dirtycontactpersons || mCustomer._dirtyopeningtimes) && (!mCreateTask)) {

            if (!mCustomer.isDirty()) { // do a partial save and only save the additional changes if the main objects is not dirty. If it is then we wait with saving it until it all gets submitted. But if the main is clean then the changes of the related objects can be saved now
                MASCustomer save = mOriginalMAScustomer;
                if (save == null)
                    save = new MASCustomer(mOriginalcustomer);

                // Only flagged collections are copied. Every other field of save keeps its
                // original value, so unsaved form text is not written by this partial save.
                if (mCustomer._dirtyinstallations) save.installations = mCustomer.installations;
                if (mCustomer._dirtycontactpersons) save.address.contactpersons = mCustomer.address.contactpersons;
                if (mCustomer._dirtyopeningtimes) save.visitinghours = mCustomer.visitinghours;

                save.setDirty(true);
                NemoApplication.dbHelper.replaceObject(save);
            }
        }
        else
            NemoApplication.dbHelper.deleteNonDirtyCustomers();

        super.onDestroy();
    }

    /**
     * Called from onCreateView and onConfigurationChanged, and each time followed by fillForm,
     * which fills the widgets created here.
     */
    private void createView(LayoutInflater inflater) {

        final View view = inflater.inflate(R.layout.customeredit, mFrameLayout, false);

        final CustomerEditFields customerEditFields = NemoApplication.getSettings().customerEditFields();

        mFrameLayout.addView(view);

        final TextView comments_label = view.findViewById(R.id.customerComments_label);
        final TextView country_label = view.findViewById(R.id.customerCountry_label);
        final ViewGroup mdisclose = view.findViewById(R.id.customer_disclose);

        mExternalcode = view.findViewById(R.id.customerExternalcode);
        mName = view.findViewById(R.id.customerName);
        mCommerce = view.findViewById(R.id.customerCommerceNr);
        mVat = view.findViewById(R.id.customerVatNr);
        mComments = view.findViewById(R.id.customerComments);
        mBagNumber = view.findViewById(R.id.customerBagNumber);
        mStreet =  view.findViewById(R.id.customerStreet);
        mNumber = view.findViewById(R.id.customerNr);
        mAddition = view.findViewById(R.id.customerNrAddition);
        mZipcode = view.findViewById(R.id.customerZipcode);
        mDistrict = view.findViewById(R.id.customerDistrict);
        mState = view.findViewById(R.id.customerState);
        mCountry = view.findViewById(R.id.customerCountry);
        mCity = view.findViewById(R.id.customerCity);
        mPhone = view.findViewById(R.id.customerPhone);
        mMobile = view.findViewById(R.id.customerMobile);
        mMobile2 = view.findViewById(R.id.customerMobile2);
        mFax = view.findViewById(R.id.customerFax);
        mEmail = view.findViewById(R.id.customerEmail);
        mWebsite = view.findViewById(R.id.customerWebsite);
        mFreeContentEdit = view.findViewById(R.id.customer_freecontent);

        // Input limits per field. The house number's six characters keep a digit string such as
        // "999999" inside int range for Integer.parseInt in updateCustomer.
        mExternalcode.setMaxLength(38);
        mName.setMaxLength(100);
        mCommerce.setMaxLength(25);
        mVat.setMaxLength(25);
        mBagNumber.setMaxLength(16);
        mStreet.setMaxLength(100);
        mNumber.setMaxLength(6);
        mAddition.setMaxLength(20);
        mZipcode.setMaxLength(12);
        mCity.setMaxLength(100);
        mDistrict.setMaxLength(50);
        mState.setMaxLength(50);
        mPhone.setMaxLength(20);
        mMobile.setMaxLength(20);
        mMobile2.setMaxLength(20);
        mFax.setMaxLength(20);
        mEmail.setMaxLength(255);
        mWebsite.setMaxLength(100);

        // The second argument is true when the customer has no value for the field.
        customerEditFields.externalcode.setEditField(mExternalcode, mCustomer == null || mCustomer.externalcode == null);
        // An external code the customer already has is locked. saveCustomer then skips the pattern
        // check, because that check requires an enabled field.
        if (customerEditFields.externalcode.enabled && (mCustomer != null && mCustomer.externalcode != null)) {
            mExternalcode.setEnabled(false);
        }

        // When the setting marks the field mandatory, an asterisk is appended to the label. The
        // same three-way rule is applied to country below.
        if (customerEditFields.comments.enabled) {
            comments_label.setText(Utils.join("", comments_label.getText(), customerEditFields.comments.mandatory ? "*" : ""));
        } else if (mCustomer != null && mCustomer.comments != null) // for existing customers with comments enabled = false we disable editting the field
        {
            mComments.setEnabled(false);
        } else { // if both are not set (mCustomer == null) then you are on a new Customer object. If it is set, with no comments, then you are editting a Customer that hasn't got any comments. So we can hide the comments
            comments_label.setVisibility(View.GONE);
            mComments.setVisibility(View.GONE);
        }

        customerEditFields.name.setEditField(mName, mCustomer == null || mCustomer.name == null);
        customerEditFields.vatnr.setEditField(mVat,  mCustomer == null || mCustomer.vatnr == null);
        customerEditFields.commercenr.setEditField(mCommerce,  mCustomer == null || mCustomer.commercenr == null);
        customerEditFields.bagnumber.setEditField(mBagNumber,  mCustomer == null || mCustomer.address == null || mCustomer.address.bagnumber == null);
        customerEditFields.street.setEditField(mStreet,  mCustomer == null || mCustomer.address == null || mCustomer.address.street == null);
        customerEditFields.city.setEditField(mCity,  mCustomer == null || mCustomer.address == null || mCustomer.address.city == null);
        customerEditFields.district.setEditField(mDistrict,  mCustomer == null || mCustomer.address == null || mCustomer.address.district == null);
        customerEditFields.state.setEditField(mState,  mCustomer == null|| mCustomer.address == null || mCustomer.address.state == null);

        if (customerEditFields.country.enabled) {
            country_label.setText(Utils.join("", country_label.getText(), customerEditFields.country.mandatory ? "*" : ""));
        } else if (mCustomer != null && mCustomer.address != null && mCustomer.address.country != null) { // see above
            mCountry.setEnabled(false);
        } else {
            country_label.setVisibility(View.GONE);
            mCountry.setVisibility(View.GONE);
        }

        customerEditFields.zipcode.setEditField(mZipcode, mCustomer == null || mCustomer.address == null || mCustomer.address.zipcode == null);
        customerEditFields.housenumber.setEditField(mNumber, mCustomer == null || mCustomer.address == null || mCustomer.address.nr == null);
        customerEditFields.nraddition.setEditField(mAddition, mCustomer == null || mCustomer.address == null || mCustomer.address.nraddition == null);
        customerEditFields.phone.setEditField(mPhone, mCustomer == null || mCustomer.address == null || mCustomer.address.phone == null);
        customerEditFields.mobile.setEditField(mMobile, mCustomer == null || mCustomer.address == null || mCustomer.address.mobile == null);
        customerEditFields.mobile2.setEditField(mMobile2, mCustomer == null || mCustomer.address == null || mCustomer.address.mobile2 == null);
        customerEditFields.fax.setEditField(mFax, mCustomer == null || mCustomer.address == null || mCustomer.address.fax == null);
        customerEditFields.email.setEditField(mEmail, mCustomer == null || mCustomer.address == null || mCustomer.address.email == null);
        customerEditFields.website.setEditField(mWebsite, mCustomer == null || mCustomer.address == null || mCustomer.address.website == null);

        // Passes the external code field's label and content weights so the free content rows line
        // up with the other fields.
        mFreeContentEdit.init(customerEditFields.freecontent, mExternalcode.getLabelWeight(), mExternalcode.getContentWeight());

        // With fewer than five installations the row lists their external codes, for example "A1,
        // B2". With five or more it shows the translated amount label and the count, for example
        // "<amount> 7". With none, the value stays null.
        if (NemoApplication.getSettings().isInstallationEditEnabled()) {

            String installationnr = null;
            if (mCustomer.getParentInstallations().size() < 5) {
                for (Installation installation : mCustomer.getParentInstallations()) {
                    if (installationnr != null)
                        installationnr = Utils.join(", ", installationnr, installation.externalcode);
                    else
                        installationnr = installation.externalcode;
                }
            } else {
                installationnr = Utils.join(" ", Translation.Translate(inflater.getContext(), R.string.amount), mCustomer.getParentInstallations().size());
            }
            View disclose = Utils.Views.addDiscloseValue(inflater.getContext(), mdisclose, INSTALLATIONS_DISCLOSE, R.string.installations, installationnr);
            if (disclose != null) {
                disclose.setOnClickListener(discloseOnClick);
            }
        }

        // The count covers both the address and invoice address lists, and a single name is shown
        // only when the total is exactly one. Trace: 1 + 0 keeps the address name; 0 + 1 takes the
        // invoice name; 1 + 1 gives total 2, clears the name, and uses the plural label with
        // "amount: 2".
        if (NemoApplication.getSettings().isContactpersonEditEnabled()) {
            String contactname = null;
            int total = 0;
            if (mCustomer != null && mCustomer.address != null && mCustomer.address.contactpersons != null) {
                total = mCustomer.address.contactpersons.size();
                if (mCustomer.address.contactpersons.size() == 1) {
                    contactname = mCustomer.address.contactpersons.get(0).toString();
                }
            }
            if (mCustomer != null && mCustomer.invoiceaddress != null && mCustomer.invoiceaddress.contactpersons != null) {
                total += mCustomer.invoiceaddress.contactpersons.size();
                if (total == 1 && mCustomer.invoiceaddress.contactpersons.size() == 1) {
                    contactname = mCustomer.invoiceaddress.contactpersons.get(0).toString();
                } else if (total != 1) {
                    contactname = null;
                }
            }
            int contactPersonLabelId = R.string.contact_person;
            if (contactname == null) {
                contactPersonLabelId = R.string.contact_persons;
                contactname = Utils.join(": ", Translation.Translate(inflater.getContext(), R.string.amount), total);
            }

            View disclose = Utils.Views.addDiscloseValue(inflater.getContext(), mdisclose, CONTACTPERSONS_DISCLOSE, contactPersonLabelId, contactname);
            if (disclose != null) {
                disclose.setOnClickListener(discloseOnClick);
            }
        }

        if (NemoApplication.getSettings().isVisitingHoursEditEnabled()) {
            // Visiting hours have no summary, so a single space is passed as the row value.
            View disclose = Utils.Views.addDiscloseValue(inflater.getContext(), mdisclose, VISITINGHOURS_DISCLOSE, R.string.visitinghours, " ");
            if (disclose != null) {
                disclose.setOnClickListener(discloseOnClick);
            }
        }

        // History needs an external code, so new customers get no history row. The row shows
        // "code: name".
        if (mCustomer != null && mCustomer.externalcode != null) {
            View disclose = Utils.Views.addDiscloseValue(inflater.getContext(), mdisclose, HISTORY_DISCLOSE, R.string.history_customer, Utils.join(": ", mCustomer.externalcode, mCustomer.name));
            if (disclose != null) {
                disclose.setOnClickListener(discloseOnClick);
            }
        }
        // Builds one Country per distinct locale country code, keeping the display name of the
        // first locale with that code. The list is then sorted by Country's own ordering.
        final Locale[] availableLocales = Locale.getAvailableLocales();
        final List<Country> codes = new ArrayList<>();
        for (Locale locale : availableLocales) {
            final String code = locale.getCountry();
            if (getCountry(codes, code) == null)
                codes.add(new Country(code, locale.getDisplayCountry()));
        }
        Collections.sort(codes);

        final ArrayAdapter<Country> countryAdapter = new ArrayAdapter<>
                (inflater.getContext(), R.layout.spinner_item, codes);

        mCountry.setAdapter(countryAdapter);
        mCountry.setOnItemClickListener(onCountrySelect);

        // Delete is offered only when the settings allow it and no task is being created.
        if (NemoApplication.getSettings().isCustomerDeleteEnabled() && !mCreateTask)
            view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        else
            view.findViewById(R.id.deleteButton).setVisibility(View.GONE);

        // When creating a task, the save button reads "next" with a chevron, and onClick opens
        // TaskEditFragment instead of going back.
        if (mCreateTask) {
            ((DiscloseImageView) view.findViewById(R.id.saveButton)).setLabelText(Translation.Translate(inflater.getContext(), R.string.next));
            ((DiscloseImageView) view.findViewById(R.id.saveButton)).setIconResource(inflater.getContext().getString(R.string.chevronrighticon));
        }
        view.findViewById(R.id.saveButton).setOnClickListener(onClick);
    }

    private final View.OnClickListener discloseOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag was set when the row was made through addDiscloseValue with one of the
            // *_DISCLOSE keys.
            String what = (String) v.getTag();

            if (getActivity() != null && mCustomer != null) {

                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Stores the current form before leaving, keeping a pending record dirty, so the
                // edits are in the record that onCreateView reloads through MASCUSTOMERID on return.
                saveCustomer(mCustomer.isDirty());

                switch (what) {
                    case CONTACTPERSONS_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(ContactpersonsFragment.newInstance(null, mCustomer.getId()));
                        break;
                    case INSTALLATIONS_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(InstallationsFragment.newInstance(null, mCustomer.getId()));
                        break;
                    case VISITINGHOURS_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(VisitingHoursFragment.newInstance(mCustomer.getId()));
                        break;
                    case HISTORY_DISCLOSE:
                        // The history row only exists when there is an external code, but the code
                        // may have been cleared when the form was stored just above.
                        if (mCustomer.externalcode != null)
                           ((MainActivity) getActivity()).showFragment(HistoryFragment.newInstance(mCustomer.externalcode, mCustomer.address, false));
                        break;
                }
            }
        }
    };

    /**
     * Linear search by external code that returns null when the code is absent. createView uses it
     * to skip duplicate country codes.
     */
    private Country getCountry(List<Country> codes, String code) {
        for (Country c : codes) {
            if (c.externalcode.equals(code))
                return c;
        }
        return null;
    }

    /**
     * Also resets mSelectedcountry to the stored country, so an untouched dropdown saves the same
     * country again. When the address is null, the address widgets and mSelectedcountry are left
     * as they are.
     */
    private void fillForm() {

        if (mCustomer != null) {
            mExternalcode.setText(mCustomer.externalcode);
            mName.setText(mCustomer.name);
            mVat.setText(mCustomer.vatnr);
            mCommerce.setText(mCustomer.commercenr);
            mComments.setText(mCustomer.comments);
            if (mCustomer.address != null) {
                mBagNumber.setText(mCustomer.address.bagnumber);
                mStreet.setText(mCustomer.address.street);
                mNumber.setText(mCustomer.address.nr != null ? mCustomer.address.nr.toString() : "");
                mAddition.setText(mCustomer.address.nraddition);
                mZipcode.setText(mCustomer.address.zipcode);
                mDistrict.setText(mCustomer.address.district);
                mState.setText(mCustomer.address.state);
                mCity.setText(mCustomer.address.city);
                mPhone.setText(mCustomer.address.phone);
                mMobile.setText(mCustomer.address.mobile);
                mMobile2.setText(mCustomer.address.mobile2);
                mFax.setText(mCustomer.address.fax);
                mEmail.setText(mCustomer.address.email);
                mWebsite.setText(mCustomer.address.website);
                mSelectedcountry = mCustomer.address.country;
                mCountry.setText(mCustomer.address.country != null ? mCustomer.address.country.name : "");
            }
            mFreeContentEdit.setFreeContent(mCustomer.freecontent);
        }
    }

    /**
     * Only picking an entry from the list changes the country. Text typed into the box without a
     * pick is never read by updateCustomer.
     */
    private final AdapterView.OnItemClickListener onCountrySelect = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            mSelectedcountry = (Country) parent.getItemAtPosition(position);

        }
    };

    /**
     * Save stores the form only if validation passes, and in task mode it passes the stored
     * customer to TaskEditFragment. Delete goes back right away only when deleteCustomer returns
     * true. In the dialog case it returns false, and the dialog callback navigates instead, so the
     * screen is not popped twice.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.saveButton) {
                if (saveCustomer()) {
                    if (!mCreateTask)
                        goBack();
                    else if (getContext() != null) {
                        ((MainActivity) getContext()).showFragment(TaskEditFragment.newInstance(mTaskID, null, mCustomer, null, mInstallationExternalCode));
                    }
                }
            } else if (id == R.id.deleteButton) {
                if (deleteCustomer())
                    goBack();
            }
        }
    };

    /**
     * The form is stored before the views are rebuilt, because fillForm repopulates the new
     * widgets from mCustomer and unsaved text would otherwise be lost. The record's dirty state is
     * kept as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final LayoutInflater inflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        saveCustomer(mCustomer != null && mCustomer.isDirty());
        mFrameLayout.removeAllViews();
        createView(inflater);
        fillForm();
    }

    /**
     * With no customer reason codes the delete happens at once. Otherwise the user picks a reason
     * in a dialog, and the deletion and navigation happen in its callback.
     */
    private boolean deleteCustomer() {

        if (mCustomer != null) {

            List list = MAS.getCodes(ReasoncodeCustomer.class, null, null);

            if (list.isEmpty()) {
                return deleteCustomer(null);
            }

            if (getContext() != null) {
                Dialogs.ChooseCode(getContext(), Translation.Translate(getContext(), R.string.choose_code), list, Translation.Translate(getContext(), R.string.choose_customer_reason), false, false, (type, text) -> {
                    if (deleteCustomer(type))
                        goBack();
                });
            }
        }
        return false;
    }

    /**
     * The row is not removed; the copy is stored dirty with operation "Delete" and the optional
     * reason. Without a customer nothing is written and false is returned.
     */
    private boolean deleteCustomer(CodeType reason) {

        if (mCustomer != null) {
            mCustomer.setDirty(true);
            mCustomer.operation = "Delete";
            if (reason != null) {
                mCustomer.reason = reason;
            }
            NemoApplication.dbHelper.replaceObject(mCustomer);
            return true;
        }
        return false;
    }

    /**
     * When MainActivity reports CustomerSearchFragment on the back stack, the stack is popped up
     * to and including it, so the search screen closes too. Otherwise only one entry is popped.
     */
    private void goBack() {

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && mFrameLayout != null)
                imm.hideSoftInputFromWindow(mFrameLayout.getWindowToken(), 0);

            if (((MainActivity)getActivity()).backToIfOnBackStack("CustomerSearchFragment")) {
                ((MainActivity)getActivity()).popBackStack("CustomerSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                ((MainActivity) getActivity()).popBackStack();
            }
        }
    }

    /**
     * Each check is written as "check && ok", so every check still runs and shows its own error
     * after an earlier one fails. When a format check fails, the settings check for that field is
     * skipped. On success the record is stored dirty unless a task is being created.
     */
    private boolean saveCustomer() {

        Context context = getContext();
        CustomerEditFields customerEditFields = NemoApplication.getSettings().customerEditFields();
        if (context != null) {
            boolean ok = true;

            // Letters, digits, space, hyphen, dot, @ and underscore. For example "AB-12.x" passes
            // and "AB#12" fails. Empty or locked codes are not pattern-checked.
            final Pattern externalcodePattern = Pattern.compile("[ \\-.0-9@A-Z_a-z]+");
            if (!mExternalcode.getValue().isEmpty() && mExternalcode.isEnabled() && !externalcodePattern.matcher(mExternalcode.getValue()).matches()) {
                mExternalcode.setError(Translation.Translate(context, R.string.invalid_externalcode));
                ok = false;
            } else
                ok = customerEditFields.externalcode.checkField(context, mExternalcode) && ok;

            ok = customerEditFields.name.checkField(context, mName) && ok;
            ok = customerEditFields.commercenr.checkField(context, mCommerce) && ok;
            ok = customerEditFields.vatnr.checkField(context, mVat) && ok;

            if (customerEditFields.comments.isMandatory() && mComments.getText().length() < 1) {
                mComments.setError(Translation.Translate(context, R.string.required_field));
                ok = false;
            } else
                mComments.setError(null);

            // Exactly sixteen digits when filled: "1234567890123456" passes, while "12345" or any
            // letter fails.
            final Pattern bagnumberPattern = Pattern.compile("[0-9]{16}");
            if (!mBagNumber.getValue().isEmpty() && mBagNumber.isEnabled() && !bagnumberPattern.matcher(mBagNumber.getValue()).matches()) {
                mBagNumber.setError(Translation.Translate(context, R.string.invalid_externalcode));
                ok = false;
            } else
                ok = customerEditFields.bagnumber.checkField(context, mBagNumber) && ok;



            ok = customerEditFields.street.checkField(context, mStreet) && ok;
            ok = customerEditFields.housenumber.checkField(context, mNumber) && ok;
            ok = customerEditFields.nraddition.checkField(context, mAddition) && ok;
            ok = customerEditFields.zipcode.checkField(context, mZipcode) && ok;
            ok = customerEditFields.city.checkField(context, mCity) && ok;
            ok = customerEditFields.district.checkField(context, mDistrict) && ok;
            ok = customerEditFields.state.checkField(context, mState) && ok;
            // Country is judged by the picked entry, not by the box text, so text typed without a
            // selection still counts as missing.
            if (customerEditFields.country.isMandatory() && mSelectedcountry == null) {
                mCountry.setError(Translation.Translate(context, R.string.required_field));
                ok = false;
            } else
                mCountry.setError(null);
            ok = customerEditFields.phone.checkField(context, mPhone) && ok;
            ok = customerEditFields.mobile.checkField(context, mMobile) && ok;
            ok = customerEditFields.mobile2.checkField(context, mMobile2) && ok;
            ok = customerEditFields.fax.checkField(context, mFax) && ok;
            // Non-empty values must match the platform's email pattern before the mandatory
            // setting is checked.
            if (!mEmail.getValue().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mEmail.getValue()).matches()) {
                mEmail.setError(Translation.Translate(context, R.string.invalid_email));
                ok = false;
            } else
                ok = customerEditFields.email.checkField(context, mEmail) && ok;
            ok = customerEditFields.website.checkField(context, mWebsite) && ok;

            ok = mFreeContentEdit.validateAnswers() && ok;

            if (ok) {
                saveCustomer(!mCreateTask);
                return true;
            } else {
                Dialogs.Alert(context, Translation.Translate(context, R.string.warning), Translation.Translate(context, R.string.required_fields_warning), Translation.Translate(context, R.string.ok), null);
            }
        }
        return false;
    }

    /**
     * Empty inputs become null, and an address is created when the customer has none. The house
     * number is parsed to an Integer, and the country comes from mSelectedcountry, not from the
     * dropdown text.
     */
    private void updateCustomer() {

        if (mCustomer != null) {
            mCustomer.externalcode =  !mExternalcode.getValue().isEmpty() ? mExternalcode.getValue() : null;
            mCustomer.name =  !mName.getValue().isEmpty() ? mName.getValue() : null;
            mCustomer.vatnr = !mVat.getValue().isEmpty() ? mVat.getValue() : null;
            mCustomer.commercenr = !mCommerce.getValue().isEmpty() ? mCommerce.getValue() : null;
            mCustomer.comments = mComments.getText().length() > 0 ? mComments.getText().toString() : null;
            if (mCustomer.address == null)
                mCustomer.address = new Address();
            mCustomer.address.bagnumber = !mBagNumber.getValue().isEmpty() ? mBagNumber.getValue() : null;
            mCustomer.address.street = !mStreet.getValue().isEmpty() ? mStreet.getValue() : null;
            mCustomer.address.nr = !mNumber.getValue().isEmpty() ? Integer.parseInt(mNumber.getValue()) : null;
            mCustomer.address.nraddition = !mAddition.getValue().isEmpty() ? mAddition.getValue() : null;
            mCustomer.address.zipcode = !mZipcode.getValue().isEmpty() ? mZipcode.getValue() : null;
            mCustomer.address.city = !mCity.getValue().isEmpty() ? mCity.getValue() : null;
            mCustomer.address.district = !mDistrict.getValue().isEmpty() ? mDistrict.getValue() : null;
            mCustomer.address.state = !mState.getValue().isEmpty() ? mState.getValue() : null;
            mCustomer.address.phone = !mPhone.getValue().isEmpty() ? mPhone.getValue() : null;
            mCustomer.address.mobile = !mMobile.getValue().isEmpty() ? mMobile.getValue() : null;
            mCustomer.address.mobile2 = !mMobile2.getValue().isEmpty() ? mMobile2.getValue() : null;
            mCustomer.address.fax = !mFax.getValue().isEmpty() ? mFax.getValue() : null;
            mCustomer.address.email = !mEmail.getValue().isEmpty() ? mEmail.getValue() : null;
            mCustomer.address.website = !mWebsite.getValue().isEmpty() ? mWebsite.getValue() : null;
            mCustomer.address.country = mSelectedcountry;
            mCustomer.freecontent = mFreeContentEdit.getFreeContent();
        }
    }

    /**
     * Copies the widgets into mCustomer before the write, so the stored record always matches the
     * form. The dirty flag is set exactly as given.
     */
    private void saveCustomer(boolean dirty) {

        if (mCustomer != null) {
            updateCustomer();
            mCustomer.setDirty(dirty);
            NemoApplication.dbHelper.replaceObject(mCustomer);
        }
    }

    /**
     * The task id is stored under the literal key "TASKID"; customerid and customer select the
     * record, and createtask chooses task mode.
     */
    public static BaseFragment newInstance(UUID customerid, MDSCustomer customer, Boolean createtask, UUID taskid, String installationExternalCode) {

        CustomerEditFragment customerEditFragment = new CustomerEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskid);
        args.putSerializable(CUSTOMERID, customerid);
        args.putSerializable(CUSTOMER, customer);
        args.putString(INSTALLATIONEXTERNALCODE, installationExternalCode);
        args.putSerializable(CREATETASK, createtask);
        customerEditFragment.setArguments(args);
        return customerEditFragment;
    }
}
