/*
 * Keeps one shared, mutable list of MASCustomer entries behind static methods, so every caller in
 * the process sees the same adds, removes, clears and sorts. getLatestSortNumberOfThisDay walks
 * that list in its current order and stops early once a run of same-day entries ends.
 */
package businessobjects;

import businessobjects.MAS.MASCustomer;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import comparator.CustomerMaintenanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerMaintenanceSchedule {
    /**
     * getList returns this very list, so edits made through it change the shared state too.
     */
    private static final List<MASCustomer> mCustomerMaintenanceSchedule = new ArrayList<>();

    public static String lastsync =null;


    public static void clearList() {
        mCustomerMaintenanceSchedule.clear();
    }


    public static boolean isEmpty() {
        return mCustomerMaintenanceSchedule.isEmpty();
    }


    /**
     * Throws IndexOutOfBoundsException unless 0 <= location < getCount().
     */
    public static MASCustomer getAt(int location){
        return mCustomerMaintenanceSchedule.get(location);
    }


    public static void add(MASCustomer masCustomer) {
        mCustomerMaintenanceSchedule.add(masCustomer);
    }


    public static void remove(MASCustomer masCustomer) {
        mCustomerMaintenanceSchedule.remove(masCustomer);
    }


    public static void sort(int sortBy) {
        Collections.sort(mCustomerMaintenanceSchedule, new CustomerMaintenanceComparator(sortBy));
    }


    public static List<MASCustomer> getList() {
        return mCustomerMaintenanceSchedule;
    }


    public static int getCount() {
        return mCustomerMaintenanceSchedule.size();
    }

    /**
     * Returns the largest positive sortNumber among the other customers on thisDay, or 0 if there
     * is none; a null thisDay falls back to the customer's own first plan day. Example: in the
     * order A(day1, 2), B(day1, 5), C(day2), D(day1, 9) the result is 5, because C ends the run
     * before D is seen.
     */
    public static int getLatestSortNumberOfThisDay(MASCustomer customerIn, Long thisDay) {

        if(thisDay == null)
            thisDay = customerIn.firstSchedulePlanDateInstallationDay;

        int latestSortNumber = 0;
        boolean sameDay = false;

        for (MASCustomer customer : mCustomerMaintenanceSchedule) {
            if(customerIn.externalcode.equalsIgnoreCase(customer.externalcode)) {
                continue;
            }

            if(thisDay.equals(customer.firstSchedulePlanDateInstallationDay)) {

                // Entries with sortNumber 0 or less neither count nor start a same-day run.
                if(customer.sortNumber > 0) {
                    if (customer.sortNumber > latestSortNumber) {
                        latestSortNumber = customer.sortNumber;
                    }
                    sameDay = true;
                }
            } else if (sameDay) {
                LogInstrumentation.i("jjo","getLatestSortNumberOfThisDay, break.");
                break;
            }

        }

        LogInstrumentation.i("jjo","getLatestSortNumberOfThisDay: "+latestSortNumber);

        return latestSortNumber;
    }
}
