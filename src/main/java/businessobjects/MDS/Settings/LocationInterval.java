/*
 * Holds a location priority and one interval per activity type, which getInterval looks up by the
 * exact type name.
 */
package businessobjects.MDS.Settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationInterval implements Serializable {

    public static final int HIGH_PRIORITY = 1;
    public static final int BALANCED_PRIORITY = 2;
    public static final int LOW_PRIORITY = 3;

    public int priority = BALANCED_PRIORITY;

    private int travel = 0;
    private int fetchmaterial = 0;
    private int labour = 0;
    private int administration = 0;
    private int waiting = 0;
    private int idle = 0;
    private int travelhome = 0;
    private int pause = 0;
    private int indirect = 0;
    /**
     * Gson maps the JSON key private to this field, because private is a Java keyword and cannot
     * be a field name.
     */
    @SerializedName("private")
    private int act_private = 0;

    private static final long serialVersionUID = 190657916394044320L;

    /**
     * Matching is case-sensitive: "Travel" returns travel, while "travel", an unknown name or null
     * returns 0.
     */
    public int getInterval(String activitytype){
        if (activitytype != null){
            switch (activitytype){
                case "Travel": return travel;
                case "FetchMaterial": return fetchmaterial;
                case "Labour": return labour;
                case "Administration": return administration;
                case "Waiting": return waiting;
                case "Idle": return idle;
                case "TravelHome": return travelhome;
                case "Pause": return pause;
                case "Indirect": return indirect;
                case "Private": return act_private;
            }
        }
        return 0;
    }
}
