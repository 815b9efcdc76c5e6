/*
 * Edits one LedoRegistration as a form row inflated from a layout. A MultiSpinner offers the
 * task-type resolutions, and an EditNumber holds the quantity, shown only when the application
 * settings enable it. The constructor inflates and wires the views, then fillForm preselects the
 * registration's current code and quantity. getLedo writes the form back into the same
 * registration object, while saveState and restoreState move a serializable snapshot out and back
 * in. Delete-button clicks go to the listener passed to setClickListener.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import businessobjects.MAS.Resolution;
import businessobjects.MDS.TaskTypeResolution;
import businessobjects.MDS.Translation;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("FieldCanBeLocal")
public class LedoResolutionEditView extends LinearLayout {
    private MultiSpinner mFieldResolution;
    private EditNumber   mFieldQuantity;

    private LedoRegistration mLedoRegistration;
    private List<TaskTypeResolution> mTaskTypeResolutions;

    private OnClickListener mOnClickListener;

    public LedoResolutionEditView(Context context, List<TaskTypeResolution> aTaskTypeResolutions, LedoRegistration aLedoRegistration) {
        super(context);
        mLedoRegistration = aLedoRegistration;
        mTaskTypeResolutions = aTaskTypeResolutions;
        createView();
        fillForm();
    }

    /**
     * Snapshot of the form, where quantity -1 means no value and code stays null when nothing was
     * selected.
     */
    public static class LedoResState implements Serializable {
        private static final long serialVersionUID = 2830371096273569453L;
        public UUID ledoRegistrationId;
        public String code;
        public int quantity;
        public boolean deleted;
    }

    /**
     * restoreState writes the quantity back only when it is above -1, so a missing quantity leaves
     * the field untouched.
     */
    public LedoResState saveState() {
        LedoResState retVal = new LedoResState();
        retVal.ledoRegistrationId = mLedoRegistration._id;
        if ( mFieldResolution != null && mFieldResolution.getSelectedItemPosition() != null) {
            retVal.code = ((TaskTypeResolution)mFieldResolution.getSelectedItem()).externalcode;
        }
        if (mFieldQuantity != null && mFieldQuantity.getValue() != null) {
            retVal.quantity = mFieldQuantity.getValue().intValue();
        }
        else {
            retVal.quantity = -1;
        }
        retVal.deleted = mLedoRegistration._deleted;
        return retVal;
    }

    public void restoreState(LedoResState aState, List<TaskTypeResolution> aTaskTypeResolutions) {
        // The code is reapplied only when a resolution list is given, and that list also replaces
        // the current one and rebuilds the spinner's adapter.
        if (aState.code != null && aTaskTypeResolutions != null) {
            mTaskTypeResolutions = aTaskTypeResolutions;
            fillResolutionCodes(aState.code);
        }
        if (aState.quantity > -1 ) {
            mFieldQuantity.setValue(new BigDecimal(aState.quantity));
        }
        if (aState.deleted) {
            setDeleted();
        }
    }

    private void createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view makes its children reachable by findViewById
        // on the next lines.
        inflater.inflate(R.layout.ledoresolutionedit, this, true);
        mFieldResolution = findViewById(R.id.spinner_resolution);
        mFieldQuantity = findViewById(R.id.editnumber_quantity);
        mFieldQuantity.setVisibility(NemoApplication.getSettings().ledoSolutionQuantity() ? View.VISIBLE : View.GONE);


        mFieldResolution.setOnItemSelectedListener(onItemSelected);
        findViewById(R.id.deleteButton).setOnClickListener(onClick);
    }

    public void setClickListener(OnClickListener aClickListener) {
        // The delete button carries the registration held at the time of this call as its tag, so
        // the listener can tell which registration was clicked.
        findViewById(R.id.deleteButton).setTag(mLedoRegistration);
        mOnClickListener = aClickListener;
    }


    public void setLedo(LedoRegistration aLedo) {
        mLedoRegistration = aLedo;
        fillForm();
    }

    public LedoRegistration getLedo() {
        // Writes into the held registration object itself; the code is replaced only when an item
        // is selected, but the quantity is always overwritten, null included.
        TaskTypeResolution res = (TaskTypeResolution)mFieldResolution.getSelectedItem();
        if (res != null) {
            mLedoRegistration.code = new Resolution(res);
        }
        mLedoRegistration.quantity = mFieldQuantity.getValue();

        return mLedoRegistration;
    }

    private void fillForm() {
        // A deleted registration is hidden and its fields are not filled. Without a ledo, the
        // spinner gets no adapter here.
        if (mLedoRegistration != null && mLedoRegistration.isDeleted()) {
            setVisibility(GONE);
            return;
        }
        if (mLedoRegistration != null && mLedoRegistration.ledo != null) {
            fillResolutionCodes(mLedoRegistration.code != null ? mLedoRegistration.code.externalcode : null);
            if( mLedoRegistration.quantity != null) {
                mFieldQuantity.setValue(mLedoRegistration.quantity);
            }
        }
    }

    private void fillResolutionCodes(String aCode) {
        // A null list is swapped for an empty one so that the adapter always has a backing list.
        if (mTaskTypeResolutions == null) {
            mTaskTypeResolutions = new ArrayList<>();
        }
        final ArrayAdapter<TaskTypeResolution> adapter = new ArrayAdapter<TaskTypeResolution>(getContext(),
                R.layout.spinner_item,
                mTaskTypeResolutions);

        mFieldResolution.setAdapter(adapter);
        if (aCode != null) {
            // Selects the first resolution whose externalcode equals aCode ignoring case, so "ab"
            // matches "AB". With no match, the spinner keeps the adapter's default selection.
            for (int index = 0; index < mTaskTypeResolutions.size(); index++) {
                if (aCode.equalsIgnoreCase(mTaskTypeResolutions.get(index).externalcode)) {
                    mFieldResolution.setSelection(index);
                    break;
                }
            }
        }
    }

    public void setTaskTypeResolutions(List<TaskTypeResolution> aTaskTypeResolutions, String aCode) {
        mTaskTypeResolutions = aTaskTypeResolutions;
        fillResolutionCodes(aCode);
    }

    /**
     * A forwarding wrapper that lets the outside listener be attached after createView; while none
     * is set, clicks do nothing.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( mOnClickListener != null ) {
                mOnClickListener.onClick(v);
            }
        }
    };

    private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // The quantity label becomes the translated amount text and the selected resolution's
            // unit, passed to Utils.join with a space separator.
            TaskTypeResolution tse = (TaskTypeResolution) ((ListView) parent).getAdapter().getItem(position);
            if (tse != null) {
                mFieldQuantity.setLabelText( Utils.join(" ", Translation.Translate(getContext(), R.string.amount), tse.unit));
            }
            else {
                mFieldQuantity.setLabelText( Translation.Translate(getContext(), R.string.amount));
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Marks the registration itself deleted and hides the row; the view is not removed from its
     * parent.
     */
    public void setDeleted() {
        mLedoRegistration.setDeleted(true);
        setVisibility(GONE);
    }
}
