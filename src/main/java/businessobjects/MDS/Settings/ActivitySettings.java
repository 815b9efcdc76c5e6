/*
 * Holds one ActivitySetting for each known activity kind, plus an optional maximum duration.
 * getActivitySetting maps an activity name to its setting, and getColor uses that lookup to read
 * the colour from the setting it finds.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class ActivitySettings implements Serializable {
    private static final long serialVersionUID = -7887761150788071565L;
    Integer max_duration;

    /**
     * Each setting is created eagerly and is final, so a listed name never yields a null setting.
     */
    private final ActivitySetting administration = new ActivitySetting();
    private final ActivitySetting indirect = new ActivitySetting();
    private final ActivitySetting travelhome = new ActivitySetting();
    private final ActivitySetting waiting = new ActivitySetting();
    private final ActivitySetting endworkingday = new ActivitySetting();
    private final ActivitySetting pause = new ActivitySetting();
    private final ActivitySetting fetchmaterial = new ActivitySetting();
    private final ActivitySetting travel = new ActivitySetting();
    private final ActivitySetting labour = new ActivitySetting();
    private final ActivitySetting privateactivity = new ActivitySetting();
    private final ActivitySetting idle= new ActivitySetting();

    /**
     * Matching is exact and case-sensitive, so "labour" returns null while "Labour" returns the
     * labour setting. Any name not listed also returns null, and the label "Private" maps to the
     * privateactivity field. A null argument throws NullPointerException, because a switch on a
     * null String does.
     */
    public ActivitySetting getActivitySetting(String pActivityName){
        switch (pActivityName){
            case "Administration":
                return administration;
            case "Indirect":
                return indirect;
            case "TravelHome":
                return travelhome;
            case "Waiting":
                return waiting;
            case "EndWorkingDay":
                return endworkingday;
            case "Pause":
                return pause;
            case "FetchMaterial":
                return fetchmaterial;
            case "Travel":
                return travel;
            case "Labour":
                return labour;
            case "Private":
                return privateactivity;
            case "Idle":
                return idle;
            default:
                return null;
        }
    }

    /**
     * An unknown name gives null; otherwise returns the colors field of the setting found.
     */
    public ActivityColor getColor(String pActivityName){
        ActivitySetting activitySetting = getActivitySetting(pActivityName);

        return activitySetting != null ? activitySetting.colors : null;
    }
}
