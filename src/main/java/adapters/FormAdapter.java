package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.SimpleFormRoot;
import businessobjects.MAS.Task;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.util.List;

/**
 * Lists forms, marks the mandatory ones with an asterisk and shows an icon for each form that has
 * an answer. With a Task both the mandatory flag and the answer come from the task. Without one no
 * form is mandatory, and answers are matched by name against the given registrations.
 */
public class FormAdapter extends ArrayAdapter<SimpleFormRoot> {

    private final List<FormsRegistration> mFormAnswers;
    private final LayoutInflater inflater;
    private final Task mTask;
    /**
     * State passed to Task.isMandatoryForm; null is treated as "Finished".
     */
    private final String mState;

    public FormAdapter(Context context, List<SimpleFormRoot> forms, Task task, List<FormsRegistration> formAnswers, String state) {
        super(context, R.layout.list_item_form, forms);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTask = task;
        this.mFormAnswers = formAnswers;
        this.mState = state;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleFormRoot form = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_form, parent, false);
        }
        if (form != null) {
            // Without a task no form counts as mandatory.
            boolean mandatory = mTask != null ? mTask.isMandatoryForm(form.getName(), mState != null ? mState : "Finished") : false;
            FormsRegistration answer = null;
            if (mTask != null)
                answer = mTask.getFormRegistration(form.getName(), true);
            else
                answer = findAnswer(form.getName());

            // A mandatory form's name is joined with "*" to mark it.
            if (mandatory)
                ((TextView) convertView.findViewById(R.id.form_name)).setText(Utils.join("", form.getName(), "*"));
            else
                ((TextView) convertView.findViewById(R.id.form_name)).setText(form.getName());
            // A deleted registration counts as no answer. The icon order is approved first, then
            // unfinished, then answered.
            if (answer != null && !answer._deleted) {
                if (answer.getIsApproved())
                    ((TextView) convertView.findViewById(R.id.form_answered)).setText(R.string.externallinkicon);
                else if (answer.getUnFinished() != null)
                    ((TextView) convertView.findViewById(R.id.form_answered)).setText(R.string.clockoicon);
                else
                    ((TextView) convertView.findViewById(R.id.form_answered)).setText(R.string.checksquareicon);
                convertView.findViewById(R.id.form_answered).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the layout, so rows with and without an
                // answer line up.
                convertView.findViewById(R.id.form_answered).setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Case-insensitive name match in which the first match wins; a null list or no match gives
     * null.
     */
    private FormsRegistration findAnswer(String name) {
        if (mFormAnswers != null) {
            for (FormsRegistration formsRegistration : mFormAnswers) {
                if (formsRegistration.name != null && formsRegistration.name.equalsIgnoreCase(name)) {
                    return formsRegistration;
                }
            }
        }
        return null;
    }
}
