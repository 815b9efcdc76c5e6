/*
 * Base data model for a mobile task: external ids, region, SLA, details, allocations, forms, Ledo
 * items, actions and distribution. Several getters return a fresh empty object when a part is
 * missing, and the id getters prefer the external ids held in details. getFieldValues resolves
 * '|'-separated field paths against this object through ObjectUtils. Allocation paths are narrowed
 * to the current user's allocation, and "allocationduration" is computed in hours. The
 * MASRegistration persistence hooks return null at this level.
 */
package businessobjects;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Address;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.MasDistribution;
import businessobjects.MAS.Region;
import businessobjects.MAS.SLA;
import businessobjects.MAS.TaskDetails;
import businessobjects.Registration.MASRegistration;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class TaskBase extends MASRegistration implements Serializable {
    /**
     * Task class values; getTaskClass falls back to ServiceTask when taskclass is null.
     */
    public static final String BlockadeTask = "Blockade";
    public static final String ServiceTask = "Service";
    public static final String ProjectTask = "Project";
    public static final String Timesheettask = "Timesheet";
    private static final String TAG = "TaskBase";
    private static final long serialVersionUID = -8280775012794799195L;

    public String workorderid;          // Standard external workorderid
    public String taskid;               // Standard external taskid
    public String companyid;            // Standard external companyid
    public String taskclass; //Class
    public Region region; //Region
    public SLA sla;

    public TaskDetails details;             // Task details
    public List<Allocation> allocations;    // Allocated persons to this task
    public List<FormRoot> forms;            // Attached forms

    public List<Ledo> ledolist;             //Ledo list with items
    public List<MasActionType> actions;     //Task actions
    public MasDistribution distribution;

    public TaskBase() {
    }

    /**
     * Returns a new empty object on each call when the field is null, so changes made to it are
     * not kept on the task; getActions and getDetails work the same way.
     */
    public MasDistribution getDistribution() {
        return (distribution != null) ? distribution : new MasDistribution();
    }

    public List<MasActionType> getActions() {
        return (actions != null) ? actions : new ArrayList<>();
    }

    /**
     * Returns null unless details, its customer and the customer's details are all present.
     */
    public CustomerDetails getCustomerDetails() {
        return (details != null && details.getCustomer() != null && details.getCustomer().getDetails() != null) ? details.getCustomer().getDetails() : null;
    }

    /**
     * An external workorder id in details takes precedence over the field; getDetails avoids a
     * null dereference when details is missing. getTaskid follows the same rule.
     */
    public String getWorkorderid() {
        return (getDetails().getExternalworkorderid() != null) ? getDetails().getExternalworkorderid() : workorderid;
    }

    public String getTaskid() {
        return (getDetails().getExternaltaskid() != null) ? getDetails().getExternaltaskid() : taskid;
    }

    public TaskDetails getDetails() {
        return (details != null) ? details : new TaskDetails();
    }

    /**
     * Keeps the allocations whose user matches Utils.username, ignoring case. Returns an empty
     * list when there are no allocations or no logged-in user.
     */
    public List<Allocation> getOwnAllocations() {
        List<Allocation> allocationList = new ArrayList<>();

        if (allocations != null && Utils.username != null) {
            for (Allocation allocation : allocations) {
                if (allocation.externalmobileuserid.equalsIgnoreCase(Utils.username)) {
                    allocationList.add(allocation);
                }
            }
        }

        return allocationList;
    }

    /**
     * Reads details directly rather than through getDetails, so details must be non-null; the
     * customer and installation accessors below have the same precondition.
     */
    public String getProjectNumber() {
        if (details.project != null) {
            return details.project.number;
        }

        return null;
    }

    public String getCustomerExternalCode() {
        if (details.customer != null) {
            return details.customer.details.externalcode;
        }

        return null;
    }

    public String getInstallationExternalCode() {
        if (details.installation != null) {
            return details.installation.externalcode;
        }

        return null;
    }


    public Address getCustomerAddress() {
        if (details.customer != null) {
            return details.customer.details.address;
        }

        return null;
    }

    public String getAddressForHistory() {
        if (getCustomerAddress() != null) {
            return getCustomerAddress().getAddressForHistory();
        }

        return null;
    }

    // Retrieve information from fields
    public String getFieldValue(String fieldName, String format) {
        List<String> values = getFieldValues(fieldName, format);
        return ObjectUtils.concatValues(values);
    }

    /**
     * Each '|'-separated path is resolved in turn and its values are appended in path order.
     * Example: "allocation.timestamp|details.description" yields the current user's allocation
     * timestamp, followed by the values at details.description.
     */
    public List<String> getFieldValues(String fieldName, String format) {
        List<String> values = new ArrayList<>();

        // Field names are separated by '|'
        if (fieldName != null) {
            StringTokenizer st = new StringTokenizer(fieldName, "|");

            while (st.hasMoreTokens()) {
                final String fieldpath = st.nextToken();

                // Allocation fields without a selector refer to the current user's allocation
                if ((fieldpath.toLowerCase().contains("allocation.") || fieldpath.toLowerCase().contains("allocations.")) && !fieldpath.toLowerCase().contains("[")) {
                    // Drops the first segment and routes the rest through the current user's
                    // allocation, e.g. "allocation.timestamp" becomes
                    // "allocations[externalmobileuserid=username].timestamp".
                    String path = fieldpath.substring(fieldpath.indexOf(".") + 1);

                    path = Utils.join(".", "allocations[externalmobileuserid=username]", path);

                    String value = ObjectUtils.getFieldValue(path, format, true, this, fieldName);
                    values.add(value);
                } else if (fieldpath.toLowerCase().contains("allocationduration")) {
                    // Both timestamps are fetched as text at minute precision and parsed back into
                    // dates below.
                    String timestamp = ObjectUtils.getFieldValue("allocations[externalmobileuserid=username].timestamp", "dd-MM-yyyy HH:mm", false, this, fieldName);
                    String stoptimestamp = ObjectUtils.getFieldValue("allocations[externalmobileuserid=username].stoptimestamp", "dd-MM-yyyy HH:mm", false, this, fieldName);

                    String value;

                    // A missing start or stop time gives an empty value rather than a partial
                    // duration.
                    if (timestamp.isEmpty() || stoptimestamp.isEmpty()) {
                        value = "";
                    } else {
                        try {
                            Date startDate = Constants.DATE_FORMAT_DATETIME_YEAR().parse(timestamp);
                            Date endDate = Constants.DATE_FORMAT_DATETIME_YEAR().parse(stoptimestamp);

                            if (startDate != null && endDate != null) {
                                DecimalFormat df = new DecimalFormat("0.##");

                                // Duration in hours
                                Duration duration = new Duration(startDate, endDate);
                                // Milliseconds are divided by 3,600,000 to give hours at two
                                // decimals, rounded half-up, and "0.##" drops trailing zeros:
                                // 5,400,000 ms gives 1.50, printed as "1.5".
                                value = df.format(new BigDecimal(duration.getTime()).divide(new BigDecimal(3600000), 2, RoundingMode.HALF_UP));
                            } else {
                                value = "";
                            }
                        } catch (Exception e) {
                            // An unparsable timestamp also yields an empty value; it is only
                            // logged.
                            value = "";

                            LogInstrumentation.w(TAG, "Not a valid date");
                        }
                    }

                    values.add(value);
                } else {
                    // A plain path may resolve to several values, for example one per list
                    // element, and all of them are appended.
                    List<String> subValues = ObjectUtils.getFieldValues(fieldpath, format, true, this, fieldName);
                    values.addAll(subValues);
                }
            }
        }

        return values;
    }

    public boolean isBundledTask() {
        return details != null && details.bundlecode != null;
    }

    /**
     * Asks the database for unfinished tasks that share this bundle code, passing this task's _id;
     * returns null when the task is not bundled.
     */
    public List<UUID> getBundleUnfinishedTasks() {
        if (getDetails().bundlecode != null) {
            return NemoApplication.dbHelper.getBundledUnfinishedTasks(getDetails().bundlecode, _id);
        }

        return null;
    }

    // Checks that no Ledo in the list matches the given Ledo.
    public boolean notInLedoList(List<Ledo> existingLedoList, Ledo ledo) {
        // Returns true when the list or the Ledo is null. Matching uses ledoCompare, and null
        // entries in the list are skipped.
        if(existingLedoList != null && ledo != null) {
            for (Ledo loopLedo : existingLedoList) {
                if(loopLedo != null && loopLedo.ledoCompare(ledo)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Takes the task's installation, moves one level up when it has a parent, and returns that
     * installation's children. When there is no installation code or the lookup fails, it returns
     * all child installations of the customer; it returns null when there are no customer details.
     */
    public List<Installation> getInstallations() {
        CustomerDetails customerDetails = getCustomerDetails();
        Installation installation = null;

        if(customerDetails != null) {
            if(details != null && details.installation != null && details.installation.externalcode != null) {
                installation = customerDetails.getInstallationByExternalCode(details.installation.externalcode);
                if(installation != null && installation.parent != null) {
                    installation = customerDetails.getInstallationByExternalCode(installation.parent);
                }

                if(installation != null) {
                    return customerDetails.getChildInstallations(installation.externalcode);
                } else {
                    return customerDetails.getChildInstallations();
                }
            } else {
                return customerDetails.getChildInstallations();
            }
        } else {
            return null;
        }
    }

    public String getTaskClass() {
        return taskclass != null ? taskclass : ServiceTask;
    }

    /*
     * MASRegistration overrides
     */
    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        return null;
    }
}
