/*
 * Reads the current SLA external code and the company id from the arguments. It fills one spinner
 * with that company's sorted SLA codes and preselects the current one, and fills a second spinner
 * with the sorted SLA-change reasons. OK checks the selections and passes the SLA code, the reason
 * and the remark text to the listener. Cancel, and an OK that passes the checks, then close the
 * dialog.
 */
package com.mivalin.nemofive.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import businessobjects.MAS.MAS;
import businessobjects.MDS.Reasoncode;
import businessobjects.MDS.ReasoncodeSLAChange;
import businessobjects.MDS.SLACode;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.ClearEditText;
import views.DiscloseImageView;
import views.MultiSpinner;

/**
 * Lets the user pick a new SLA code for a task, with a SLA-change reason and a remark. The
 * choice goes to the listener; saving it is up to the caller.
 */
public class SLAChangeDialog extends DialogFragment {
    /**
     * Argument keys, written by newInstance and read in onCreateView.
     */
    private static final String SLAEXTERNALCODE = "SLAEXTERNALCODE";
    private static final String COMPANYID = "COMPANYID";

    public interface SLADialogListener {
        void onDialogOkClick(SLACode selectedSLACode, Reasoncode selectedReason, String reason);
    }

    /**
     * Not kept over a recreation; a recreated dialog then only closes on OK.
     */
    private SLADialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own title view, so the frame's title bar is dropped.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.messagedialog_sla_change, container, false);
        String slaExternalCode = null;
        String companyId = null;
        // Without arguments both values stay null: no SLA is preselected, and a null company id is
        // passed to getCodes.
        if (getArguments() != null) {
            slaExternalCode = getArguments().getString(SLAEXTERNALCODE);
            companyId = getArguments().getString(COMPANYID);
        }

        ((TextView) view.findViewById(R.id.title)).setText(Translation.Translate(inflater.getContext(), R.string.dialogs_change_sla));
        final TextView slaLabel = view.findViewById(R.id.label_sla);
        slaLabel.setText(Translation.Translate(inflater.getContext(), R.string.dialogs_sla));
        final TextView reasonLabel = view.findViewById(R.id.label_reasoncode);
        reasonLabel.setText(Translation.Translate(inflater.getContext(), R.string.choose_reason));
        final ClearEditText remark = view.findViewById(R.id.edittext);

        // Only the SLA codes are limited to the company; the reasons are offered unfiltered.
        List<SLACode> slaCodes = MAS.getCodes(SLACode.class, companyId, null);
        // Sorting before the adapter is set and before the search at 495 keeps list indexes equal
        // to spinner positions.
        Collections.sort(slaCodes);
        final MultiSpinner slaSpinner = view.findViewById(R.id.spinner_sla);
        slaSpinner.setAdapter(new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, slaCodes));
        // The current SLA is preselected, matched on external code ignoring case.
        if (slaExternalCode != null) {
            // When no code matches, the spinner keeps its default selection.
            for (int i = 0; i < slaCodes.size(); i++) {
                if (slaExternalCode.equalsIgnoreCase(slaCodes.get(i).externalcode)) {
                    slaSpinner.setSelection(i);
                    break;
                }
            }
        }

        final List<ReasoncodeSLAChange> reasons = MAS.getCodes(ReasoncodeSLAChange.class, null, null);
        Collections.sort(reasons);
        final MultiSpinner reasonSpinner = view.findViewById(R.id.spinner_reasoncode);
        reasonSpinner.setAdapter(new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, reasons));

        final View.OnClickListener onClick = v -> {
            if (v.getId() == R.id.okButton) {
                SLACode selectedSLA = (SLACode) slaSpinner.getSelectedItem();
                Reasoncode selectedReason = (Reasoncode) reasonSpinner.getSelectedItem();
                // An SLA code is always needed; a reason only when there are reasons to pick.
                if (selectedSLA == null) {
                    slaLabel.setError(Translation.Translate(v.getContext(), R.string.mandatory_field));
                    return;
                }
                // For example, with an empty reason list a null reason passes, and the listener
                // receives null as the reason.
                if (selectedReason == null && !reasons.isEmpty()) {
                    reasonLabel.setError(Translation.Translate(v.getContext(), R.string.mandatory_field));
                    return;
                }
                // The remark is passed as plain text and may be empty.
                if (mListener != null) {
                    mListener.onDialogOkClick(selectedSLA, selectedReason, remark.getText().toString());
                }
            }
            // Reached after Cancel and after an OK that passes the checks, but not after a failed
            // check, which returns earlier and keeps the dialog open.
            dismiss();
        };

        DiscloseImageView okButton = view.findViewById(R.id.okButton);
        DiscloseImageView cancelButton = view.findViewById(R.id.cancelButton);
        okButton.setLabelText(Translation.Translate(inflater.getContext(), R.string.ok));
        cancelButton.setLabelText(Translation.Translate(inflater.getContext(), R.string.cancel));
        okButton.setOnClickListener(onClick);
        cancelButton.setOnClickListener(onClick);

        return view;
    }

    /**
     * The code and company go into the arguments, while the listener only goes into a field.
     */
    public static SLAChangeDialog newInstance(String slaExternalCode, String companyId, SLADialogListener listener) {
        SLAChangeDialog dialog = new SLAChangeDialog();
        Bundle args = new Bundle();
        args.putString(SLAEXTERNALCODE, slaExternalCode);
        args.putString(COMPANYID, companyId);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }
}
