/*
 * Lists availability proposals numbered from 1, each showing the weekday and date of its time
 * window's start, plus its start time and end time.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.Marlin.MarlinAvailability;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MarlinProposalAdapter extends ArrayAdapter<MarlinAvailability>
{
	private final LayoutInflater inflater;
	/**
	 * Weekday abbreviation in the default locale, created once and reused for every row.
	 */
	private final SimpleDateFormat dayFormat;

    public MarlinProposalAdapter(Context context, List<MarlinAvailability> list)
    {
		super(context, R.layout.list_item_proposal, list);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    }

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		MarlinAvailability proposal = getItem(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_proposal, parent, false);
			// The selector background is set only on a fresh inflate; recycled rows already carry
			// it.
			view.setBackgroundResource(R.drawable.selector_light_pca);
		}

		if( proposal != null ) {

			((TextView) view.findViewById(R.id.textview_position)).setText(String.format(Locale.US, "%d", position + 1));

			// Start and end texts are each set from their date, and cleared when it is null.
			if (proposal.getTimeWindowStartDate() != null) {
				String datestring = dayFormat.format(proposal.getTimeWindowStartDate());
				// Weekday abbreviation and the DATE_FORMAT_DATE text are joined with a space; the
				// start time uses the short duration format.
				String txt = Utils.join(" ", datestring, Constants.DATE_FORMAT_DATE().format(proposal.getTimeWindowStartDate()));
				((TextView) view.findViewById(R.id.textview_proposalstartdate)).setText(txt);
				txt = Constants.DATE_FORMAT_DURATION_SHORT().format(proposal.getTimeWindowStartDate());
				((TextView) view.findViewById(R.id.textview_proposalstarttime)).setText(txt);
			} else {
				((TextView) view.findViewById(R.id.textview_proposalstartdate)).setText("");
				((TextView) view.findViewById(R.id.textview_proposalstarttime)).setText("");
			}
			if (proposal.getTimeWindowEndDate() != null) {
				// Only the time of the window's end is shown, without a date.
				String txt = Constants.DATE_FORMAT_DURATION_SHORT().format(proposal.getTimeWindowEndDate());
				((TextView) view.findViewById(R.id.textview_proposalendtime)).setText(txt);
			} else {
				((TextView) view.findViewById(R.id.textview_proposalendtime)).setText("");
			}
		}
		return view;
	}
}
