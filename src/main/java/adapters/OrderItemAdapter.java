/*
 * Binds each order line registration to a row built from the order-item layout. Each row shows the
 * amount, the article's barcode and description, the date and a translated amount label, and the
 * delivered field is hidden.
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
import businessobjects.Registration.OrderItemRegistration;

import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class OrderItemAdapter extends ArrayAdapter<OrderItemRegistration> 
{	
	/**
	 * Obtained once from the constructor's context and reused for every row inflation.
	 */
	private final LayoutInflater inflater;

	public OrderItemAdapter(Context context, List<OrderItemRegistration> items)
	{
		super(context, R.layout.list_item_orderitem, items);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(final int position, View view, final ViewGroup parent) 
	{
		final OrderItemRegistration item = getItem(position);

		// A new row is inflated only when the list has no recycled row to offer, so every field
		// shown must be rewritten on each call.
		if (view == null) 
			view = inflater.inflate(R.layout.list_item_orderitem, parent, false);
				
		// When getItem returns null, the row is returned as inflated or recycled, without its
		// fields being set.
		if (item != null)
		{
			// Grouping is switched off, so an amount of 1234.5 shows as "1234.5" (with the default
			// locale's decimal separator) rather than "1,234.5".
			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setGroupingUsed(false);
			
			//< init. the control
			((TextView)view.findViewById(R.id.textview_amount)).setText(format.format(item.amount));
			((TextView)view.findViewById(R.id.textview_barcode)).setText(item.article.barcode);
			((TextView)view.findViewById(R.id.textview_timestamp)).setText(Constants.DATETIME_FORMAT_DATE().format(item.timestamp));
			((TextView)view.findViewById(R.id.textview_description)).setText(item.article.description);

			//> hide the deliver field.
			view.findViewById(R.id.delivered).setVisibility(View.GONE);
			
			//> translation
			((TextView)view.findViewById(R.id.label_amount)).setText(Translation.Translate(getContext(), R.string.amount));
		}
		return view;
	}
}
