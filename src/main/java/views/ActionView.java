package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import adapters.ActionElementAdapter;

import businessobjects.MAS.MasActionElementType;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Time;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Scrolling list of one action's elements, each with its editor, built by ActionElementAdapter.
 * Every row is made once, in element order, so each keeps its own editor and watcher.
 */
public class ActionView extends ScrollView {
    private final LinearLayout mElementsView;
    private MasActionType mAction;
    private List<MasActionElementType> mElements;
    private ActionElementAdapter mAdapter;

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mElementsView = new LinearLayout(context);
        mElementsView.setOrientation(LinearLayout.VERTICAL);
        addView(mElementsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the action's elements with the task's stored answers, or new answers holding the
     * elements' default values.
     */
    public void init(MainActivity activity, Task task, MasActionType action) {
        mAction = action;
        mElements = action.getActionElements();
        mAdapter = new ActionElementAdapter(activity, task, mElements, task.getElementAnswers(action));
        mElementsView.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mElementsView.addView(mAdapter.getView(i, null, mElementsView));
        }
    }

    /**
     * One answer per element, in element order, as edited so far; null before init.
     */
    public List<ActionAnswerRegistration> getCurrentAnswers() {
        return mAdapter != null ? mAdapter.getAnswers() : null;
    }

    /**
     * The new state of the action: Finished or Unfinished, with needfollowup set when a
     * dependency conflict was ignored. Empty before init.
     */
    public List<ActionStateRegistration> getActionStates(boolean finish, boolean ignoreDependencyConflict) {
        List<ActionStateRegistration> states = new ArrayList<>();
        if (mAction != null) {
            ActionStateRegistration state = ActionStateRegistration.newActionStateRegistration(mAction,
                    finish ? "Finished" : "Unfinished", Time.now());
            state.needfollowup = ignoreDependencyConflict ? 1 : 0;
            states.add(state);
        }
        return states;
    }

    /**
     * Checks every answer against its element (integer range, text mask). The first invalid one is
     * reported in a dialog and gives false.
     */
    public boolean validateActionsAnswers() {
        if (mAdapter == null) return true;
        List<ActionAnswerRegistration> answers = mAdapter.getAnswers();
        for (int i = 0; i < mElements.size(); i++) {
            MasActionElementType element = mElements.get(i);
            ActionAnswerRegistration answer = answers.get(i);
            if (element.getType() == null || answer.getIsApproved()) continue;
            Pattern pattern = element.actionelementinputmask != null && !element.actionelementinputmask.isEmpty()
                    ? Pattern.compile(element.actionelementinputmask) : null;
            String error = mAdapter.inputValid(element, pattern, answer.actionanswervalue != null ? answer.actionanswervalue : "");
            if (error != null) {
                Dialogs.Alert(getContext(), element.actionelementdescription, error, Translation.Translate(getContext(), R.string.ok), null);
                return false;
            }
        }
        return true;
    }
}
