/*
 * Binds customer records to list rows that show the external code, the name and the parts of the
 * address. Each address field is written on every bind, with an empty string when a part is
 * missing, so a recycled row never keeps text from the customer it showed before.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MDS.MDSCustomer;

import com.mivalin.nemofive.R;

import java.util.List;

public class CustomerAdapter extends ArrayAdapter<MDSCustomer> {

    private final LayoutInflater inflater;

    public CustomerAdapter(Context context, List<MDSCustomer> customers) {
        super(context, R.layout.list_item_customer, customers);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MDSCustomer customer = getItem(position);
        // A new row is inflated only when the list passes no recycled view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_customer, parent, false);
        }
        if (customer != null) {
            ((TextView) convertView.findViewById(R.id.customer_externalocde_text)).setText(customer.externalcode);
            ((TextView) convertView.findViewById(R.id.name_text)).setText(customer.name);

            // The visit address name is preferred, and the postal address name is the fallback;
            // when neither is set the field is blanked.
            if (customer.visitaddress != null && customer.visitaddress.name != null) {
                ((TextView) convertView.findViewById(R.id.addressname_text)).setText(customer.visitaddress.name);
            } else {
                ((TextView) convertView.findViewById(R.id.addressname_text)).setText(customer.address != null && customer.address.name != null ? customer.address.name + " " : "");
            }
            ((TextView) convertView.findViewById(R.id.street_text)).setText(customer.address != null && customer.address.street != null ? customer.address.street + " " : "");
            ((TextView) convertView.findViewById(R.id.nr_text)).setText(customer.address != null && customer.address.nr != null ? customer.address.nr + " " : "");
            ((TextView) convertView.findViewById(R.id.addition_text)).setText(customer.address != null && customer.address.nraddition != null ? customer.address.nraddition + " " : "");
            ((TextView) convertView.findViewById(R.id.zipcode_text)).setText(customer.address != null && customer.address.zipcode != null ? customer.address.zipcode + " " : "");
            ((TextView) convertView.findViewById(R.id.city_text)).setText(customer.address != null && customer.address.city != null ? customer.address.city : "");
        }
        return convertView;
    }
}
