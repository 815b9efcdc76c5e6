/*
 * Shows pending orders with their id, date and supplier name, and wires each row's delivery button
 * to a listener passed in by the caller, with the order as the button's tag. A private copy of the
 * full order list lets filter() rebuild the shown items from scratch, matching order id, supplier
 * name or supplier external code without regard to case.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DAS.PendingOrder;

import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PendingOrderAdapter extends ArrayAdapter<PendingOrder> 
{	
	private final LayoutInflater inflater;
	/**
	 * A copy of the orders given to the constructor; it stays unfiltered while the base class list
	 * changes with each filter call.
	 */
	private final List<PendingOrder> mPendingOrders;
	private final View.OnClickListener mListener;
	
	public PendingOrderAdapter(Context context, List<PendingOrder> orders, View.OnClickListener listener)
	{
		super(context, R.layout.list_item_pendingorder, orders);
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mPendingOrders = new ArrayList<>();
		this.mPendingOrders.addAll(orders);
		this.mListener = listener;
	}
	
	@Override
	public View getView(final int position, View view, final ViewGroup parent)
	{
		final PendingOrder item = getItem(position);

		if (view == null) 
			view = inflater.inflate(R.layout.list_item_pendingorder, parent, false);
				
		if (item != null)
		{
			((TextView)view.findViewById(R.id.textview_orderid)).setText(item.orderid);
			((TextView)view.findViewById(R.id.textview_timestamp)).setText(Constants.DATETIME_FORMAT_DATE().format(item.timestamp));
			// With no supplier an empty string is written, so a recycled row does not keep the
			// supplier of the order it showed before.
			if (item.supplier != null)
				((TextView)view.findViewById(R.id.textview_supplier)).setText(item.supplier.name);
			else
				((TextView)view.findViewById(R.id.textview_supplier)).setText("");
			
			// The tag lets the one shared listener find which order's button was clicked.
			if (mListener != null)
			{
				(view.findViewById(R.id.orderDeliveryButton)).setTag(item);
				(view.findViewById(R.id.orderDeliveryButton)).setOnClickListener(mListener);
			}
		}
		return view;
	}
	
	public void filter(String filter)
	{
		// Both sides are lowercased with Locale.US, so matching does not depend on the device
		// language.
		String normalizedFilter = filter.toLowerCase(Locale.US);
		
		// Clearing first makes each call filter the full copy rather than the previous result; an
		// empty filter restores every order.
		clear();
		
        if (normalizedFilter.isEmpty())
            addAll(mPendingOrders);
        else
		{
        	// The else-if chain adds an order at most once, even when several of its fields match.
        	for (PendingOrder pendingOrder: mPendingOrders)
        	{
        		// The order id is lowercased without a null check, so each order must have an id
        		// here.
        		if (pendingOrder.orderid.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrder);
        		else if (pendingOrder.supplier != null && pendingOrder.supplier.name != null && pendingOrder.supplier.name.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrder);
        		else if (pendingOrder.supplier != null && pendingOrder.supplier.externalcode != null && pendingOrder.supplier.externalcode.toLowerCase(Locale.US).contains(normalizedFilter))
        			add(pendingOrder);
        	}
		}

        notifyDataSetChanged();
	}
	
	/**
	 * Returns the full unfiltered copy, not the items currently shown.
	 */
	public List<PendingOrder> getItems()
	{
		return mPendingOrders;
	}
}
