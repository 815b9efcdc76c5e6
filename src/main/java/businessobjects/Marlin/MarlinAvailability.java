/*
 * One availability slot for resources. Each getter picks between two field spellings: start before
 * StartDate, and resourcecode before ResourceId. Time-window bounds are read through null-tolerant
 * getters. getColor maps the bestoption rank to one of three theme colours.
 */
package businessobjects.Marlin;

import android.content.Context;
import android.util.TypedValue;

import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MarlinAvailability implements Marlin.IMarlinObject, Serializable {

    private static final long serialVersionUID = -7434232378223129937L;
    public String ResourceId;
    public Date StartDate;
    public Date finish;
    public Date start;
    private String Id;
    public String resourcecode;
    public List<String> resourcecodes;
    public BigDecimal traveltimetotal;
    public MarlinTimeWindow timewindow;
    public Integer bestoption;
    public Date bestproposalstart;

    @Override
    public String getId() {
        return Id;
    }

    /**
     * Prefers start and falls back to StartDate only when start is null. The end date has no
     * fallback and always comes from finish.
     */
    public Date getStartDate() {
        return start != null ? start : StartDate;
    }

    public Date getEndDate() {
        return finish;
    }

    /**
     * Returns null when there is no time window or it has no start. getTimeWindowEndDate does the
     * same for the finish.
     */
    public Date getTimeWindowStartDate() { return timewindow !=  null && timewindow.startdatetime != null ? timewindow.startdatetime : null; }

    public Date getTimeWindowEndDate() { return timewindow !=  null && timewindow.finishdatetime != null ? timewindow.finishdatetime : null; }

    public String getResource() {
        return resourcecode != null ? resourcecode : ResourceId;
    }

    /**
     * When resourcecodes is null, wraps resourcecode in an immutable one-element list. That list
     * holds a single null if resourcecode is also null.
     */
    public List<String> getResources() { return resourcecodes != null ? resourcecodes : Collections.singletonList(resourcecode); }

    /**
     * A null bestoption, or any value other than 0, 1 or 2, gives null. For example, 1 resolves
     * proposal_best_2_color. With resolveRefs false, the theme attribute must hold the colour
     * directly, because a reference would leave a resource id in data.
     */
    public Integer getColor(Context context) {
        if(bestoption == null)
            return null;
        final TypedValue typedValue = new TypedValue();
        switch(bestoption)
        {
            case 0:
                context.getTheme().resolveAttribute(R.attr.proposal_best_1_color, typedValue, false);
                break;
            case 1:
                context.getTheme().resolveAttribute(R.attr.proposal_best_2_color, typedValue, false);
                break;
            case 2:
                context.getTheme().resolveAttribute(R.attr.proposal_best_3_color, typedValue, false);
                break;
            default:
                return null;
        }
        return typedValue.data;
    }

}
