/*
 * Edits one installation of a customer loaded from the local database, creating a new installation
 * with a random code when none matches the passed code. onCreateView resolves the customer and
 * installation from the arguments. createView then builds the widgets and configures them from the
 * edit-field settings, and fillForm copies the installation's values into them; the field rules
 * depend on the loaded installation, and the type spinner needs its adapter before fillForm can
 * select a type. Saving validates the fields, writes the values into the installation object,
 * which lives in the customer's installation list, and stores the whole customer. Deleting removes
 * the installation from that list, and rotation keeps the entered values by saving before the view
 * is rebuilt.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.CustomerInstallationType;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.CustomdataInstallation;
import businessobjects.MDS.InstallationType;
import businessobjects.MDS.Settings.CustomerEditFields;
import businessobjects.MDS.Settings.InstallationEditFields;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import views.ClearEditText;
import views.EditLabeledText;
import views.FreeContentEdit;
import views.MultiSpinner;

public class InstallationEditFragment extends BaseFragment {
	/**
	 * Argument keys written by newInstance and read in onCreateView; MAINTENANCE_DISCLOSE is the
	 * tag that identifies the maintenance disclose row in discloseOnClick.
	 */
	private static final String CUSTOMERID = "CUSTOMERID";
	private static final String INSTALLATIONEXTERNAL = "INSTALLATIONEXTERNAL";
	private static final String MAINTENANCE_DISCLOSE = "maintenance_disclose";

	private EditLabeledText mExternalcode, mDescription, mExtraDescription, mBrand, mModel, mSerial, mBuildYear, mBarcode, mPosition, mInstalledDate;
	private ClearEditText mComments;
	private MultiSpinner mInstallationType;
	private FreeContentEdit mFreeContent;
	/**
	 * Customer that owns the edited installation; stays null when no customer id was passed or no
	 * stored customer matches it.
	 */
	private MASCustomer mCustomer;
	/**
	 * Element of mCustomer.installations, so values written here by saveInstallation are persisted
	 * when the whole customer is replaced.
	 */
	private Installation mInstallation;
	/**
	 * Root returned from onCreateView; kept so onConfigurationChanged can swap its child without
	 * replacing the fragment's view.
	 */
	private FrameLayout mFrameLayout;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Names the current interaction for the monitoring agent after this class.
		NewRelic.setInteractionName("InstallationEditFragment");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFrameLayout = new FrameLayout(inflater.getContext());
		UUID customerId = null;
		String installationExternalcode = null;

		// Arguments are absent when newInstance got neither a customer id nor an installation
		// code, and the form is then built without a customer.
		if (getArguments()!=null) {
			customerId = (UUID) getArguments().getSerializable(CUSTOMERID);
			installationExternalcode = getArguments().getString(INSTALLATIONEXTERNAL);
		}

		if (customerId != null) {
			mCustomer = NemoApplication.dbHelper.getMASObject(customerId, MASCustomer.class);
		}

		if (mCustomer != null) {
			//Set the title of the detail-screen based on
			//- the name of the customer, the caption of the Installation. Also correctly handle translation
			String customerName = mCustomer.name;
			// Long names are cut to keep the title short: a 30-character name becomes its first 25
			// characters plus "...", 28 in all.
			if (customerName != null && customerName.length() > 25) customerName=customerName.substring(0, 25) + "...";
			if (customerName != null) {
				mTitle = customerName + " -> " + Translation.Translate( inflater.getContext(), R.string.installationedit );
			}
			else {
				mTitle = Translation.Translate( inflater.getContext(), R.string.installationedit );
			}

			//If we are given a installation the retrieve the correct installation-object from customer-object
			if (installationExternalcode != null) {
				mInstallation = mCustomer.getInstallationByExternalCode(installationExternalcode);
			}

			//If no installation was found in customer we must be dealing with a new installation
			//we create the object now with a unique id and add it to the customers installation-collection.
			if (mInstallation == null) {
				mInstallation = new Installation();
				// The generated code is a 36-character UUID string, which fits the 38-character
				// limit set on the code field.
				mInstallation.externalcode = UUID.randomUUID().toString();
				if (mCustomer.installations == null) mCustomer.installations = new ArrayList<>();
				// Adding the new installation to the list at once means a later replaceObject of
				// the customer stores it along with the rest.
				mCustomer.installations.add(mInstallation);
			}
		}

		// createView must run before fillForm because it assigns the widget fields and the type
		// adapter that fillForm writes into.
		createView(inflater);
		fillForm();

		return mFrameLayout;
	}

	private void createView ( LayoutInflater inflater ) {
		View v = inflater.inflate(R.layout.installationedit, mFrameLayout, false);
		// Per-field rules from the settings, such as enabled and mandatory, decide which widgets
		// are editable, required or hidden.
		CustomerEditFields customerEditFields = NemoApplication.getSettings().customerEditFields();
		InstallationEditFields editField = customerEditFields.installation;

		mFrameLayout.addView( v );

		ViewGroup disclose    = v.findViewById(R.id.installation_disclose);
		TextView comments     = v.findViewById( R.id.installationComments_label );
		TextView installationType     = v.findViewById( R.id.installationType_label );
		mFreeContent    	= v.findViewById(R.id.installation_freecontent);

		mExternalcode			= v.findViewById( R.id.installationExternalcode );
		mDescription 			= v.findViewById( R.id.installationDescription );
		mExtraDescription	= v.findViewById( R.id.installationExtraDescription );
		mBrand 					= v.findViewById( R.id.installationBrand );
		mModel 					= v.findViewById( R.id.installationModel );
		mSerial 				= v.findViewById( R.id.installationSerial );
		mInstalledDate 			= v.findViewById( R.id.installationInstalledDate );
		mBuildYear 				= v.findViewById( R.id.installationBuildYear );
		mBarcode 				= v.findViewById( R.id.installationBarcode );
		mPosition 				= v.findViewById( R.id.installationPosition );
		mComments 				= v.findViewById(R.id.installationComments);
		mInstallationType 		= v.findViewById(R.id.installationType);

		// Caps on entered text length; the build year is limited to four characters.
		mExternalcode.setMaxLength( 38 );
		mDescription.setMaxLength( 100 );
		mExtraDescription.setMaxLength( 100 );
		mBrand.setMaxLength( 50 );
		mModel.setMaxLength( 50 );
		mSerial.setMaxLength( 50 );
		mBuildYear.setMaxLength( 4 );
		mBarcode.setMaxLength( 30 );
		mPosition.setMaxLength( 100 );

		// The second argument is true when the installation has no value for that field yet.
		editField.externalcode.setEditField(mExternalcode, (mInstallation == null || mInstallation.externalcode == null) );
		// Even when the settings allow editing the code, the field is locked once the installation
		// has one. onCreateView gives new installations a generated code, so the field is disabled
		// for them as well.
		if (editField.externalcode.enabled) {
			if (mInstallation != null && mInstallation.externalcode != null) {
				mExternalcode.setEnabled( false );
			}
		}
		editField.description.setEditField(mDescription, (mInstallation == null || mInstallation.description == null) );
		editField.extradescription.setEditField(mExtraDescription, (mInstallation == null || mInstallation.extradescription == null ) );
		editField.brand.setEditField(mBrand, (mInstallation == null || mInstallation.brand == null) );
		editField.model.setEditField(mModel, (mInstallation == null || mInstallation.model == null) );
		editField.serial.setEditField(mSerial, (mInstallation == null || mInstallation.serial == null) );
		editField.buildyear.setEditField(mBuildYear, (mInstallation == null || mInstallation.buildyear == null) );
		editField.barcode.setEditField(mBarcode, (mInstallation == null || mInstallation.barcode == null) );
		editField.position.setEditField(mPosition, (mInstallation == null || mInstallation.position == null) );
		editField.installeddate.setEditField(mInstalledDate, (mInstallation == null || mInstallation.installeddate == null) );

		// A mandatory field gets an asterisk appended to its label. A disabled field is hidden
		// when empty and shown read-only when it already holds a value.
		if (editField.installationtype.enabled) {
			installationType.setText(Utils.join("", installationType.getText(), editField.installationtype.mandatory ? "*" : ""));
		}
		else {
			if (mInstallation.installationtype == null) {
				installationType.setVisibility(View.GONE);
				mInstallationType.setVisibility(View.GONE);
			}
			else {
				mInstallationType.setEnabled( false );
			}
		}
		// The type list is loaded only when the spinner is shown and the fragment is attached,
		// because the adapter needs the activity.
		if (getActivity()!=null && mInstallationType.getVisibility()==View.VISIBLE) {
			List<InstallationType> elements = MAS.getCodes(InstallationType.class, null, null);
			Collections.sort(elements);
			// An empty entry is placed first, after sorting, so the user can leave the type unset.
			elements.add(0, new InstallationType());
			ArrayAdapter<InstallationType> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, elements);
			mInstallationType.setAdapter(adapter);
		}

		if (editField.comments.enabled) {
			comments.setText(Utils.join( "", comments.getText(), editField.comments.mandatory ? "*" : "" ));
		}
		else if (mInstallation.comments == null) {
			comments.setVisibility(View.GONE);
			mComments.setVisibility(View.GONE);
		}
		else {
			mComments.setEnabled( false );
		}
		// A stored record named "extrafields" overrides the free-content definition from the
		// settings. If that record exists but has no data, the free-content view is not
		// initialised.
		List<CustomdataInstallation> customdataInstallations=NemoApplication.dbHelper.getAllObjects(CustomdataInstallation.class, "name = ?", new String[]{"extrafields"});
		if (customdataInstallations == null || customdataInstallations.isEmpty()) {
			// Passing the code row's label and content weights lines the free-content fields up
			// with the fixed fields.
			mFreeContent.init(editField.freecontent, mExternalcode.getLabelWeight(), mExternalcode.getContentWeight());
		}
		else {
			if (customdataInstallations.get(0).data != null) {
				mFreeContent.init(customdataInstallations.get(0).data.installation, mExternalcode.getLabelWeight(), mExternalcode.getContentWeight());
			}
		}

		if (NemoApplication.getSettings().installationMaintenanceEditEnabled()) {
			// The row is tagged MAINTENANCE_DISCLOSE so discloseOnClick can tell which row was
			// tapped.
			View view = Utils.Views.addDiscloseValue(inflater.getContext(), disclose, MAINTENANCE_DISCLOSE, R.string.maintenanceschedule, " ");
			if (view != null) {
				view.setOnClickListener( discloseOnClick );
			}
		}
		// The date field shares the button listener, which opens the date picker because the
		// field's id matches neither button.
		mInstalledDate.setOnClickListener(onClick);

		// When deleting is not allowed, the delete button is hidden instead of getting a listener.
		if (NemoApplication.getSettings().isInstallationDeleteEnabled()) {
			v.findViewById( R.id.deleteButton ).setOnClickListener( onClick );
		}
		else {
			v.findViewById(R.id.deleteButton).setVisibility( View.GONE );
		}

		v.findViewById( R.id.saveButton ).setOnClickListener( onClick );
	}

	private void fillForm() {
		// mInstallation is null only when no customer was loaded, and the form then stays empty.
		if (mInstallation != null) {
			mExternalcode.setText( mInstallation.externalcode );
			mDescription.setText( mInstallation.description );
			mExtraDescription.setText( mInstallation.extradescription );
			mBrand.setText( mInstallation.brand );
			mModel.setText( mInstallation.model );
			mSerial.setText( mInstallation.serial );
			// A null build year or installed date shows as empty text; the date uses the same
			// format that showDatePicker and saveInstallation parse.
			mBuildYear.setText( mInstallation.buildyear!=null ? mInstallation.buildyear.toString() : "" );
			mBarcode.setText( mInstallation.barcode );
			mPosition.setText( mInstallation.position );
			mInstalledDate.setText( mInstallation.installeddate!=null ? Constants.DATE_FORMAT_DATE().format(mInstallation.installeddate) : "" );
			mComments.setText( mInstallation.comments );
			mFreeContent.setFreeContent( mInstallation.freecontent );

			// Matches the stored type to an adapter entry by code, ignoring case. The loop does
			// not stop at a match, so if several entries share a code the last one is selected.
			if (mInstallationType.getAdapter()!=null && !mInstallationType.getAdapter().isEmpty() && mInstallation.installationtype!=null) {
				for (int i = 0; i < mInstallationType.getAdapter().getCount(); i++) {
					InstallationType installationType = (InstallationType) mInstallationType.getAdapter().getItem(i);
					if (installationType != null && installationType.installationtypecode!=null && installationType.installationtypecode.equalsIgnoreCase(mInstallation.installationtype.installationtypecode)) {
						mInstallationType.setSelection(i);
					}
				}
			}
		}
	}

	/**
	 * This implements the actions taken when a user clicks on a disclose view of this fragment
	 */
	private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			// The tag set by addDiscloseValue identifies which disclose row was clicked.
			final String tag=(String)v.getTag();

			if (getActivity()!=null && mCustomer != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before moving to another screen.
				if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				//Save form before opening next fragment
				saveInstallation( false );

				// The maintenance screen gets the customer id and the installation's code as just
				// written from the form by the save above.
				if (tag.equals(MAINTENANCE_DISCLOSE)) {
					((MainActivity)getActivity()).showFragment( MaintenanceScheduleFragment.newInstance( mCustomer.getId(), mInstallation.externalcode ) );
				}
			}
		}
	};

	/**
	 * This implements the actions taken when a user clicks on the save, delete or date view of this fragment
	 */
	private final View.OnClickListener onClick = v -> {
		// Save and delete close the screen only when they return true and a context is available;
		// any other view bound to this listener opens the date picker.
		int id = v.getId();
		if (id == R.id.saveButton) {
			if (saveInstallation() && getContext()!=null) {
				((MainActivity) getContext()).popBackStack();
			}
		}
		else if (id == R.id.deleteButton) {
			if (deleteInstallation() && getContext()!=null) {
				((MainActivity) getContext()).popBackStack();
			}
		}
		else {
			showDatePicker();
		}
	};

	/** 
	 * This implements the dialog which is used when user clicks on the date field in the installation edit screen
	 */
	private final Dialogs.OnDatetimeSelectedListener onDateTimeSelected = new Dialogs.OnDatetimeSelectedListener() {
		@Override
		public void OnDatetimeSelected(Calendar result) {
			// Writes the picked date back as text in the form's date format; the text is parsed
			// again when saving.
			mInstalledDate.setText( Constants.DATE_FORMAT_DATE().format(result.getTime()) );
		}
	}; 

	private void showDatePicker() {
		// Starts at the current date unless the field holds a date that parses; a parse failure is
		// printed and the current date is kept.
		Calendar installationDate = Calendar.getInstance();

		try {
			if (mInstalledDate.getValue()!=null && !mInstalledDate.getValue().isEmpty()) {
				Date parsedDate = Constants.DATE_FORMAT_DATE().parse(mInstalledDate.getValue());
				if (parsedDate != null) {
					installationDate.setTime( parsedDate );
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (getContext()!=null) {
			Dialogs.DateTimeEdit( getContext(),
					installationDate,
					Translation.Translate( getContext(), R.string.cancel ),
					Translation.Translate( getContext(), R.string.ok ),
					true,
					onDateTimeSelected
			);
		}
	}

	/**
	 * Runs every check even after one fails, so each invalid widget can show its own error. It
	 * saves with dirty flags only when all checks pass and otherwise shows one warning dialog. It
	 * returns false when there is no context.
	 */
	private boolean saveInstallation() {
		boolean result = true;
		Context context=getContext();

		if (context != null) {
			CustomerEditFields customerEditFields = NemoApplication.getSettings().customerEditFields();
			InstallationEditFields editField = customerEditFields.installation;

			// Externalcode may only contain letters, digits, spaces and the characters - . @ _

			Pattern p = Pattern.compile("[ \\-.0-9@A-Z_a-z]+", 0);
			// "ABC-12.x" and "a@b c" match, while "AB/1" does not. A non-matching value is flagged
			// here; an empty value, a value in a locked field or a matching value goes to the
			// settings rule instead.
			if (!mExternalcode.getValue().isEmpty() && mExternalcode.isEnabled() && !p.matcher(mExternalcode.getValue()).matches()) {
				result = false;
				mExternalcode.setError(Translation.Translate(context, R.string.invalid_externalcode));
			}
			else {
				if (!editField.externalcode.checkField(context, mExternalcode)) result=false;
			}
			if (!editField.description.checkField(context, mDescription)) result=false;
			if (!editField.extradescription.checkField(context, mExtraDescription)) result=false;
			if (!editField.brand.checkField(context, mBrand)) result=false;
			if (!editField.model.checkField(context, mModel)) result=false;
			if (!editField.serial.checkField(context, mSerial)) result=false;
			if (!editField.buildyear.checkField(context, mBuildYear)) result=false;
			if (!editField.barcode.checkField(context, mBarcode)) result=false;
			if (!editField.position.checkField(context, mPosition)) result=false;
			// A mandatory type fails when nothing is selected or the selected entry has no code,
			// as with the empty first entry if its code is null; no error is set on the spinner
			// itself.
			if (editField.installationtype.isMandatory() && mInstallationType.isEnabled()) {
				InstallationType installationType = (InstallationType)mInstallationType.getSelectedItem();
				if (installationType == null || installationType.installationtypecode == null) result=false;
			}
			if (!editField.installeddate.checkField(context, mInstalledDate)) {
				result=false;
			}
			else {
				try {
					// Only values longer than one character are parsed, so an empty value that
					// passed the settings rule is accepted as no date.
					if (mInstalledDate.getValue().length() > 1) {
						Constants.DATE_FORMAT_DATE().parse(mInstalledDate.getValue());
						mInstalledDate.setError(null);
					}
				}
				catch (Exception e) {
					mInstalledDate.setError(Translation.Translate(context, R.string.invalid_date));
					result = false;
				}
			}
			// Comments are checked here rather than through a settings rule. The error is cleared
			// when the rule passes.
			if (editField.comments.isMandatory() && mComments.getText().length() < 1) {
				mComments.setError(Translation.Translate(context, R.string.required_field));
				result = false;
			}
			else {
				mComments.setError(null);
			}

			// Free-content answers are validated by the free-content view itself.
			if (!mFreeContent.validateAnswers()) result=false;

			if (result) {
				saveInstallation( true );
			}
			else {
				Dialogs.Alert( context,
						Translation.Translate( context, R.string.warning ),
						Translation.Translate( context, R.string.required_fields_warning ),
						Translation.Translate( context, R.string.ok ),
						null
				);
			}
		}
		else {
			result = false;
		}

		return result;
	}

	/**
	 * Copies every widget into mInstallation, turning empty text into null, and then stores the
	 * whole customer. With true it also flags the change: inside a task the customer is marked
	 * dirty and saved as a registration for that task, and otherwise only its installations are
	 * flagged.
	 */
	private void saveInstallation ( boolean updateRegistrationfields ) {
		mInstallation.externalcode = !mExternalcode.getValue().isEmpty() ? mExternalcode.getValue() : null;
		mInstallation.description = !mDescription.getValue().isEmpty() ? mDescription.getValue() : null;
		mInstallation.extradescription = !mExtraDescription.getValue().isEmpty() ? mExtraDescription.getValue() : null;
		mInstallation.brand = !mBrand.getValue().isEmpty() ? mBrand.getValue() : null;
		mInstallation.model = !mModel.getValue().isEmpty() ? mModel.getValue() : null;
		mInstallation.serial = !mSerial.getValue().isEmpty() ? mSerial.getValue() : null;
		// A blank build year becomes null; otherwise the text is parsed as a whole number, so
		// "1998" gives 1998.
		mInstallation.buildyear = !mBuildYear.getValue().isEmpty() ? Integer.valueOf( Integer.parseInt( mBuildYear.getValue() ) ) : null;
		mInstallation.barcode = !mBarcode.getValue().isEmpty() ? mBarcode.getValue() : null;
		mInstallation.position = !mPosition.getValue().isEmpty() ? mPosition.getValue() : null;

		mInstallation.comments = mComments.getText().length() > 0 ? mComments.getText().toString() : null;

		InstallationType installationType = (InstallationType)mInstallationType.getSelectedItem();

		// A selection without a code clears the type. Otherwise a new customer-side type is built
		// from the entry's code and description.
		if (installationType != null && installationType.installationtypecode!=null) {
			mInstallation.installationtype = new CustomerInstallationType(installationType.installationtypecode, installationType.installationtypedescription);
		}
		else {
			mInstallation.installationtype = null;
		}

		try {
			mInstallation.installeddate = !mInstalledDate.getValue().isEmpty() ? Constants.DATE_FORMAT_DATE().parse(mInstalledDate.getValue()) : null;
		}
		catch (Exception e) {
			// A date that fails to parse is only logged, and the installed date keeps its previous
			// value.
			LogInstrumentation.w("installationEdit","Error formatting installed date ");
		}
		mInstallation.freecontent = mFreeContent.getFreeContent();
		if (updateRegistrationfields) {
			if (mTaskID != null) {
				// When part of a task the customer registration of that task is updated as well:
				//   - dirty => this will inform user that a customer has been modifed and is pending save
				//   - containing the modified customer as payload
				mCustomer._dirty = true;
				CustomerRegistration reg = new CustomerRegistration(mCustomer);
				reg.setDirty(true);
				NemoApplication.dbHelper.saveRegistration(reg, mTaskID);
			}
			else {
				mCustomer._dirtyinstallations = true;
			}
		}
		// The customer is stored after either argument, so even a save with false persists the
		// entered values.
		NemoApplication.dbHelper.replaceObject( mCustomer );
	}

	private boolean deleteInstallation() {
		// We are removing the installation shown in this fragment (mInstallation)
		if(mCustomer.installations.remove(mInstallation)) {
			// Inside a task the whole customer is flagged dirty and otherwise just its
			// installations, as in saveInstallation; no registration is written here.
			if (mTaskID != null) {
				mCustomer._dirty = true;
			}
			else {
				mCustomer._dirtyinstallations = true;
			}
			NemoApplication.dbHelper.replaceObject(mCustomer);
		}
		return true;
	}

	/** 
	 * This implements the method that is called when user rotates device and screen size as a consequence of this changes
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The inflater comes from the existing root, so the rebuilt layout uses the same context.
		final LayoutInflater inflater=(LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Keep the entered values before the view is rebuilt
		saveInstallation( false );
		// The old layout is removed before createView adds a new one, so only one copy is shown;
		// fillForm then refills it from the just-saved installation.
		mFrameLayout.removeAllViews();
		createView(inflater);
		fillForm();
	}

	public static BaseFragment newInstance(UUID customerId, UUID taskId, String installationExternalCode) {
		InstallationEditFragment instance = new InstallationEditFragment();

		// Without a customer id or a code the fragment gets no arguments at all, so a task id
		// passed here is dropped as well.
		if (customerId == null && installationExternalCode == null) {
			return instance;
		}

		Bundle args = new Bundle();
		args.putSerializable(CUSTOMERID, customerId);
		// Saving and deleting branch on mTaskID, which chooses between marking the whole customer
		// dirty and flagging only its installations.
		args.putSerializable("TASKID", taskId);

		// installationExternalCode is looked up on the customer in onCreateView.
		args.putString(INSTALLATIONEXTERNAL, installationExternalCode);
		instance.setArguments(args);
		return instance;
	}
}
