/*
 * Lists discovered printers in a list, one row per printer showing its friendly name and address.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivalin.nemofive.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.List;

public class PrinterAdapter extends ArrayAdapter<DiscoveredPrinter>
{
	/**
	 * Obtained once from the constructor's context and reused for every row inflation.
	 */
	private final LayoutInflater inflater;

	public PrinterAdapter(Context context, List<DiscoveredPrinter> items)
	{
		super(context, R.layout.list_item_printer, items);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		// Each item is cast to the Bluetooth subtype, so the list must hold only Bluetooth
		// discoveries; any other type throws ClassCastException.
		DiscoveredPrinterBluetooth item = (DiscoveredPrinterBluetooth)getItem(position);

		// A recycled row is reused as it is, and its two fields are overwritten below.
		if (view == null) 
			view = inflater.inflate(R.layout.list_item_printer, parent, false);
				
		if (item != null)
		{
			//> initialize the control
			((TextView)view.findViewById(R.id.printer_name)).setText(item.friendlyName);
			((TextView)view.findViewById(R.id.printer_mac)).setText(item.address);
		}

		return view;
	}

}
