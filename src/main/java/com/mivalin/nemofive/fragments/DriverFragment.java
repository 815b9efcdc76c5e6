/*
 * Runs a screen where a driver logs on to or off a vehicle. It offers driver names from stored
 * custom data and takes the license plate and mileage. On logon it also takes a cab temperature, a
 * cargo-space yes/no answer and a goods temperature. onCreateView reads the newInstance arguments,
 * builds the spinners and calls fillForm to prefill. The save button runs save, which validates,
 * stores the license, asks for the last location and hands everything to saveMessage, which writes
 * one text record. mLogon decides which fields exist and what follows the save: on logon a login
 * form or the idle activity opens, and on logoff the fragment waits for sync before logging off.
 */
package com.mivalin.nemofive.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import businessobjects.Constants;
import businessobjects.GetLocationListener;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.CustomdataDriver;
import businessobjects.MDS.Settings.LoginForm;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.FormsRegistrationBase;
import businessobjects.SyncListener;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.NegativeDecimalDigitsInputFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import views.EditLabeledText;
import views.EditNumber;
import views.MultiSpinner;

public class DriverFragment extends BaseFragment
{
    private MultiSpinner mListViewDriver;
    private TextView mLabelDriver;

    private EditLabeledText mLicense;
    private EditNumber mMileage;
    /**
     * mTemperature, mWarenTemperature and mListViewCargoSpace are assigned only in logon mode and
     * stay null otherwise; save uses these null checks to decide which values to read and
     * validate.
     */
    private EditNumber mTemperature;
    private EditNumber mWarenTemperature;

    private MultiSpinner mListViewCargoSpace;
    private TextView mLabelCargoSpace;

    /**
     * Root view of the layout; child 0 is the form and child 1 is the view that setLoading shows
     * while waiting for sync.
     */
    private ViewSwitcher mTaskSwitcher;
    /**
     * Stays true only when the fragment has no arguments; with arguments it takes the LOGON value,
     * which defaults to false.
     */
    private boolean mLogon = true;

    private static final String DRIVERNAME = "drivername";
    private static final String LOGON = "logon";

    /**
     * Read from the external storage root by readFromFile to get the device name and phone number
     * for the message.
     */
    private static final String FILENAME = "devdetails.json";

    public DriverFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("DriverFragment");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mTitle = Translation.Translate(inflater.getContext(), R.string.driver);
        String drivername = null;

        if(getArguments() != null)
        {
            drivername = getArguments().getString(DRIVERNAME);
            mLogon = getArguments().getBoolean(LOGON, false);
        }

        // The cast requires the host to be MainActivity. The drawer stays disabled until the logon
        // path that skips the login form re-enables it.
        MainActivity mainActivity = (MainActivity) inflater.getContext();
        mainActivity.enableDrawer(false);

        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.driver, container, false);

        mListViewDriver = mTaskSwitcher.findViewById(R.id.spinner_driver);
        mLabelDriver = mTaskSwitcher.findViewById(R.id.label_driver);
        mLicense = mTaskSwitcher.findViewById(R.id.license);
        mMileage = mTaskSwitcher.findViewById(R.id.mileage);
        mMileage.setMin(0);

        if(mLogon)
        {
            mTemperature = mTaskSwitcher.findViewById(R.id.temperature);
            mTemperature.setMin(-99);
            mTemperature.setMax(99);
            // The two temperature filters differ only in the second argument: 0 here and 2 for the
            // goods temperature, which saveMessage prints with two decimals.
            mTemperature.setFilters(new InputFilter[]{new NegativeDecimalDigitsInputFilter(3, 0)});
            // Starting empty means save reports a required field until the user types a value.
            mTemperature.setValue(null);

            mListViewCargoSpace = mTaskSwitcher.findViewById(R.id.spinner_cargospace);
            mLabelCargoSpace = mTaskSwitcher.findViewById(R.id.label_cargospace);

            // Build spinner cargo space
            final List<String> cargospaces = new ArrayList<>();
            // The translated yes/no text that is selected is written as it is into the message
            // after "Laderaum#".
            cargospaces.add(Translation.Translate(mListViewCargoSpace.getContext(), R.string.yes));
            cargospaces.add(Translation.Translate(mListViewCargoSpace.getContext(), R.string.no));
            ArrayAdapter<String> adapterCargoSpace = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, cargospaces);
            mListViewCargoSpace.setAdapter(adapterCargoSpace);

            mWarenTemperature = mTaskSwitcher.findViewById(R.id.warentemperature);
            mWarenTemperature.setMin(-99);
            mWarenTemperature.setMax(99);
            mWarenTemperature.setFilters(new InputFilter[]{new NegativeDecimalDigitsInputFilter(3, 2)});
            mWarenTemperature.setValue(null);
        }
        else
        {
            // Only the views are hidden; the matching fields stay null, so save and saveMessage
            // skip these values on logoff.
            mTaskSwitcher.findViewById(R.id.temperature).setVisibility(View.GONE);
            mTaskSwitcher.findViewById(R.id.cargospace).setVisibility(View.GONE);
            mTaskSwitcher.findViewById(R.id.warentemperature).setVisibility(View.GONE);
        }

        // Build spinner driver
        List<String> drivers = new ArrayList<>();

        // Every row named "drivers" contributes its whole list, so names from several rows are
        // concatenated and duplicates are kept.
        List<CustomdataDriver> customDataDriver = NemoApplication.dbHelper.getAllObjects(CustomdataDriver.class, "name = ?", new String[]{"drivers"});

        for(CustomdataDriver driverData : customDataDriver)
        {
            drivers.addAll(driverData.data.drivers);
        }

        // Natural String order, which is case-sensitive, so upper-case names sort before
        // lower-case ones.
        Collections.sort(drivers);

        ArrayAdapter<String> adapterDriver = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, drivers);
        mListViewDriver.setAdapter(adapterDriver);

        // Must run after the driver adapter is set, because fillForm searches that adapter for the
        // name to select.
        fillForm(drivername);

        mTaskSwitcher.findViewById(R.id.saveButton).setOnClickListener(onClick);

        return mTaskSwitcher;
    }

    /**
     * On logoff it ignores the argument and prefills license, driver and mileage from the
     * Preferences values that saveMessage stored at the last logon. On logon it keeps the argument
     * name and only restores the license that keepLicense wrote. Either way it selects the first
     * spinner entry that equals the name, ignoring case.
     */
    private void fillForm(final String drivername_pref)
    {
        String drivername = drivername_pref;

        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListViewDriver.getAdapter();

        if(!mLogon)
        {
            mLicense.setValue(Preferences.getString("license", ""));
            drivername = Preferences.getString("drivername", "");
            String mileage = Preferences.getString("mileage", "");
            // saveMessage stores mileage as an integer string, so it parses here; an unparsable
            // value is only logged and the field stays empty.
            if(!mileage.isEmpty())
            {
                try
                {
                    mMileage.setValue(new BigDecimal(mileage));
                }
                catch(Exception ex)
                {
                    LogInstrumentation.w("DriverFragment", "Mileage preference is not a number " + mileage);
                }
            }
        }
        else
        {
            if(getContext() != null)
            {
                SharedPreferences settings = getContext().getSharedPreferences("NemoFive", Context.MODE_PRIVATE);
                if(settings.contains("license"))
                {
                    mLicense.setValue(settings.getString("license", ""));
                }
            }
        }

        // When no entry matches, or the name is null, the spinner keeps its default selection.
        if(adapter.getCount() > 0 && drivername != null)
        {
            for(int pos = 0; pos < adapter.getCount(); ++pos)
            {
                if(adapter.getItem(pos) != null && drivername.equalsIgnoreCase(adapter.getItem(pos)))
                {
                    mListViewDriver.setSelection(pos);
                    break;
                }
            }
        }
    }

    private final View.OnClickListener onClick = view ->
    {
        // Clicks are ignored while the fragment is detached, because save needs the activity for
        // location and navigation.
        if(getActivity() == null)
        {
            return;
        }

        save();
    };

    /**
     * Each check sets or clears the error on its own field, so one tap shows every problem at
     * once, while isValid collects the overall result. Nothing is stored or sent unless all checks
     * pass.
     */
    private void save()
    {
        String driverName = (String) mListViewDriver.getSelectedItem();
        String license = mLicense.getValue();
        BigDecimal mileage = mMileage.getValue();
        BigDecimal temperature = null;
        String cargospace = null;
        BigDecimal warentemperature = null;

        if(mTemperature != null)
        {
            temperature = mTemperature.getValue();
        }

        if(mListViewCargoSpace != null)
        {
            cargospace = (String) mListViewCargoSpace.getSelectedItem();
        }

        if(mWarenTemperature != null)
        {
            warentemperature = mWarenTemperature.getValue();
        }

        // driverName
        boolean isValid = driverName != null && !driverName.isEmpty();

        if(!isValid)
        {
            mLabelDriver.setError(Translation.Translate(mLabelDriver.getContext(), R.string.required_field));
        }
        else
        {
            mLabelDriver.setError(null);
        }

        // license
        if(license != null && !license.isEmpty())
        {
            mLicense.setError(null);
        }
        else
        {
            isValid = false;
            mLicense.setError(Translation.Translate(mLicense.getContext(), R.string.required_field));
        }

        // mileage
        if(mileage == null)
        {
            isValid = false;
            mMileage.setError(Translation.Translate(mMileage.getContext(), R.string.required_field));
        }
        else
        {
            mMileage.setError(null);
        }

        // temperatur
        if(mTemperature != null)
        {
            if(temperature == null)
            {
                isValid = false;
                mTemperature.setError(Translation.Translate(mMileage.getContext(), R.string.required_field));
            }
            else if(temperature.compareTo(new BigDecimal(0)) < 0 || temperature.compareTo(new BigDecimal(7)) > 0)
            {
                isValid = false;
                if(getContext() != null)
                {
                    final String text = temperature.compareTo(new BigDecimal(0)) < 0 ?
                            Translation.Translate(getContext(), R.string.temperature_too_low) :
                            Translation.Translate(getContext(), R.string.temperature_too_high);

                    Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            text,
                            Translation.Translate(getContext(), R.string.ok),
                            view ->
                            {
                                mTemperature.setError(null);
                                mTemperature.setValue(null);
                            }
                    );
                }
            }
            else
            {
                mTemperature.setError(null);
            }
        }

        // warentemperatur
        if(mWarenTemperature != null)
        {
            if(warentemperature == null)
            {
                isValid = false;

                mWarenTemperature.setError(Translation.Translate(mWarenTemperature.getContext(), R.string.required_field));
            }
            else if(warentemperature.compareTo(new BigDecimal(2)) < 0 || warentemperature.compareTo(new BigDecimal(7)) > 0)
            {
                isValid = false;
                if(getContext() != null)
                {
                    final String text = warentemperature.compareTo(new BigDecimal(2)) < 0 ?
                            Translation.Translate(getContext(), R.string.temperature_goods_too_low) :
                            Translation.Translate(getContext(), R.string.temperature_goods_too_high);

                    Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            text,
                            Translation.Translate(getContext(), R.string.ok),
                            view ->
                            {
                                mWarenTemperature.setError(null);
                                mWarenTemperature.setValue(null);
                            }
                    );
                }
            }
            else
            {
                mWarenTemperature.setError(null);
            }
        }

        if(mListViewCargoSpace != null)
        {
            // cargospace
            if(cargospace != null && !cargospace.isEmpty())
            {
                mLabelCargoSpace.setError(null);
            }
            else
            {
                isValid = false;
                mLabelCargoSpace.setError(Translation.Translate(mLabelCargoSpace.getContext(), R.string.required_field));
            }
        }

        if(!isValid)
        {
            return;
        }

        // The license is stored before the location lookup, so it is kept even if the fragment
        // detaches before saveMessage runs.
        if(getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.hideSoftInputFromWindow(mTaskSwitcher.getWindowToken(), 0);
            }

            keepLicense(getActivity(), license);

            // Copies the values into finals so the anonymous listener below can capture them.
            final BigDecimal finalTemperature = temperature;
            final String finalCargospace = cargospace;
            final BigDecimal finalWarentemperature = warentemperature;

            MainActivity activity = (MainActivity) getActivity();
            // Both outcomes call saveMessage with the same values; only the position text differs,
            // so a failed or empty location still produces a record.
            activity.getLastLocation(new GetLocationListener()
            {
                @Override
                public void onSuccess(Location location)
                {
                    String gpspos;
                    if(location != null)
                    {
                        // Locale.US keeps a decimal point in the coordinates whatever the device
                        // language.
                        gpspos = String.format(Locale.US, "GPS Lat# %s Long# %s",
                                location.getLatitude(),
                                location.getLongitude());
                    }
                    else
                    {
                        gpspos = "UNKNOWN GPS";
                    }

                    saveMessage(gpspos,
                            driverName,
                            license,
                            mileage.intValue(),
                            finalTemperature != null ? finalTemperature.intValue() : null,
                            finalCargospace,
                            finalWarentemperature);
                }

                @Override
                public void onFailure()
                {
                    saveMessage("UNKNOWN GPS",
                            driverName,
                            license,
                            mileage.intValue(),
                            finalTemperature != null ? finalTemperature.intValue() : null,
                            finalCargospace,
                            finalWarentemperature);
                }
            });
        }
    }

    /**
     * Writes to the same "NemoFive" preferences that fillForm reads in logon mode. apply saves
     * asynchronously, so a read straight after may still see the old value.
     */
    private void keepLicense(FragmentActivity activity, String license)
    {
        SharedPreferences settings;
        settings = activity.getSharedPreferences("NemoFive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("license", license);
        editor.apply();
    }

    /**
     * Returns null when there is no context or reading throws. It returns an empty string when the
     * file is not read: on Android 10 and later, without the permission, or when the file is
     * unreadable. Each line read is prefixed with a newline.
     */
    private String readFromFile()
    {
        if(getContext() != null)
        {
            try
            {
                StringBuilder content = new StringBuilder();
                FileInputStream inputStream = null;
                InputStreamReader inputStreamReader = null;

                // Reads devdetails.json from external storage
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    File initialFile = new File(Environment.getExternalStorageDirectory() + "/" + FILENAME);
                    if(initialFile.canRead())
                    {
                        inputStream = new FileInputStream(initialFile);
                        inputStreamReader = new InputStreamReader(inputStream);
                    }
                }

                if(inputStreamReader != null)
                {
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line = "";

                    while((line = bufferedReader.readLine()) != null)
                    {
                        content.append("\n").append(line);
                    }

                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
                return content.toString();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Content that does not parse as a JSON object is printed and turned into null, so saveMessage
     * then uses empty device name and phone number.
     */
    private JSONObject getDetailsFromFile()
    {
        String details = readFromFile();

        if(details != null)
        {
            try
            {
                return new JSONObject(details);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds one line of "key# value" pairs separated by ", ", stores it with saveSendText and
     * then routes on mLogon. Temperature, cargo space and goods temperature are appended only when
     * non-null, each bringing its own leading ", ".
     */
    private void saveMessage(String gpspos, String drivername, String license, int mileage, Integer temperature, String cargospace, BigDecimal warentemperature)
    {
        SimpleDateFormat simpleDateFormat = Constants.DATE_FORMAT_TIMESTAMP();
        String timestamp = simpleDateFormat.format(Time.now());

        JSONObject devicedetails = getDetailsFromFile();
        // optString yields an empty string when the key is missing.
        String devicename = devicedetails != null ? devicedetails.optString("devicename") : "";
        String phonenumber = devicedetails != null ? devicedetails.optString("phonenumber") : "";

        String s_temperature = temperature != null ? String.format(Locale.US, ", Temperatur# %s", temperature) : "";
        String s_cargospace = cargospace != null ? String.format(Locale.US, ", Laderaum# %s", cargospace) : "";
        // Two decimals with a point, so a goods temperature of 4.5 prints as "WarenTemperatur#
        // 4.50".
        String s_warentemperature = warentemperature != null ? String.format(Locale.US, ", WarenTemperatur# %.2f", warentemperature) : "";

        // For example, a logon gives "Kilometerstand# 12345, Fahrer# <name>, Kennzeichen# <plate>,
        // …, GPS Lat# … Long# …, Login# login, Tour# <user>, Temperatur# 5, Laderaum# <answer>,
        // WarenTemperatur# 4.50"; a logoff ends after the Tour value.
        String text = String.format(Locale.US, "Kilometerstand# %s, Fahrer# %s, Kennzeichen# %s, Timestamp# %s, MDE# %s, Telefon# %s, %s, Login# %s, Tour# %s%s%s%s",
                mileage,
                drivername,
                license,
                timestamp,
                devicename,
                phonenumber,
                gpspos,
                this.mLogon ? "login" : "logoff",
                Utils.username,
                s_temperature,
                s_cargospace,
                s_warentemperature
        );

        NemoApplication.dbHelper.saveSendText(text);

        MainActivity activity = (MainActivity) getActivity();

        // These values are what fillForm prefills when the same driver later logs off.
        if(mLogon)
        {
            Preferences.setString("drivername", drivername);
            Preferences.setString("mileage", Integer.toString(mileage));
            Preferences.setString("license", license);
        }

        if(activity != null)
        {
            if(mLogon)
            {

                LoginForm loginForm = NemoApplication.getSettings().loginForm();

                String formName = null;

                if(loginForm != null)
                {
                    formName = loginForm.name;
                }

                FormRoot formRoot = null;

                if(formName != null)
                {
                    formRoot = NemoApplication.dbHelper.getFormByName(formName);
                }

                // The marker holds the "ddMMyyyy" date of today plus "#" plus the license. The
                // login form is therefore skipped only when it was answered today for the same
                // plate, and a new day or plate shows it again.
                String answeredLoginForm = NemoApplication.getSettings().getLoginFormAnsweredDateTime();

                boolean answeredToday = false;

                if(answeredLoginForm != null)
                {
                    String today = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Time.now());
                    answeredToday = answeredLoginForm.equalsIgnoreCase(today + "#" + license);
                }

                // formRoot is non-null only when loginForm was non-null, which makes reading
                // loginForm.group below possible.
                if(formRoot != null && !answeredToday)
                {
                    Preferences.setBoolean("loginform", true);

                    FormsRegistration formsRegistration = new FormsRegistration(formRoot.getName());
                    formsRegistration.setId(UUID.randomUUID());

                    RegisteredAnswer answer = formsRegistration.getRegisteredAnswer(formRoot.getMainForm(), 1, null);

                    // The stored answers are created and prefilled only when a group and at least
                    // one field name for the driver or plate are configured. Otherwise the form
                    // opens without a stored registration being written here.
                    if(loginForm.group != null && (loginForm.drivername != null || loginForm.licenseplate != null))
                    {
                        formsRegistration.createAnswers(formRoot.getMainForm(), 1, null, FormsRegistrationBase.UseValue.DEFAULTVALUE);

                        AnswerItem answerItem = answer.getAnswerItemByName(loginForm.group);
                        AnswerSubItem answerSubItem;

                        if(loginForm.licenseplate != null)
                        {
                            answerSubItem = answerItem != null ? answerItem.getAnswerSubItem(loginForm.licenseplate) : null;

                            if(answerSubItem != null)
                            {
                                // The data type is derived from the value itself before it is set
                                // into the form component.
                                answerSubItem.component.setValue(license, answerSubItem.component.getDataType(license));
                            }
                        }

                        if(loginForm.drivername != null)
                        {
                            answerSubItem = answerItem != null ? answerItem.getAnswerSubItem(loginForm.drivername) : null;

                            if(answerSubItem != null)
                            {
                                answerSubItem.component.setValue(drivername, answerSubItem.component.getDataType(drivername));
                            }
                        }

                        // Marked "standalone" and not dirty, then stored, before the form screen
                        // is opened with the same form name and number 1.
                        formsRegistration.formtypes = new ArrayList<>();
                        formsRegistration.formtypes.add("standalone");

                        formsRegistration.setDirty(false);

                        NemoApplication.dbHelper.replaceObject(formsRegistration);
                    }

                    // The drawer stays disabled on this path, because only the other branch
                    // re-enables it.
                    activity.showFragment(FormEditFragment.newInstance("standalone", null, formName, 1, false),
                            FormEditFragment.getTag(null, formName, 1));
                }
                else
                {
                    // The Idle activity is started only when no activity is current, so an
                    // activity already running is kept.
                    if(NemoApplication.dbHelper.getCurrentActivity() == null)
                    {
                        MASActivity.startActivity(activity, Activitycode.fromInternalcode("Idle"), NemoApplication.dbHelper.getCurrentTask(activity), null);
                    }

                    activity.enableDrawer(true);
                    // Removes this fragment so the screen behind it returns.
                    activity.popBackStack();
                    activity.ShowTaskActivityBar(true);
                }
            }
            else
            {
                // Registers for the sync result first, then shows the loading view. If the sync
                // succeeds and the fragment is still attached, the driver is logged off. Otherwise
                // the form returns so the user can try again.
                activity.waitForSync(new SyncListener()
                {
                    @Override
                    public void onSync(boolean success)
                    {
                        if(success && getActivity() != null)
                        {
                            //All updates transmitted, log off.
                            activity.doLogoff();
                            return;
                        }

                        setLoading(false);
                    }
                });

                setLoading(true);
            }
        }
    }

    /**
     * The child-index checks make repeated calls harmless: showing or hiding twice does not step
     * past the two children.
     */
    private void setLoading(boolean loading)
    {
        if(loading)
        {
            if(mTaskSwitcher.getDisplayedChild() == 0)
            {
                mTaskSwitcher.showNext();
            }
        }
        else
        {
            if(mTaskSwitcher.getDisplayedChild() == 1)
            {
                mTaskSwitcher.showPrevious();
            }
        }
    }

    /**
     * The arguments are read back in onCreateView; logon selects logon mode, and drivername is
     * used only in that mode.
     */
    public static BaseFragment newInstance(String drivername, boolean logon)
    {
        DriverFragment fragment = new DriverFragment();

        Bundle args = new Bundle();
        args.putString(DRIVERNAME, drivername);
        args.putBoolean(LOGON, logon);

        fragment.setArguments(args);

        return fragment;
    }
}
