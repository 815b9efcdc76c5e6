/*
 * Fills list rows for warehouse transactions and groups them under sticky date headers. getView
 * writes the source and target warehouse with their locations, the article code and description,
 * the time, the translated type and the amount into a recycled row. getHeaderView shows the day of
 * the row's transaction, and getHeaderId turns that same day text into a number, so rows from one
 * day share one header.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DAS.Transaction;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TransactionAdapter extends ArrayAdapter<Transaction> implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    /**
     * Default-locale number format with grouping off: 1234.5 prints as 1234.5 or 1234,5 depending
     * on the locale, with no thousands separator.
     */
    private final NumberFormat nf_out;

    public TransactionAdapter(Context context, List<Transaction> items) {
        super(context, R.layout.list_item_transaction, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.nf_out = NumberFormat.getNumberInstance(Locale.getDefault());
        this.nf_out.setGroupingUsed(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transaction = this.getItem(position);
        // Rows are recycled; a new one is inflated only when no view is passed in.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_transaction, parent, false);
        }

        if(transaction != null) {
            TextView warehouseout = convertView.findViewById(R.id.textview_warehouseout);
            TextView warehouselocationout = convertView.findViewById(R.id.textview_warehouselocationout);
            TextView warehousein = convertView.findViewById(R.id.textview_warehousein);
            TextView warehouselocationin = convertView.findViewById(R.id.textview_warehouselocationin);

            // Each label is set on both branches, blank when the warehouse or location is missing,
            // so a recycled row keeps no text from its previous transaction.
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
                }            }else{
                warehouseout.setText("");
                warehouselocationout.setText("");
            }


            TextView description = convertView.findViewById(R.id.textview_description);
            // Article code and description joined with a single space by Utils.join.
            description.setText(Utils.join(" ", transaction.article.externalcode, transaction.article.description));

            TextView timestamp = convertView.findViewById(R.id.textview_timestamp);
            // The row shows only the time; the date goes to the group header.
            timestamp.setText(Constants.DATETIME_FORMAT_TIME().format(transaction.timestamp));

            TextView type = convertView.findViewById(R.id.textview_type);
            type.setText(Translation.Translate(transaction.type));

            TextView amount = convertView.findViewById(R.id.textview_amount);
            amount.setText(this.nf_out.format(transaction.amount));
        }
        return convertView;
    }

    /**
     * Header views are recycled the same way as rows.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        Transaction transaction = this.getItem(position);
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_group_header, parent, false);
        }

        if(transaction != null) {
            TextView date = convertView.findViewById(R.id.textview_group);
            date.setText(Constants.DATE_FORMAT_DATE().format(transaction.timestamp));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Transaction transaction = this.getItem(position);
        if (transaction != null) {
            // Removes the dashes from the formatted day text and parses the rest as a long, so
            // equal days give equal ids; Long.parseLong throws NumberFormatException if any other
            // non-digit character remains.
            return Long.parseLong(Constants.DATE_FORMAT_DATE().format(transaction.timestamp).replace("-", ""));
        }else{
            // A missing transaction gets header id 0.
            return 0;
        }
    }
}
