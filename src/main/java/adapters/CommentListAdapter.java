/*
 * Shows comment registrations as rows with an approval icon, the comment text and the description
 * of its comment code, inflating a row only when none is passed in for reuse.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Registration.CommentRegistration;

import com.mivalin.nemofive.R;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<CommentRegistration> {

    private final LayoutInflater inflater;

    public CommentListAdapter(Context context, List<CommentRegistration> comments) {
        // The text view id goes to the base class, which uses it for any view it builds itself,
        // such as drop-down views; getView here fills its views directly.
        super(context, R.layout.list_item_comment, R.id.textview_description, comments);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View rowView = contentView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_comment, parent, false);
        }

        CommentRegistration comment = getItem(position);

        if (comment != null) {
            rowView.findViewById(R.id.icon).setVisibility(comment.getIsApproved() ? View.VISIBLE : View.GONE);
            ((TextView) rowView.findViewById(R.id.textview_description)).setText(comment.getText());
            ((TextView) rowView.findViewById(R.id.textview_commentcode)).setText(comment.getCode().getDescription());
        }

        return rowView;
    }
}
