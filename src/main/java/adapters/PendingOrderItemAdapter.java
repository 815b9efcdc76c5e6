/*
 * Shows pending order items with their amount, date, article barcode and description, and an
 * editable delivered amount in each row. An edit in that field is stored straight on the item and
 * the list is redrawn. A private copy of all items backs two filters: filter() matches part of a
 * supplier or article field, and filterBarcode() keeps only items whose barcode equals the input,
 * both ignoring case.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DAS.PendingOrderItem;

import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import views.EditNumber;

public class PendingOrderItemAdapter extends ArrayAdapter<PendingOrderItem> 
{	
	private final LayoutInflater inflater;
	/**
	 * Unfiltered copy of the items and the source list for both filters.
	 */
	private final List<PendingOrderItem> mPendingOrderItems;
	
	public PendingOrderItemAdapter(Context context, List<PendingOrderItem> items)
	{
		super(context, R.layout.list_item_orderitem, items);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mPendingOrderItems = new ArrayList<>();
		this.mPendingOrderItems.addAll(items);
	}
	
	@Override
	public View getView(final int position, View view, final ViewGroup parent)
	{
		final PendingOrderItem item = getItem(position);

		if (view == null) 
			view = inflater.inflate(R.layout.list_item_orderitem, parent, false);
				
		if (item != null)
		{
			// A negative ordered amount is shown as "0"; other amounts are formatted without
			// grouping.
			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setGroupingUsed(false);
			
			//< init. the control
			if(item.amount.compareTo(new BigDecimal(0)) <= -1)
				((TextView)view.findViewById(R.id.textview_amount)).setText("0");
			else
				((TextView)view.findViewById(R.id.textview_amount)).setText(format.format(item.amount));
			
			((TextView)view.findViewById(R.id.textview_timestamp)).setText(Constants.DATETIME_FORMAT_DATE().format(item.timestamp));

			//> setup the deliver field.
			EditNumber editDeliver = view.findViewById(R.id.edit_delivered);
			// Focus is set on each bind so that the number field can be edited by touch inside the
			// list row.
			editDeliver.setFocusable(true);
			editDeliver.setFocusableInTouchMode(true);
			
			// The start value is the saved delivered amount first, then the ordered amount when it
			// is zero or more, and 0 otherwise; an item with amount -3 and no delivered amount
			// starts at 0.
			if(item.deliveredamount != null)
			{	
				editDeliver.setValue(item.deliveredamount);
			}
			else if(item.amount.compareTo(new BigDecimal(0)) >= 0)
			{
				editDeliver.setValue(item.amount);
			}
			else
			{
				editDeliver.setValue(new BigDecimal(0));
			}

			editDeliver.setMin(0);
			// A new listener is set on every bind, replacing the one left by the row's previous
			// item, so edits always go to the item now shown.
			editDeliver.setOnNumberUpdatedListener(new EditNumber.OnNumberUpdatedListener()
			{
				@Override
				public void OnNumberUpdated(EditNumber editnumber, BigDecimal newvalue)
				{
					// Stored on the item object, which both the shown list and the copy refer to,
					// so the value survives filtering and row recycling.
					item.deliveredamount = newvalue;
					// Redraws the rows, which rebinds the field from deliveredamount.
					notifyDataSetChanged();
				}
			});

			// Barcode and description are set only when the item has an article.
			if (item.article != null)
			{
				((TextView)view.findViewById(R.id.textview_barcode)).setText(item.article.barcode);
				((TextView)view.findViewById(R.id.textview_description)).setText(item.article.description);
			}
		}
		return view;
	}
	
	public void filter(String filter)
	{
		String normalizedFilter = filter.toLowerCase(Locale.US);
		
		clear();
		
        if (normalizedFilter.isEmpty())
            addAll(mPendingOrderItems);
        else
		{
        	for (PendingOrderItem pendingOrderItem: mPendingOrderItems)
        	{
        		// Checks supplier name, supplier code, article description, article code and
        		// barcode in that order; the first match adds the item once.
        		if (pendingOrderItem.supplier != null && pendingOrderItem.supplier.name != null && pendingOrderItem.supplier.name.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrderItem);
        		else if (pendingOrderItem.supplier != null && pendingOrderItem.supplier.externalcode != null && pendingOrderItem.supplier.externalcode.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrderItem);
        		else if (pendingOrderItem.article != null && pendingOrderItem.article.description != null && pendingOrderItem.article.description.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrderItem);
        		else if (pendingOrderItem.article != null && pendingOrderItem.article.externalcode != null && pendingOrderItem.article.externalcode.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrderItem);
        		else if (pendingOrderItem.article != null && pendingOrderItem.article.barcode != null && pendingOrderItem.article.barcode.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrderItem);
        	}
		}

        notifyDataSetChanged();
	}
	
	public void filterBarcode(String filter)
	{
		String normalizedFilter = filter.toLowerCase(Locale.US);
		
		clear();
		
        if (normalizedFilter.isEmpty())
            addAll(mPendingOrderItems);
        else
		{
        	for (PendingOrderItem pendingOrderItem: mPendingOrderItems)
        	{
        		// Whole-value match after lowercasing: an input of "abc123" matches barcode
        		// "ABC123" but not "ABC1234".
        		if (pendingOrderItem.article != null && pendingOrderItem.article.barcode != null && pendingOrderItem.article.barcode.toLowerCase(Locale.US).equals(normalizedFilter))
        			add(pendingOrderItem);
        	}
		}

        notifyDataSetChanged();
	}

}
