/*
 * Renders TransactionRegistration items in the same row and header layouts as TransactionAdapter,
 * with the same fields and the same day grouping. getView fills a recycled list_item_transaction
 * row with warehouses, locations, article, time, translated type and amount. getHeaderView and
 * getHeaderId both work from the formatted day of the registration's timestamp, which keeps a
 * header's text and its id in step.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TransactionRegistrationAdapter extends ArrayAdapter<TransactionRegistration> implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    private final NumberFormat nf_out;

    public TransactionRegistrationAdapter(Context context, List<TransactionRegistration> items) {
        // Uses the same row layout as TransactionAdapter, so the view ids looked up in getView
        // must exist in it.
        super(context, R.layout.list_item_transaction, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.nf_out = NumberFormat.getNumberInstance(Locale.getDefault());
        // With grouping off, amounts print as plain digits with the locale's decimal sign.
        this.nf_out.setGroupingUsed(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionRegistration transaction = this.getItem(position);
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_transaction, parent, false);
        }

        if(transaction != null) {
            TextView warehouseout = convertView.findViewById(R.id.textview_warehouseout);
            TextView warehouselocationout = convertView.findViewById(R.id.textview_warehouselocationout);
            TextView warehousein = convertView.findViewById(R.id.textview_warehousein);
            TextView warehouselocationin = convertView.findViewById(R.id.textview_warehouselocationin);

            // Both labels on each side are written on every path, blank when data is missing,
            // because the row may be reused from another item.
            if(transaction.warehousein != null){
                warehousein.setText(transaction.warehousein.toString());
                if(transaction.warehousein.warehouselocation != null){
                    warehouselocationin.setText(transaction.warehousein.warehouselocation.name);
                }else{
                    warehouselocationin.setText("");
                }
            }else{
                warehousein.setText("");
                warehouselocationin.setText("");
            }

            if(transaction.warehouseout != null){
                warehouseout.setText(transaction.warehouseout.toString());
                if(transaction.warehouseout.warehouselocation != null){
                    warehouselocationout.setText(transaction.warehouseout.warehouselocation.name);
                }else{
                    warehouselocationout.setText("");
                }
            }else{
                warehouseout.setText("");
                warehouselocationout.setText("");
            }


            TextView description = convertView.findViewById(R.id.textview_description);
            // Article code first, then description, separated by a space.
            description.setText(Utils.join(" ", transaction.article.externalcode, transaction.article.description));

            TextView timestamp = convertView.findViewById(R.id.textview_timestamp);
            // Shows the time only; the date appears in the sticky header.
            timestamp.setText(Constants.DATETIME_FORMAT_TIME().format(transaction.timestamp));

            TextView type = convertView.findViewById(R.id.textview_type);
            // The raw type goes through Translation.Translate before it is shown.
            type.setText(Translation.Translate(transaction.type));

            TextView amount = convertView.findViewById(R.id.textview_amount);
            amount.setText(this.nf_out.format(transaction.amount));
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TransactionRegistration transaction = this.getItem(position);
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_group_header, parent, false);
        }

        // A null item leaves the recycled header's text as it was.
        if(transaction != null) {
            TextView date = convertView.findViewById(R.id.textview_group);
            date.setText(Constants.DATE_FORMAT_DATE().format(transaction.timestamp));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        TransactionRegistration transaction = this.getItem(position);
        if (transaction != null) {
            // The same day text the header shows, with dashes removed and parsed as a long,
            // becomes the grouping id; any other non-digit character left in it makes
            // Long.parseLong throw.
            return Long.parseLong(Constants.DATE_FORMAT_DATE().format(transaction.timestamp).replace("-", ""));
        }else{
            // A missing item gets id 0.
            return 0;
        }
    }
}
