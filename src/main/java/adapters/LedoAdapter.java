/*
 * Shows a task's LEDO entries, with component, defect and task type code per row, under sticky
 * headers that group rows by location. For each row it asks the task's registrations for solution
 * registrations of that entry and uses them to show a solution marker. When the oneLedoSolution
 * setting is on, it also shows the first solution's code as text. getHeaderId decides which rows
 * share a header, and getHeaderView fills in that header's location text.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Task;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;

public class LedoAdapter extends ArrayAdapter<Ledo> implements StickyListHeadersAdapter {
    private final LayoutInflater inflater;
    private final Task mTask;
    /**
     * Read once from settings at construction; a later settings change does not affect an adapter
     * that already exists.
     */
    private final boolean mOneLedoSolution;

    public LedoAdapter(Context context, List<Ledo> values, Task task) {
        super(context, R.layout.list_item_ledo, values);
        mTask = task;
        mOneLedoSolution = NemoApplication.getSettings().oneLedoSolution();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every text is cleared and the solution text is hidden before binding, so a recycled row
     * never keeps values from its earlier entry.
     */
    public View getView(int position, View view, ViewGroup parent) {
        Ledo ledo = getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_ledo, parent, false);
        }

        TextView componentView = view.findViewById(R.id.ledo_component);
        TextView defectView = view.findViewById(R.id.ledo_defect);
        TextView tasktypecodeView = view.findViewById(R.id.ledo_tasktypecode);
        View solutionView = view.findViewById(R.id.ledo_solution);
        TextView solutionTextView = view.findViewById(R.id.ledo_solutiontext);

        componentView.setText(null);
        defectView.setText(null);
        tasktypecodeView.setText(null);
        solutionTextView.setText(null);
        solutionTextView.setVisibility(View.GONE);

        if (ledo != null) {
            if (ledo.component != null)
                componentView.setText(getText(ledo.component.name, ledo.component.description, ledo.component.externalcode));
            if (ledo.defect != null)
                defectView.setText(getText(ledo.defect.name, ledo.defect.description, ledo.defect.externalcode));
            if (ledo.tasktypecode != null)
                tasktypecodeView.setText(getText(ledo.tasktypecode.name, ledo.tasktypecode.description, ledo.tasktypecode.externalcode));

            // mTask must be non-null, because every non-null entry queries its registrations here.
            List<LedoRegistration> solutionsRegistrations = mTask.getRegistrations().getLedoRegistrationsByLedo(ledo, true);
            if (mOneLedoSolution && !solutionsRegistrations.isEmpty()) {
                solutionTextView.setText(solutionsRegistrations.get(0).code.toString());
                solutionTextView.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps the marker's space, so rows with and without
            // solutions stay aligned.
            solutionView.setVisibility(solutionsRegistrations.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }

        return view;
    }

    /**
     * Falls back to the external code only when both name and description are null; otherwise the
     * two are joined with ": ".
     */
    private String getText(String name, String description, String externalcode) {
        if (name == null && description == null) {
            return externalcode;
        } else {
            return Utils.join(": ", name, description);
        }
    }

    @Override
    public long getHeaderId(int position) {
        Ledo ledo = getItem(position);
        long result = 0L;
        if (ledo != null && ledo.location != null)
            result = ledo.location.externalcode.hashCode();

        return result;
    }

    @Override
    public View getHeaderView(int position, View headerView, ViewGroup parent) {
        Ledo ledo = getItem(position);

        if (headerView == null) {
            headerView = inflater.inflate(R.layout.list_item_group_header, parent, false);
        }

        // Without a location, the header text is cleared so a recycled header shows no previous text.
        TextView locationView = headerView.findViewById(R.id.textview_group);
        locationView.setText(null);
        if (ledo != null && ledo.location != null) {
            locationView.setText(Utils.join(": ", ledo.location.name, ledo.location.description));
        }

        return headerView;
    }
}
