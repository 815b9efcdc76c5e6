/*
 * Stores an MDS customer in the "customer" SQLite table as a few indexed columns plus a full Gson
 * JSON copy, and rewrites or removes the customer's installation rows at the moment the statement
 * is bound. The other methods read and move the planning dates of installations that have a
 * "Reiniging" maintenance schedule, using the year, week and weekday from the default Calendar.
 * They also map a 1-based sort number to a half-hour opening-time slot that repeats every 24
 * weeks. getSortNumberFromVisitingHours fills sortNumber, and updateVisitingHoursBySortNumber
 * later reads it, so the first must run before the second.
 * getFirstOrSameWeekInstallationSchedulePlanDate gives the anchor date that updateAllInstallations
 * shifts.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.CustomerBase;
import businessobjects.Exclude;
import businessobjects.MAS.Address;
import businessobjects.MAS.Contract;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MaintenanceSchedule;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Customer record that the MAS persistence code writes through getQuery and bindStatement, and
 * reads back through getInstance.
 */
public class MDSCustomer extends CustomerBase implements MAS.IMASObject, Serializable {
    private static final long serialVersionUID = -429886403323847146L;

    public String       commercenr;
    public String       region;
    public Contract     contract;
    public String       vatnr;
    public String       companyid;
    public Address      invoiceaddress;
    public VisitingHours    visitinghours;
    public Address      visitaddress;

    @Exclude
    public String       lastCleaningDate;
    /**
     * A 1-based half-hour slot of the day: slot 1 is 00:00, slot 3 is 01:00 and slot 5 is 02:00.
     * Zero means cleared.
     */
    @Exclude
    public int          sortNumber;

    /**
     * The plan day written as yyyyMMdd digits and read as a number. It is set only when a plan
     * date falls in the requested week, and it keeps its old value otherwise.
     */
    @Exclude
    public Long             firstSchedulePlanDateInstallationDay;

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        _id = id;
    }

    /**
     * The statement has eleven placeholders, and their order must match the bind indexes used in
     * bindStatement.
     */
    @Override
    public String getQuery(){
        if(isDeleted())
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        else
            return "Insert or Replace into " + getTable() + " (_id, name, externalcode, addressname, street, city, number, zipcode, addition, debtornr, json) values(?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        // The installation rows are changed here, when the statement is bound, not when it runs. A
        // delete removes the customer's installations first.
        if(isDeleted()) {
            statement.bindString(1,_id.toString());
            NemoApplication.dbHelper.removeInstallations(_id);
            return statement;
        }
        else{
            statement.bindString(1,_id.toString());
            // Null values become empty strings because Android's bindString rejects null.
            statement.bindString(2, this.name != null ? this.name : "");
            statement.bindString(3, this.externalcode != null ? this.externalcode : "");

            // The addressname column prefers the visit address name, then the main address name,
            // then an empty string.
            if(visitaddress != null && visitaddress.name != null)
                statement.bindString(4, visitaddress.name);
            else
                statement.bindString(4, address != null && address.name != null ? address.name : "");

            if(address != null) {
                statement.bindString(5, address.street != null ? address.street: "");
                statement.bindString(6, address.city != null ? address.city: "");
                // When an address exists but has no house number, 1 is stored. When there is no
                // address at all, -1 is stored.
                statement.bindLong(7, address.nr!= null ? address.nr.intValue(): 1);
                statement.bindString(8, address.zipcode != null ? address.zipcode: "");
                statement.bindString(9, address.nraddition != null ? address.nraddition: "");
            } else {
                statement.bindString(5, "");
                statement.bindString(6, "");
                statement.bindLong(7, -1);
                statement.bindString(8, "");
                statement.bindString(9, "");
            }
            statement.bindString(10,debtornr != null ? debtornr: "");
            // getInstance rebuilds the whole customer from this JSON column alone.
            statement.bindString(11, com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(Utils.getGson(true), this));

            // When installations is null, the existing installation rows are left untouched.
            // Otherwise they are deleted, and each installation is stamped with this customer's id
            // and stored again.
            if(installations != null) {
                NemoApplication.dbHelper.removeInstallations(_id);
                for(Installation installation : installations)
                    installation.customer_id = _id;
                NemoApplication.dbHelper.replaceObjects(installations);
            }

            return statement;
        }
    }

    /**
     * Chooses between the delete path and the insert-or-replace path in getQuery and
     * bindStatement.
     */
    @Exclude
    private boolean _deleted;
    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    /**
     * A static method, so getQuery here always resolves to this table. A subclass has to override
     * getQuery to use its own table.
     */
    public static String getTable() {
        return "customer";
    }

    public static String getSyncPath() {
        return "customer";
    }

    /**
     * The Gson type token used to read a JSON array into a list of customers.
     */
    public static Type getTypeForList() {
        return new TypeToken<List<MDSCustomer>>(){}.getType();
    }

    public static MDSCustomer getInstance(Cursor cursor) {
        return com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(Utils.getGson(true), NemoDbAdapter.getFieldString(cursor, "json"), MDSCustomer.class);
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    /**
     * Neem de schedules over van de installaties van de opgegeven klant met dezelfde externalcode.
     * @param customer MDS-klant met installaties
     */
    public void getInstallationsSchedulesFrom(MDSCustomer customer){
        // Nothing is copied when either customer lacks an installation list.
        if (customer == null || customer.installations == null || (this.installations == null) ){
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getInstallationsSchedulesFrom (CAN'T update Schedule)" + customer + ", installaties: " + installations);
            return;
        }
        // Every pair of installations with the same externalcode, ignoring case, is matched. When
        // the source list holds a code twice, the later schedule wins. The schedule object is
        // shared, not copied.
        for (Installation installationFROMWSS : customer.installations) { // Voor elke installatie van de opgegeven klant..
            for( Installation installation : this.installations){ // Zoek de installatie met dezelfde externalcode
                if( installation.externalcode.equalsIgnoreCase(installationFROMWSS.externalcode)){
                    installation.schedule = installationFROMWSS.schedule;
                }
            }
        }
    }

    /**
     * Neem de bezoektijden van de opgegeven klant over als die openingstijden bevatten.
     * @param customer MDS-klant
     */
    public void getVisitingHoursOpeningTimesFromReport(MDSCustomer customer){
        if (customer == null) return;
        if (customer.visitinghours == null) return;
        // Replaces this customer's visiting hours with the other customer's object only when it
        // has at least one opening time. An empty report leaves the current visiting hours in
        // place.
        if(!customer.visitinghours.openingtimes.isEmpty()){
            this.visitinghours = customer.visitinghours;
        }
    }

    /**
     * Geef openingtijd terug
     * @return date-time of null
     */
    public Date getOpeningTimeStart(){
        if(this.visitinghours != null && this.visitinghours.openingtimes != null && this.visitinghours.openingtimes.size() > 0){
            // This is the first entry in the list, not the earliest start time.
            return this.visitinghours.openingtimes.get(0).start;
        }
        return null;
    }

    /**
     * Geeft de eerste geplande installation maintenance schedule datum van de weeknr.
     * @param weekNr weeknummer of null voor de eerste datum
     * @return Date or null
     */
    public Date getFirstOrSameWeekInstallationSchedulePlanDate(Integer weekNr) {

        // Walks the installations in list order, skipping those without a "Reiniging" schedule or
        // a schedule day. It uses the planned date, or else the start time. With weekNr null it
        // returns the first such date. Otherwise it stops at the first date in that week and
        // records its day in firstSchedulePlanDateInstallationDay. Example: dates in weeks 10, 14
        // and 18 with weekNr 14 return the week-14 date. With weekNr 20 nothing matches, so the
        // week-18 date is returned.
        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        Date firstSchedulePlanDate = null;
        if( installations == null ){
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getFirstInstallationSchedulePlanDate: No installations? customer: " + name);
            return null;
        }
        for( Installation installation: installations){
            if (installation.getMaintenanceSchedule("Reiniging") != null) {
                if( installation.schedule != null && installation.schedule.dag != null) {
                    if (installation.schedule.dag.gepland != null) {
                        firstSchedulePlanDate = installation.schedule.dag.gepland;
                        if (weekNr != null) {
                            BigDecimal weekNumber = getWeekNumberFromGepland(installation.schedule.dag.gepland);

                            if (weekNr == weekNumber.intValue()) {
                                firstSchedulePlanDateInstallationDay = Long.valueOf(newDateFormat.format(installation.schedule.dag.gepland));
                                break;
                            }
                        }
                        else break;
                    } else if (installation.schedule.dag.begintijd != null) {
                        firstSchedulePlanDate = installation.schedule.dag.begintijd;
                        if (weekNr != null) {
                            BigDecimal weekNumber = getWeekNumberFromGepland(firstSchedulePlanDate);
                            if (weekNr == weekNumber.intValue()) {
                                firstSchedulePlanDateInstallationDay = Long.valueOf(newDateFormat.format(installation.schedule.dag.begintijd));
                                break;
                            }
                        }
                        else break;
                    } else {
                        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","NO DATE.");
                    }
                }
            }
        }
        return firstSchedulePlanDate;
    }

    /**
     * Returns the start of the first "Reiniging" schedule in list order, or null when no
     * installation has one.
     */
    public Date getFirstInstallationMaintenanceSchedulePlanDate() {
        Date firstSchedulePlanDate = null;

        for( Installation installation : installations){
            if (installation.getMaintenanceSchedule("Reiniging") != null) {
                MaintenanceSchedule schedule = installation.getMaintenanceSchedule("Reiniging");
                if (schedule != null) {
                    firstSchedulePlanDate = schedule.start;
                    break;
                }
            }
        }
        return firstSchedulePlanDate;
    }


    /**
     * WEEK_OF_YEAR follows the device locale's first day of the week and first-week rules.
     */
    public BigDecimal getWeekNumberFromGepland(Date gepland) {
        // weeknummer berekenen
        Calendar cal = Calendar.getInstance();
        cal.setTime(gepland);
        return new BigDecimal( cal.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * This is the calendar year, which can differ from the week's year. A late-December date can
     * already be in week 1.
     */
    public BigDecimal getYearFromGepland(Date gepland) {
        // jaar berekenen
        Calendar cal = Calendar.getInstance();
        cal.setTime(gepland);
        return new BigDecimal( cal.get(Calendar.YEAR));
    }

    /**
     * Pas alle geplande installaties aan.
     * Zoek de installaties die op dezelfde dag gepland staan als de eerste planningsdatum van de week
     * en verschuif hun planningsdatum naar het opgegeven jaar, weeknummer en dag van de week.
     * @param newWeekNumber nieuw weeknummer
     * @param planDayOfWeek nieuwe dag van de week
     * @param year nieuw jaar
     * @param weekNumber weeknummer van de huidige planning
     */
    public void updateAllInstallations(BigDecimal newWeekNumber, Integer planDayOfWeek, BigDecimal year, int weekNumber) {
        // The anchor is the date of the first installation in the given week. The year, week and
        // weekday shifts are all measured against it. Example: an anchor on Tuesday (3) of week
        // 10, with newWeekNumber 12 and planDayOfWeek 5, gives shiftWeek 2 and shiftDayOfWeek 2.
        // The new date is then the Thursday of week 12, at the anchor's time of day.
        Date firstSchedulePlanDate = getFirstOrSameWeekInstallationSchedulePlanDate(weekNumber);

        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String planDateDayString = newDateFormat.format(firstSchedulePlanDate);

        Calendar calendar = Calendar.getInstance(); // voor verschuiving van jaar, weeknummer en dag
        calendar.setTime(firstSchedulePlanDate);

        int shiftWeek = 0;
        if( newWeekNumber != null){
            // verschuiving in weken
            shiftWeek = newWeekNumber.subtract(getWeekNumberFromGepland(firstSchedulePlanDate)).intValue();
        }
        int shiftYear = 0;
        if( year != null){
            // verschuiving in jaren
            Calendar cal = Calendar.getInstance();
            cal.setTime(firstSchedulePlanDate);
            shiftYear = year.subtract(BigDecimal.valueOf(cal.get(Calendar.YEAR))).intValue();
        }
        int shiftDayOfWeek = 0;
        if( planDayOfWeek != null){
            int planDay = planDayOfWeek;
            shiftDayOfWeek = planDay - getDayOfWeekFromGepland(firstSchedulePlanDate);
        }
        // When all three shifts are zero, no installation is touched.
        if( shiftWeek != 0 || shiftDayOfWeek != 0 || shiftYear != 0) {

            // verschuif de eerste maintenance schedule naar jaar, weeknummer en dag
            if (shiftYear != 0)
                calendar.add(Calendar.YEAR, shiftYear);
            if( shiftWeek != 0)
                calendar.add(Calendar.WEEK_OF_YEAR, shiftWeek);
            if (shiftDayOfWeek != 0)
                calendar.add(Calendar.DAY_OF_WEEK, shiftDayOfWeek);

            Date newDate = calendar.getTime();
            // Only installations whose planned date is on the same calendar day as the anchor are
            // moved, and they all get the same new date. Installations dated only by their start
            // time are not moved.
            for (Installation installation : installations) {
                if (installation.getMaintenanceSchedule("Reiniging") != null) {
                    if( installation.schedule != null && installation.schedule.dag != null) {
                        if( installation.schedule.dag.gepland != null){
                            String targetDateDay = newDateFormat.format(installation.schedule.dag.gepland);
                            if (planDateDayString.equalsIgnoreCase(targetDateDay)) {
                                if (shiftWeek != 0 || shiftYear != 0){
                                    int weekY = calendar.get(Calendar.YEAR);
                                    // The week string is the shifted year followed by the week
                                    // with no decimals or padding, so week 7 adds one digit and
                                    // week 12 adds two.
                                    installation.schedule.dag.setWeek(String.format("%d%.0f", weekY ,newWeekNumber));
                                }

                                installation.schedule.dag.setGepland(newDate);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Geef installatie terug
     * @param externalcode
     * @return installatie of null
     */
    public Installation getInstallationByExternalcode(String externalcode) {
        // Returns the first installation whose externalcode matches, ignoring case.
        for(Installation installation : installations) {
            if(installation.externalcode.equalsIgnoreCase(externalcode))
                return installation;
        }
        return null;
    }


    /**
     * Geef de dag van de week van de planningsdatum terug.
     * @param gepland
     * @return Calendar.DAY_OF_WEEK (1 = zondag)
     */
    public int getDayOfWeekFromGepland(Date gepland) {
        // Returns Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday. The log lines do not
        // affect the result.
        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        Calendar now = Calendar.getInstance();
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getDayOfWeekFromGepland, plandate: " + newDateFormat.format(gepland));
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getDayOfWeekFromGepland, now: " + newDateFormat.format(now.getTime()));
        now.setTime(gepland);
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getDayOfWeekFromGepland, after setting plandate: " + newDateFormat.format(now.getTime()));
        Integer day = now.get(Calendar.DAY_OF_WEEK);
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","getDayOfWeekFromGepland, DAY_OF_WEEK: " + day);
        return day;
    }

    /**
     * Verwijder de openingstijd die in hetzelfde 24-weken interval valt als de opgegeven datum.
     */
    public void removeOpeningtime(Date firstSchedulePlanDate){
        Calendar calendar = Calendar.getInstance();
        // sortNumber is cleared even when the method returns early on a null date or on empty
        // visiting hours.
        sortNumber = 0; // sortnummer wissen
        if( firstSchedulePlanDate == null ) return;
        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String planDateDayString = newDateFormat.format(firstSchedulePlanDate);
        calendar.setTime(firstSchedulePlanDate);
        int weekdate = calendar.get(Calendar.WEEK_OF_YEAR);
        int yeardate = calendar.get(Calendar.YEAR);
        if( visitinghours == null) return;
        if( visitinghours.openingtimes.isEmpty()) return;

        OpeningTime ot24;
        // At most one opening time is removed: the first one whose start week lies in the 24-week
        // interval of the given date.
        for( Iterator<OpeningTime> it = visitinghours.openingtimes.iterator(); it.hasNext();){
            ot24 = it.next();
            calendar.setTime(ot24.start);
            int weekot = calendar.get(Calendar.WEEK_OF_YEAR);
            int yearot = calendar.get(Calendar.YEAR);
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev removeOpeningtime", "weekFromOldDate: " + weekdate + ", weekFromOpeningtime: " + weekot);

            if ( WeekIn24WeekInterval(weekdate, yeardate,  weekot, yearot)) {
                com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","removeOpeningtime!!!");
                // The item is removed through the list, not the iterator, so calling it.next()
                // afterwards would throw ConcurrentModificationException.
                visitinghours.openingtimes.remove(ot24);
                break; // de lijst is gewijzigd, niet verder itereren
            }

        }

    }

    /**
     * alle OPENINGSTIJDEN ook verwijderen
     */
    public void removeAllOpeningtimes(){
            // Clears all visiting hours and the sort number together, so the sort number is not
            // left pointing at opening times that are gone.
            visitinghours = null;
            sortNumber = 0; //Clear the sortnumber...
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","### removeAllOpeningtimes: gooi visitinghours leeg!");
    }

    /**
     * Pas de openingstijd in hetzelfde 24-weken interval aan volgens het sortnummer
     * en verplaats de installaties die op die dag gepland staan naar de nieuwe starttijd.
     * @param firstSchedulePlanDate  Date()
     */
    public void updateVisitingHoursBySortNumber(Date firstSchedulePlanDate){
        // Reuses the last opening time that lies in the same 24-week interval, or creates one that
        // repeats every 24 weeks. When one is reused, its start day becomes the anchor, so
        // installations planned on the old opening-time day move with it. The time comes from
        // sortNumber and the day from the anchor. The opening time lasts 30 minutes and is
        // appended to the end of the list.
        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
        final SimpleDateFormat newDateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String planDateDayString = newDateFormat2.format(firstSchedulePlanDate);
        calendar.setTime(firstSchedulePlanDate);
        int weekdate = calendar.get(Calendar.WEEK_OF_YEAR);
        int yeardate = calendar.get(Calendar.YEAR);
        if( visitinghours == null){
            visitinghours = new VisitingHours();
        }


        OpeningTime ot24;

        if( visitinghours.openingtimes.isEmpty()){
            ot24 = new OpeningTime();
            ot24.repetition.weekinterval = 24;
        } else {
            OpeningTime ot24found = null;
            for (OpeningTime ot : visitinghours.openingtimes) {
                calendar.setTime(ot.start);
                int weekot = calendar.get(Calendar.WEEK_OF_YEAR);
                int yearot = calendar.get(Calendar.YEAR);

                if ( WeekIn24WeekInterval(weekdate, yeardate,  weekot, yearot)){
                    ot24found = ot;
                    planDateDayString = newDateFormat2.format(ot24found.start);// Laatste openingstijd met zelfde interval wordt gepakt
                    firstSchedulePlanDate = ot24found.start; // Laatste binnen zelfde periode aanpassen
                }
            }
            if( ot24found == null){
                ot24 = new OpeningTime();
                ot24.repetition.weekinterval = 24;
            }else {
                // Removing the opening time and adding it back later places the edited entry last
                // in the list.
                visitinghours.openingtimes.remove(ot24found); // bestaande ot uit de lijst halen want...
                ot24 = ot24found; // worden bewerkt en aan de lijst toegevoegd
            }
        }


        int hour = 0;
        int minute = 0;
        // Example: sortNumber 5 gives 120 minutes, which is 02:00. sortNumber 4 gives 90 minutes,
        // which is 01:30.
        long minutes = (sortNumber - 1) * 30L; // sortnummer naar minuten
        minute = (int)(minutes % 60);
        hour = (int) (minutes / 60);
        
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","updateVisitingHoursBySortNumber,  hour: " + hour + ", minute: " + minute);

        Calendar c = Calendar.getInstance();
        c.setTime(firstSchedulePlanDate);
	    // zet uur en minuut volgens het sortnummer, behoud de rest.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        ot24.start = c.getTime();
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","updateVisitingHoursBySortNumber, openingtime.start: " + newDateFormat.format(ot24.start));

        c = Calendar.getInstance();
        c.setTime(ot24.start);
        // The opening time always ends 30 minutes after it starts, one slot long.
        c.add(Calendar.MINUTE, 30);
        ot24.finish =c.getTime();


        if(ot24.repetition == null){
            ot24.repetition = new Repetition();
        } else {
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","updateVisitingHoursBySortNumber, repetition: " + ot24.repetition.logDays());
        }
        // The day is taken from the start time. Subtracting 1 maps Sunday to 0
        // and Saturday to 6.
        c.setTime(ot24.start);
        int day = c.get(Calendar.DAY_OF_WEEK);// 1 = zondag
        com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev","updateVisitingHoursBySortNumber, day: " + day + " add -1...");
        ot24.repetition.setDay(day -1, true);


        visitinghours.openingtimes.add(ot24);


        // Installations planned on the anchor day move to the new start, which carries both the
        // date and the slot time.
        for (Installation installation : installations) {
            if (installation.getMaintenanceSchedule("Reiniging") != null) {
                if (installation.schedule != null && installation.schedule.dag != null) {
                    if (installation.schedule.dag.gepland != null) {
                        String targetDateDay = newDateFormat2.format(installation.schedule.dag.gepland);
                        if (planDateDayString.equalsIgnoreCase(targetDateDay))  // zelfde installatie
                        {
                            installation.schedule.dag.setGepland(ot24.start);
                        }
                    }
                }
            }
        }

    }

	/**
	 * Bepaal het sortnummer uit de openingstijd in hetzelfde 24-weken interval.
	 */
	public void getSortNumberFromVisitingHours(int weekdate, int yeardate){
        // Does the reverse of the slot mapping in updateVisitingHoursBySortNumber. Example: a
        // start at 02:15 is 135 minutes, 135 / 30 = 4, so sortNumber is 5. The first matching
        // opening time wins. When none matches, sortNumber keeps its value, and opening times
        // without a start are skipped.
        Calendar calendar = Calendar.getInstance();
        if( this.visitinghours == null) return;
        if( this.visitinghours.openingtimes == null) return;

        OpeningTime ot24;
        for( Iterator<OpeningTime> it = this.visitinghours.openingtimes.iterator(); it.hasNext();){
            ot24 = it.next();

            if(ot24.start == null)
                continue;
            calendar.setTime(ot24.start);
            int weekot = calendar.get(Calendar.WEEK_OF_YEAR);
            int yearot = calendar.get(Calendar.YEAR);
            if ( WeekIn24WeekInterval(weekdate, yeardate,  weekot, yearot)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(ot24.start);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                int minutesOfDay = hour * 60 + minute;
                long slot = minutesOfDay / 30; // minuten naar sortnummer
                sortNumber = (int) slot + 1;
                return;
            }
        }
    }

    /**
     * Years only matter for the exact same week and for an earlier year. Otherwise the week
     * difference must be a multiple of 24: week 10 against week 38 of the previous year gives
     * 10+52-38 = 24, and week 10 against week 34 of the same year gives -24; both are true.
     */
    private boolean WeekIn24WeekInterval(int weekdate, int yeardate , int weekot, int yearot) {

        //zelfde week en jaar?
        if( weekdate == weekot && yeardate == yearot) return true;

        int verschil = 0;
        // The 52-week wrap is added only when the first week is below 24 and its year is later.
        if( weekdate < 24 && yeardate > yearot ) weekdate = weekdate + 52;
        verschil = weekdate - weekot;


        // Java's % keeps the sign, so -24 gives 0 and counts. Week 10 against week 22 of the same
        // year gives -12, which is false. Year gaps beyond that are not checked: week 30 against
        // week 6 of any year gives 24, which is true.
        int rest = verschil % 24;
        if( rest == 0) return true;
        else return false;
    }

    /**
     * True when any "Reiniging" schedule has an interval of 4, 8 or 12. Schedules without an
     * interval are skipped.
     */
    public boolean has_4_8_12_Interval() {
        boolean have4_8_12 = false;
        for (Installation installation : installations) {
            MaintenanceSchedule maintenanceSchedule = installation.getMaintenanceSchedule("Reiniging");
            if (maintenanceSchedule != null) {
                if( maintenanceSchedule.interval ==null){
                    continue;
                }
                if( maintenanceSchedule.interval.intValue() == 4 ||
                        maintenanceSchedule.interval.intValue() == 8 ||
                        maintenanceSchedule.interval.intValue() == 12) {
                    have4_8_12 = true;
                }
            }
        }
        return have4_8_12;
    }


}
