/*
 * Builds a title-less dialog with two check boxes and OK and Cancel buttons, all labels translated
 * when the view is created. Both buttons share one click handler, which hands the check box states
 * to the listener given to newInstance, or just closes the dialog when there is no listener. While
 * a listener is set, the dialog does not close itself.
 */
package com.mivalin.nemofive.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import views.DiscloseImageView;

/**
 * Asks, when saving actions, whether they are finished and whether conflicts with dependent
 * actions are ignored. The listener decides what to save and dismisses the dialog.
 */
public class FinishActionDialog extends DialogFragment {

    /**
     * Both callbacks receive the dialog itself, so the implementation can dismiss it.
     */
    public interface DialogListener {
        void onDialogOkClick(DialogFragment dialog, boolean finish, boolean ignoreDependencyConflict);
        void onDialogCancelClick(DialogFragment dialog);
    }

    /**
     * Not kept over a recreation; a recreated dialog then just closes on either button.
     */
    private DialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame's title bar is dropped because the layout has its own title view, filled in
        // onCreateView; a theme of 0 keeps the style's default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.messagedialog_finish_action, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(Translation.Translate(inflater.getContext(), R.string.actions));
        final CheckBox finish = view.findViewById(R.id.checkbox_finish);
        finish.setText(Translation.Translate(inflater.getContext(), R.string.dialogs_finish_actions));
        final CheckBox ignoreConflict = view.findViewById(R.id.checkbox_ignore_conflict);
        ignoreConflict.setText(Translation.Translate(inflater.getContext(), R.string.dialogs_ignore_dependency_conflict));

        // Any clicked view other than okButton counts as Cancel. The check boxes are read at click
        // time, so the listener gets their state at the moment OK is pressed.
        final View.OnClickListener onClick = v -> {
            if (mListener == null) {
                dismiss();
            } else if (v.getId() == R.id.okButton) {
                mListener.onDialogOkClick(this, finish.isChecked(), ignoreConflict.isChecked());
            } else {
                mListener.onDialogCancelClick(this);
            }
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
     * The listener goes into a field and not into the arguments, so it is only set on a dialog
     * built here.
     */
    public static FinishActionDialog newInstance(DialogListener listener) {
        FinishActionDialog dialog = new FinishActionDialog();
        dialog.mListener = listener;
        return dialog;
    }
}
