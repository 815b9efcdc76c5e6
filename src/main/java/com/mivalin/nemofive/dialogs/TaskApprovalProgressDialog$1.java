package com.mivalin.nemofive.dialogs;

import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

/**
 * Keeps the progress label in step with the seek bar.
 */
class TaskApprovalProgressDialog$1 implements SeekBar.OnSeekBarChangeListener {
    final TaskApprovalProgressDialog dialog;
    final TextView progressText;
    final LayoutInflater inflater;

    TaskApprovalProgressDialog$1(final TaskApprovalProgressDialog dialog, final TextView progressText, final LayoutInflater inflater) {
        this.dialog = dialog;
        this.progressText = progressText;
        this.inflater = inflater;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A translated format that does not take one integer only logs and leaves the label
        // unchanged.
        try {
            progressText.setText(String.format(Translation.Translate(inflater.getContext(), R.string.progress), progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
