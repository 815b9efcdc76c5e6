package com.mivalin.nemofive.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivalin.nemofive.R;

/**
 * Spinning progress indicator with one line of text, shown while a printer connects or prints.
 * The caller dismisses it when the work is done.
 */
public class ProgressDialog extends DialogFragment {
    private static final String PROGRESSTEXT = "PROGRESSTEXT";

    private TextView mProgressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messagedialog_progress, container, false);
        mProgressText = view.findViewById(R.id.progressText);
        if (getArguments() != null) {
            mProgressText.setText(getArguments().getString(PROGRESSTEXT));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mProgressText = null;
    }

    public void setProgressText(String text) {
        // The text is also kept in the arguments, so a recreated view shows the latest one.
        if (getArguments() != null) {
            getArguments().putString(PROGRESSTEXT, text);
        }
        if (mProgressText != null) {
            mProgressText.setText(text);
        }
    }

    public static ProgressDialog newInstance(String text) {
        ProgressDialog dialog = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString(PROGRESSTEXT, text);
        dialog.setArguments(args);
        return dialog;
    }
}
