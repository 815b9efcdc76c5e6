/*
 * Renders article registrations as list rows showing warehouse and location names, an approval
 * icon, an optional total price, article code and description, amount and comments. When the
 * warehouse-choice setting is on, the constructor loads all Warehouse records once, and getView
 * resolves each row's warehouse and location codes against that list to readable names. getItems
 * returns the list passed to the constructor.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.MDS.WarehouseLocation;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class MaterialAdapter extends ArrayAdapter<ArticleRegistration>{

	private final LayoutInflater inflater;
	/**
	 * Loaded only when the warehouse-choice setting is on at construction; getView reads it behind
	 * the same setting check.
	 */
	private List<Warehouse> allwarehouses;
	private List<ArticleRegistration> mMaterials;

	public MaterialAdapter(Context context, List<ArticleRegistration> objects) {
		super(context, R.layout.list_item_material, objects);
		if(NemoApplication.getSettings().chooseWarehouse().enabled()) {
			allwarehouses = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);
		}
		this.mMaterials = objects;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ArticleRegistration materialregistration = this.getItem(position);

		if(convertView == null) { 
			convertView = this.inflater.inflate(R.layout.list_item_material, parent, false);
		}

		if(materialregistration != null) {

			if(NemoApplication.getSettings().chooseWarehouse().enabled()) {
				String wareHouseCode = materialregistration.warehouseid;
				String wareHouseLocationCode = materialregistration.warehouselocation;
				String header = null;
				String subHeader = null;
				// Warehouses match on the exact external code and locations on the code ignoring
				// case; the first match wins and ends the search.
				if(wareHouseCode != null) {
					for(Warehouse mWarehouse : allwarehouses){
						if(mWarehouse.getExternalcode() != null) {
							if(mWarehouse.getExternalcode().equals(wareHouseCode)) {
								header = mWarehouse.getName();
								if(mWarehouse.warehouselocations != null && wareHouseLocationCode != null) {
									for(WarehouseLocation mWarehouseLocation : mWarehouse.warehouselocations) {
										if(mWarehouseLocation.externalcode != null && mWarehouseLocation.externalcode.equalsIgnoreCase(wareHouseLocationCode)) {
											subHeader = mWarehouseLocation.name;
											break;
										}
									}
								}
								break;
							}
						}
					}
				}

				TextView textview_header = convertView.findViewById(R.id.textview_warehouse);
				if(header != null) {
					textview_header.setText(header);
				}
				else {
					// With no matching warehouse, the raw code is shown, or empty text when the
					// row has no code.
					String newHeader = "";
					if(wareHouseCode != null)
						newHeader = wareHouseCode;
					textview_header.setText(newHeader);
				}

				// The location line is visible only when a location name was resolved, so a
				// recycled row loses an old location.
				if(subHeader != null) {
					TextView textview_subHeader = convertView.findViewById(R.id.textview_warehouselocation);
					textview_subHeader.setText(subHeader);
					convertView.findViewById(R.id.textview_warehouselocation).setVisibility(View.VISIBLE);
				}
				else {
					convertView.findViewById(R.id.textview_warehouselocation).setVisibility(View.GONE);
				}
			}

			convertView.findViewById(R.id.icon).setVisibility(materialregistration.getIsApproved() ? View.VISIBLE : View.GONE);

			if(NemoApplication.getSettings().showArticlePrices()) {
				try {
					// The total is amount times article price, with a missing price counted as
					// zero. For example, amount 3 at price 2.5 shows 7.50 after the currency
					// symbol, with two decimals and no grouping separator.
					BigDecimal price = materialregistration.amount.multiply(materialregistration.article.price != null ? materialregistration.article.price : new BigDecimal("0"));
					DecimalFormat priceFormat = new DecimalFormat("0.00");
					priceFormat.setGroupingUsed(false);
					TextView totalTextView = convertView.findViewById(R.id.textview_total);
					totalTextView.setText(Utils.join(" ", Translation.Translate(this.getContext(), R.string.currency_symbol), priceFormat.format(price)));
				}
				catch(Exception e) {}
			}
			else {
				convertView.findViewById(R.id.textview_total).setVisibility(View.GONE);
			}

			// The external code is put in front only when it has at most 15 characters; a longer
			// or missing code leaves just the description.
			if(materialregistration.article.externalcode != null && materialregistration.article.externalcode.length() <= 15) {
				TextView description = convertView.findViewById(R.id.textview_description);
				description.setText(Utils.join(" ", materialregistration.article.externalcode, materialregistration.article.description));
			}
			else {
				TextView description = convertView.findViewById(R.id.textview_description);
				description.setText(materialregistration.article.description);
			}

			// Shows at most two decimals and drops trailing zeros, so 2.50 appears as 2.5 and 3 as
			// 3.
			DecimalFormat nf = new DecimalFormat("#.##");
			nf.setGroupingUsed(false);
			((TextView)convertView.findViewById(R.id.textview_amount)).setText(nf.format(materialregistration.amount));

			// Comments are shown only when present and hidden otherwise.
			if(materialregistration.comments != null) {
				((TextView)convertView.findViewById(R.id.textview_comments)).setText(materialregistration.comments);
				convertView.findViewById(R.id.textview_comments).setVisibility(View.VISIBLE);
			}
			else {
				convertView.findViewById(R.id.textview_comments).setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	public List<ArticleRegistration> getItems() {
		return mMaterials;
	}

}
