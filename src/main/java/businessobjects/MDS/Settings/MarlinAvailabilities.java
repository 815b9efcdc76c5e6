/*
 * Holds planning switches and turns them into lists of "key=value" strings for three kinds of
 * requests: availability proposals, allocations and freeing a task. Each builder returns a new
 * list, only reads the fields and leaves them unchanged, so one settings object can serve many
 * calls. A null Boolean switch reads as false. Apart from the optional entries, every switch
 * yields an explicit "=true" or "=false" entry, so the receiver always sees each key.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class MarlinAvailabilities implements Serializable {
	
	private static final long serialVersionUID = 190657916394044320L;
	
	public Boolean bestfitproposal = false;
	/**
	 * Read only by createAllocationParameters; createProposalParameters takes the mobile-user
	 * choice as its argument instead.
	 */
	public Boolean ignoremobileusercheck = false;
	public Boolean ignoremobileusercheck_switch = false;
	public Boolean ignoremobileusercheck_switch_checked = true;
	
	/**
	 * These switches have no default and stay null until assigned; the builders send null as
	 * "=false".
	 */
	private Boolean checkconstraints;
	private Boolean updateappointment;
	private Boolean checktimestamp;
	private Boolean setfixedresource;
	private Boolean updatetaskstate;
	private Boolean applytravel;
	private Boolean checkpast;
	private Boolean checkshift;
	private Boolean checkskill;
	public Boolean checkregion;
	private Boolean checkplanrange;
    private Boolean checktaskperiod;
    private Boolean checkpreferredresource;
    private Boolean checkavoidedresource;
    private Boolean checkfixeddatetime;
    private Boolean checktaskoverlap;
    private Boolean checkblockadeoverlap;
    
    public Boolean oldtaskproposal;
    public VisitTimeDuration visittimeduration;

    /**
     * The list always starts with applytimewindows=true and ends with twelve switch entries,
     * applytravel through checkplanrange. Its size is therefore 13, plus one for a positive
     * forcedDuration and one more when ignoreMobileuser is true.
     */
    public ArrayList<String> createProposalParameters(BigDecimal forcedDuration, boolean ignoreMobileuser) {
        ArrayList<String> params = new ArrayList<>();
        
        params.add("applytimewindows=true");

        // Only a strictly positive duration is sent; null, zero or negative omits the key.
        // toPlainString avoids exponent notation, so a value built from "1E+2" is sent as
        // forcedduration=100.
        if (forcedDuration != null && forcedDuration.compareTo(new BigDecimal(0)) > 0) {
            params.add("forcedduration="+forcedDuration.toPlainString());
        }

        // Only the true case adds an entry; unlike createAllocationParameters, there is no
        // explicit false.
        if(ignoreMobileuser)
            params.add("ignoreMobileUserCheck=true");

		// The null check comes first so a null Boolean is never unboxed, which would throw
		// NullPointerException.
		if (applytravel != null && applytravel)		params.add("applytravel=true");
			else										params.add("applytravel=false");
		
		if (checkpast != null && checkpast)		params.add("checkpast=true");
			else									params.add("checkpast=false");
		
		if (checkshift != null && checkshift)	params.add("checkshift=true");
			else									params.add("checkshift=false");
		
		if (checkskill != null && checkskill)	params.add("checkskill=true");
			else									params.add("checkskill=false");
		
		if (checkregion != null && checkregion) params.add("checkregion=true");
		    else                                    params.add("checkregion=false");
		
		if (checktaskperiod != null && checktaskperiod)	params.add("checktaskperiod=true");
			else                                        params.add("checktaskperiod=false");
		
		if (checkpreferredresource != null && checkpreferredresource)	params.add("checkpreferredresource=true");
			else                                        params.add("checkpreferredresource=false");
		
		if (checkavoidedresource != null && checkavoidedresource)	params.add("checkavoidedresource=true");
			else                                        params.add("checkavoidedresource=false");
		
		if (checkfixeddatetime != null && checkfixeddatetime) params.add("checkfixeddatetime=true");
            else                                            params.add("checkfixeddatetime=false");

		if (checktaskoverlap != null && checktaskoverlap)	params.add("checktaskoverlap=true");
			else                                            params.add("checktaskoverlap=false");

        if (checkblockadeoverlap != null && checkblockadeoverlap)	params.add("checkblockadeoverlap=true");

        else                                            	params.add("checkblockadeoverlap=false");
		
		if (checkplanrange != null && checkplanrange)	params.add("checkplanrange=true");
			else										params.add("checkplanrange=false");

        return params;
    }
    
    /**
     * Returns nine entries, or ten with a positive forcedDuration. For isReallocation=false, no
     * duration and every switch null, all nine entries end in "=false".
     */
    public ArrayList<String> createAllocationParameters(BigDecimal forcedDuration, boolean isReallocation) {
        ArrayList<String> params = new ArrayList<>();
        
        // createcopy and isreallocation always carry the same value.
        if (isReallocation) {
            params.add("createcopy=true");
            params.add("isreallocation=true");
        }
        else {
            params.add("createcopy=false");
            params.add("isreallocation=false");
        }

        if (forcedDuration != null && forcedDuration.compareTo(new BigDecimal(0)) > 0) {
            params.add("forcedduration="+forcedDuration.toPlainString());
        }

		if (checkconstraints != null && checkconstraints)		params.add("checkconstraints=true");
			else													params.add("checkconstraints=false");

        // This field is public and defaults to false, but a caller may still set it to null, hence
        // the check.
        if (ignoremobileusercheck != null && ignoremobileusercheck)       params.add("ignoreMobileUserCheck=true");
        else                                                              params.add("ignoreMobileUserCheck=false");

		if (updateappointment != null && updateappointment)		params.add("updateappointment=true");
			else													params.add("updateappointment=false");
		
		if (checktimestamp != null && checktimestamp)			params.add("checktimestamp=true");
			else													params.add("checktimestamp=false");
		
		if (updatetaskstate != null && updatetaskstate)			params.add("updatetaskstate=true");
			else													params.add("updatetaskstate=false");
		
		if (setfixedresource != null && setfixedresource)		params.add("setfixedresource=true");
			else													params.add("setfixedresource=false");
		
		if (checkplanrange != null && checkplanrange)			params.add("checkplanrange=true");
			else													params.add("checkplanrange=false");

        return params;
    }

    /**
     * Takes no arguments and reads no field; returns the same four constant entries in this order
     * on every call.
     */
    public ArrayList<String> createFreeTaskParameters() {
        ArrayList<String> params = new ArrayList<>();

        params.add("checkfixeddatetime=false");
        params.add("updateappointment=false");
        params.add("ignoredatetime=true");
        params.add("stateid=30");

        return params;
    }
}
