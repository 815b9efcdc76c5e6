/*
 * Renders one section of a free-content JSON document as labeled rows and numbered titles.
 * onCreateView reads the section key and the optional customer details and installation from the
 * arguments, and sets the title from the key's last segment. updateFreecontent picks the document
 * source, then addLabelValues walks the selected JSON recursively, adding views into the
 * freecontent container.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import businessobjects.Constants;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Translation;
import businessobjects.ObjectUtils;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import views.LabeledTextView;

public class FreeContentFragment extends BaseFragment {
	/**
	 * Keys equal to this, ignoring case, are skipped and produce no row.
	 */
	public static final String WHITESPACE = "#whitespace";
	private final static String FREECONTENTKEY = "FREECONTENTKEY";
	private final static String CUSTOMERDETAILS = "CUSTOMERDETAILS";  
	private final static String INSTALLATION = "INSTALLATION";  
	private Task mTask;
	private CustomerDetails mCustomerDetails;
	private Installation mInstallation;
	private View mFreecontent;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FreeContentFragment");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		if (mTaskID != null)
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

		String freecontentKey = null;
		if (getArguments() != null) {
			freecontentKey = getArguments().getString(FREECONTENTKEY);
			mCustomerDetails = (CustomerDetails) getArguments().getSerializable(CUSTOMERDETAILS);
			mInstallation = (Installation) getArguments().getSerializable(INSTALLATION);
		}

		mFreecontent = inflater.inflate(R.layout.freecontent, container, false);

		if (freecontentKey != null) {
			// The text after the last dot becomes the title, and that translation is itself
			// translated again. For example, "a.b.notes" gives "notes"; a key without a dot gives
			// lastIndexOf -1 + 1 = 0, so the whole key is used.
			mTitle = Translation.Translate(
					Translation.Translate(freecontentKey.substring(
					freecontentKey.lastIndexOf(".") + 1)));

			updateFreecontent(freecontentKey);
		}

		return mFreecontent;
	}

	private void updateFreecontent(final String freecontentKey) {

		TaskDetails details = mTask != null ? mTask.getDetails() : null;
		// Task details take precedence, so customer details or installation are used only when
		// there is no task or the task has no details.
		FreeContent freeContent = details != null ?
				details.getFreecontent() :
				mCustomerDetails != null ?
						mCustomerDetails.getFreecontent() :
							mInstallation != null ? mInstallation.getFreecontent() :
								null;

		if (freeContent != null) {
			JSONObject document = freeContent.getDocument();

			if (document != null)
				try {
					// The walk starts with a null label at the object found for the key. A
					// JSONException stops it and leaves any rows already added in place.
					addLabelValues(null, ObjectUtils.getJsonObject(freecontentKey, document));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}

	private void addLabelValues(final String key, final Object o) throws JSONException {
		if (o == null)
			return;

		if (o instanceof JSONObject) {
			final JSONObject jObj = (JSONObject) o;

			final Iterator<String> jKeys = jObj.keys();


			while(jKeys.hasNext()) {
				final String jKey = jKeys.next();

				// Whitespace keys and JSON null values are skipped. Each remaining key is
				// translated and becomes the label for its value, so nested objects are flattened
				// into a single run of rows.
				if (!(jKey.equalsIgnoreCase(WHITESPACE) || jObj.isNull(jKey))) {
					final Object value = jObj.get(jKey);
					addLabelValues(Translation.Translate(jKey), value);
				}
			}
		} else if (o instanceof JSONArray) {
			// Each array element is preceded by a centered title numbered from 1. For example, key
			// "Parts" gives "Parts 1", "Parts 2". The elements then recurse with an empty label.
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				final Object element = ((JSONArray) o).get(i);

				Utils.Views.addTitle(getActivity(), ((ViewGroup) mFreecontent.findViewById(R.id.freecontent)),
							key + " " + (i + 1)).setGravity(Gravity.CENTER);

				addLabelValues("", element);
			}
		} else {
			// A leaf that parses as an XML UTC date is shown reformatted. Any failure leaves d
			// null and the raw value is shown, and this includes the cast failing for non-string
			// values such as numbers.
			Date d = null;

			try {
				d = Constants.DATE_XML_UTC().parse((String) o);
			} catch (Exception e) {
			}

			if (d != null)
				Utils.Views.addLabeledValue(getActivity(), ((ViewGroup) mFreecontent.findViewById(R.id.freecontent)),
						key, Constants.DATE_FORMAT_DATETIME_YEAR().format(d));
			else {
				LabeledTextView v = Utils.Views.addLabeledValue(getActivity(), ((ViewGroup) mFreecontent.findViewById(R.id.freecontent)),
					key, o);

				// Links in the value are made clickable only when a view was actually added.
				if (v != null)
					v.Linkify();
			}
		}

	}

	/**
	 * Every argument is stored in the bundle even when null. The task id goes under "TASKID".
	 */
	public static BaseFragment newInstance(final UUID taskID, final CustomerDetails customerDetails, final Installation installation,
			final String freecontentKey) {
		FreeContentFragment fragment = new FreeContentFragment();
		final Bundle b = new Bundle();
		b.putSerializable("TASKID", taskID);
		b.putSerializable(CUSTOMERDETAILS, customerDetails);
		b.putSerializable(INSTALLATION, installation);
		b.putString(FREECONTENTKEY, freecontentKey);
		fragment.setArguments(b);
		return fragment;
	}
}
