/*
 * Shared delete-and-navigate logic for edit screens. The single-item and list overloads all end in
 * the callback variant, which asks the user to confirm, deletes the records for the current task,
 * flags the task as changed, then either runs a callback or navigates back. goBack returns to a
 * named fragment or pops one level, and hides the soft keyboard.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import businessobjects.MAS.MAS;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BaseEditFragment extends FinishFragmentBase {
    /**
     * Root layout set by subclasses; goBack uses its window token to hide the keyboard and skips
     * that step when it is null.
     */
    protected FrameLayout mFrameLayout;

    protected <T extends MAS.IMASObject> void removeRegistration(T data) {
        removeRegistration(data, null);
    }

    /**
     * Wraps a single record in a one-element list; null data does nothing.
     */
    protected <T extends MAS.IMASObject> void removeRegistration(T data, String back) {
        if (data == null)
            return;

        List<T> list = new ArrayList<>();
        list.add(data);

        removeRegistrations(list, back);
    }

    protected <T extends MAS.IMASObject> void removeRegistrations(List<T> data) {
        removeRegistrations(data, null);
    }

    /**
     * Lógica de borrado de una lista de registros. Se pide confirmación al usuario, se borran,
     * se marca la tarea como modificada y se vuelve atrás.
     *
     * @param data lista de registros a borrar.
     */
    protected <T extends MAS.IMASObject> void removeRegistrations(List<T> data, String back) {
        removeRegistrations(data, back, null);
    }

    /**
     * Nothing happens without data, a current task ID (mTaskID from the base class) or a context.
     * Records are deleted only when the OK button is tapped; cancel leaves them intact.
     */
    protected <T extends MAS.IMASObject> void removeRegistrations(List<T> data, String back, Callable<Void> callback) {
        if (data == null || mTaskID == null || getContext() == null)
            return;

        Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.delete_warning),
            Translation.Translate(getContext(), R.string.cancel),
            Translation.Translate(getContext(), R.string.ok),
            (view) -> {
                if (view.getId() == R.id.okButton) {
                    NemoApplication.dbHelper.deleteRegistrations(data, mTaskID);

                    NemoApplication.dbHelper.taskChanged((MainActivity) getActivity());

                    // A callback replaces navigation, so the fragment stays where it is; an
                    // exception from the callback is printed, not rethrown.
                    if (callback != null) {
                        try {
                            callback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        goBack(back);
                    }
                }
            });
    }

    protected void goBack() {
        goBack(null);
    }

    protected void goBack(String back) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // back names the fragment to return to; null pops one level.
        if (back != null) {
            activity.backToFragment(back);
        } else {
            activity.popBackStack();
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mFrameLayout != null)
            imm.hideSoftInputFromWindow(mFrameLayout.getWindowToken(), 0);
    }
}
