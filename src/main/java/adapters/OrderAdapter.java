/*
 * Lists order registrations, each row showing the external code, date, reference and the number of
 * order items after a translated label.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MDS.Translation;
import businessobjects.Registration.OrderRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<OrderRegistration>{

	private final LayoutInflater inflater;

	public OrderAdapter(Context context, List<OrderRegistration> objects) {
		super(context, R.layout.list_item_order, objects);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		OrderRegistration order = this.getItem(position);

		if(convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_order, parent, false);
		}

		// All four fields are set for every non-null order, so recycled rows are fully
		// overwritten. The items line is the translated label, a colon and a space, then the
		// count, for example ": 3" after the label for three items.
		if(order != null) {
			((TextView) convertView.findViewById(R.id.textview_externalcode)).setText(order.externalcode);
			((TextView) convertView.findViewById(R.id.textview_timestamp)).setText(Constants.DATETIME_FORMAT_DATE().format(order.timestamp));
			((TextView) convertView.findViewById(R.id.textview_reference)).setText(order.reference);
			((TextView) convertView.findViewById(R.id.textview_orderitems)).setText(Utils.join(": ", Translation.Translate(getContext(), R.string.orderitems), Integer.valueOf(order.items.size())));
		}
		return convertView;
	}

}
