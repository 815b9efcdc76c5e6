/*
 * Shows notes as rows with a formatted timestamp and the note text, inflating a new row only when
 * no recycled view is given.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DAS.Note;

import com.mivalin.nemofive.R;

import java.util.List;

public class NoteAdapter extends ArrayAdapter<Note> {

	private final LayoutInflater inflater;
	
	public NoteAdapter(Context context, List<Note> objects) {
		super(context, R.layout.list_item_note, objects);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Note note = this.getItem(position);

		if(convertView == null) { 
			convertView = this.inflater.inflate(R.layout.list_item_note, parent, false);
		}

		// When the item is null, the row is returned without setting its fields.
		if(note != null) {
			((TextView)convertView.findViewById(R.id.timestamp)).setText(Constants.DATE_FORMAT_DATETIME_YEAR().format(note.timestamp));
			((TextView)convertView.findViewById(R.id.text)).setText(note.text);
		}
		return convertView;
	}

}
