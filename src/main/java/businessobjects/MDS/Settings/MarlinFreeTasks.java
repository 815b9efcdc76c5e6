/*
 * Builds the parameter strings for a free-task search. These are an optional position, the region,
 * skill, preference, shift and constraint switches, an optional text query limited to the fields
 * chosen in filteroptions, and a numeric sort code. orderby holds one of the string keys below,
 * and orderBy turns it into the number sent as sorter.
 */
package businessobjects.MDS.Settings;

import android.location.Location;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MarlinFreeTasks implements Serializable {
	
	private static final long serialVersionUID = 911191583734948653L;
	
	/**
	 * Matched by an exact, case-sensitive switch on String, so orderby must use these spellings.
	 */
	private static final String ORDERBYTRAVELDURATION = "travelduration";
    private static final String ORDERBYTASKID = "taskid";
	private static final String ORDERBYPRIORITY = "priority";
    private static final String ORDERBYCREATIONDATE = "creationdate";
    private static final String ORDERBYPLANPERIODSTART = "planPeriodstart";
    private static final String ORDERBYPLANPERIODLASTSTART = "planPeriodLaststart";
    private static final String ORDERBYPLANPERIODFINISH = "planPeriodfinish";
	public Boolean ignoreregion = false;
	public Boolean ignoreskills = false;
	public Boolean ignoreresourcepreferences = false;
	public Boolean checkshift;
	public Boolean checkconstraints;
	/**
	 * Must not be null, since switching on a null String throws NullPointerException; this default
	 * and any unknown key both map to sorter 0.
	 */
	public String orderby = ORDERBYTRAVELDURATION;
	public MarlinFreeTaskQuery filteroptions = new MarlinFreeTaskQuery();
	
	/**
	 * For example "priority" gives 2, while "Priority" falls to the default and gives 0.
	 */
	private int orderBy() {
		switch (orderby) {
		case ORDERBYTASKID:
			return 1;
		case ORDERBYPRIORITY:
			return 2;
        case ORDERBYCREATIONDATE:
            return 3;
        case ORDERBYPLANPERIODSTART:
            return 4;
        case ORDERBYPLANPERIODLASTSTART:
            return 5;
        case ORDERBYPLANPERIODFINISH:
            return 6;
		default:
			return 0;
		}
	}
	
	public  ArrayList<String> createParameters(Location currentLocation, String query) {
		ArrayList<String> params = new ArrayList<String>();
		
		// The field list is built only when a query is given; otherwise it stays null and the
		// query block below is skipped.
		String searchfields = null;
        if (query!=null) {
            searchfields = filteroptions.getFields();
        }
		
		if (currentLocation != null) {
			BigDecimal latitude = BigDecimal.valueOf(currentLocation.getLatitude());
			BigDecimal longitude = BigDecimal.valueOf(currentLocation.getLongitude());
			// German formatting uses a comma as decimal separator and at most three fraction
			// digits, so 52.520008 becomes "52,52". Latitude and longitude share one entry, joined
			// by "&".
			NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.GERMAN);
            params.add("latitude=" + numberFormat.format(latitude) + "&longitude=" + numberFormat.format(longitude));
		}

		if (ignoreregion != null && ignoreregion)			params.add("ignoreregion=true");
			else											params.add("ignoreregion=false");

		if (ignoreskills != null && ignoreskills)			params.add("ignoreskills=true");
			else											params.add("ignoreskills=false");

        if (ignoreresourcepreferences != null && ignoreresourcepreferences)	params.add("ignoreresourcepreferences=true");
            else                                                            params.add("ignoreresourcepreferences=false");

        if (checkshift != null && checkshift)				params.add("checkshift=true");
			else											params.add("checkshift=false");

        if (checkconstraints != null && checkconstraints)	params.add("checkconstraints=true");
			else											params.add("checkconstraints=false");

        // The query and its field list are sent only together, and only when both are non-empty;
        // the query text is appended unencoded.
        if(!(query == null) && !query.isEmpty() && !(searchfields == null) && !searchfields.isEmpty()) {
            params.add("query="+query);
            params.add("searchfields="+searchfields);
        }

		params.add("sorter="+orderBy());
		
		return params;
	}

}
