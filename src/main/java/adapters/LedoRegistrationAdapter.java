/*
 * Fills list rows with LedoRegistration entries, showing an approval icon, the quantity with its
 * code's unit, and the code's name and description, reusing a recycled row when the list passes
 * one in.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Registration.LedoRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class LedoRegistrationAdapter extends ArrayAdapter<LedoRegistration> {

	private final LayoutInflater inflater;

	
	public LedoRegistrationAdapter(Context context, List<LedoRegistration> programs) {
		super(context, R.layout.list_item_ledoregistration, programs);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
 		LedoRegistration lr = getItem(position);
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_ledoregistration, parent, false);
		}

        TextView tSolutionCode=view.findViewById(R.id.textview_solutioncode);
        TextView tDescription=view.findViewById(R.id.textview_description);
        
        
		if (lr != null) {
			// The icon shows only for approved registrations; GONE also frees its space in the
			// row.
			view.findViewById(androidx.media.R.id.icon).setVisibility(lr.getIsApproved() ? View.VISIBLE : View.GONE);
			
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
			// With grouping off, 1500 shows as "1500" instead of "1,500", while the decimal sign
			// still follows the default locale.
			nf.setGroupingUsed(false);
			String valuestring = nf.format(lr.quantity);
			// The unit is added only when a code exists, joined to the number with a space, so 2.5
			// with unit "m" gives "2.5 m".
			String quantity = lr.code != null ? Utils.join(" ", valuestring, lr.code.unit) : valuestring;
			
			TextView textview_quantity = view.findViewById(R.id.textview_quantity);
			textview_quantity.setText(quantity);

			if (lr.code != null) {
				tSolutionCode.setText(lr.code.name);
	            tDescription.setText(lr.code.description);
			}
		}
		return view;
	}
}
