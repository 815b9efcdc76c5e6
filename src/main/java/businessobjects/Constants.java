/*
 * Collects the fixed strings the program shares: date patterns, SQLite table and column names,
 * register names, synchronisation codes and intent keys, grouped into nested classes by use. Each
 * date pattern in use is also compiled once into a static SimpleDateFormat built with Locale.US.
 * Most of these are private and reached only through same-named static methods. Each method sets
 * the time zone on the shared instance and returns that same object, so the zone set by the latest
 * call is the one every holder of that instance sees.
 */
package businessobjects;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
	
	public final static String CHANNEL_ID = "NeMO5 tasks";
	/**
	 * Four-digit year, then month, day and 24-hour time, all zero-padded and ordered from largest
	 * unit to smallest, so two strings in this form sort as text in the same order as in time.
	 */
	public final static String TIMESTAMP_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Day first, then month and four-digit year; because the day leads, sorting these strings as
	 * text does not follow time order, unlike the timestamp pattern.
	 */
	public final static String DATE_DATEFORMAT = "dd-MM-yyyy";
	/**
	 * Day and month only; a string parsed with this pattern carries no year, so SimpleDateFormat
	 * fills the missing year from its epoch defaults.
	 */
	public final static String DATE_SHORTDATEFORMAT = "dd-MM";
	/**
	 * Fixed-width year, month and day with no separators, so comparing these strings as text, or
	 * as integers, gives chronological order.
	 */
	public final static String DATE_DATEFORMAT_ORDERBY = "yyyyMMdd";
	/**
	 * Day-month plus hour and minute without the year; the YEAR variant below inserts the
	 * four-digit year between them.
	 */
	public final static String DATETIME_DATEFORMAT = "dd-MM HH:mm";
	public final static String DATETIME_DATEFORMAT_YEAR = "dd-MM-yyyy HH:mm";
	/**
	 * HH is the 0–23 hour, so an afternoon time prints as 14:30 rather than 02:30.
	 */
	public final static String DATETIME_TIMEFORMAT = "HH:mm";
	/**
	 * EEEE prints the full weekday name and EEE the abbreviated one; no formatter is built here
	 * for either, so their language comes from the locale the caller builds one with.
	 */
	public final static String DATE_DAYOFWEEK = "EEEE";
	public final static String DATE_DAYOFWEEK_SHORT = "EEE";
	/**
	 * Same HH:mm pattern as the time-of-day format, but it has its own name and its own formatter
	 * instance.
	 */
	public final static String DURATION_DATEFORMAT_SHORT = "HH:mm";
	/**
	 * The quoted 'T' and 'Z' are literal characters, not zone fields, so the text reads as UTC
	 * only when the formatter's zone is UTC, which the XML accessors set; the single S prints
	 * milliseconds without padding, so 5 ms gives .5 and 250 ms gives .250.
	 */
	public final static String XML_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.S'Z'";
	/**
	 * Same as the XML pattern but without the fractional-second field, so milliseconds are dropped
	 * on formatting.
	 */
	public final static String STARTDATE_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Weekday, day, month name, year, time and zone name, the layout of HTTP date headers; weekday
	 * and month names match that layout only when formatted with an English locale.
	 */
	public final static String LASTMODIFIED_DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * Built with Locale.US so any name fields print in English whatever the device locale; its
	 * zone stays at the construction-time default until DATE_XML_UTC() sets it.
	 */
	private final static SimpleDateFormat DATE_XML_UTC = new SimpleDateFormat(Constants.STARTDATE_DATEFORMAT, Locale.US);
	private final static SimpleDateFormat DATE_XML_UTC_MILLI = new SimpleDateFormat(Constants.XML_DATEFORMAT, Locale.US);
	
	/**
	 * Public, so callers can use the field directly; used that way it keeps whichever zone was
	 * last set on it, which is the construction-time default until DATE_FORMAT_DURATION_SHORT() is
	 * called.
	 */
	public final static SimpleDateFormat DATE_FORMAT_DURATION_SHORT = new SimpleDateFormat(DURATION_DATEFORMAT_SHORT, Locale.US);
	private final static SimpleDateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat(DATETIME_DATEFORMAT, Locale.US);
	private final static SimpleDateFormat DATE_FORMAT_DATE = new SimpleDateFormat(DATE_DATEFORMAT, Locale.US);
	private final static SimpleDateFormat DATE_FORMAT_DATETIME_YEAR = new SimpleDateFormat(DATETIME_DATEFORMAT_YEAR, Locale.US);
	/**
	 * Public and without an accessor method, so nothing here ever sets its zone; it keeps the
	 * default zone that was current when the class was loaded.
	 */
	public final static SimpleDateFormat DATE_FORMAT_SHORTDATE = new SimpleDateFormat(DATE_SHORTDATEFORMAT, Locale.US);
	private final static SimpleDateFormat DATETIME_FORMAT_TIME = new SimpleDateFormat(DATETIME_TIMEFORMAT, Locale.US);
	private final static SimpleDateFormat DATE_TIMESTAMP_DATEFORMAT = new SimpleDateFormat(TIMESTAMP_DATEFORMAT, Locale.US);
	private final static SimpleDateFormat DATE_FORMAT_DATE_ORDERBY = new SimpleDateFormat(DATE_DATEFORMAT_ORDERBY, Locale.US);
	
	/**
	 * Each accessor writes the zone into its shared instance before returning it, so a change to
	 * the JVM default zone after class loading takes effect on the next call instead of staying
	 * fixed at construction.
	 */
	public static SimpleDateFormat DATE_FORMAT_DURATION_SHORT() { DATE_FORMAT_DURATION_SHORT.setTimeZone(TimeZone.getDefault()); return DATE_FORMAT_DURATION_SHORT; }
	public static SimpleDateFormat DATETIME_FORMAT_DATE() { DATETIME_FORMAT_DATE.setTimeZone(TimeZone.getDefault()); return DATETIME_FORMAT_DATE; }
	public static SimpleDateFormat DATETIME_FORMAT_TIME() { DATETIME_FORMAT_TIME.setTimeZone(TimeZone.getDefault()); return DATETIME_FORMAT_TIME; }
	public static SimpleDateFormat DATE_FORMAT_DATE() { DATE_FORMAT_DATE.setTimeZone(TimeZone.getDefault()); return DATE_FORMAT_DATE; }
	/**
	 * Returns the same instance as DATE_FORMAT_DATE() but switched to UTC; a reference obtained
	 * earlier from DATE_FORMAT_DATE() is the same object, so it also formats in UTC until
	 * DATE_FORMAT_DATE() is called again.
	 */
	public static SimpleDateFormat DATE_FORMAT_DATE_UTC() { DATE_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone("UTC")); return DATE_FORMAT_DATE; }
	public static SimpleDateFormat DATE_FORMAT_TIMESTAMP() { DATE_TIMESTAMP_DATEFORMAT.setTimeZone(TimeZone.getDefault()); return DATE_TIMESTAMP_DATEFORMAT; }
	/**
	 * UTC is forced so the literal Z at the end of the pattern matches the zone the digits are
	 * written in; an instant at 12:00 in a UTC+2 default zone formats as 10:00:00Z.
	 */
	public static SimpleDateFormat DATE_XML_UTC() { DATE_XML_UTC.setTimeZone(TimeZone.getTimeZone("UTC")); return DATE_XML_UTC; }
	public static SimpleDateFormat DATE_XML_UTC_MILLI() { DATE_XML_UTC_MILLI.setTimeZone(TimeZone.getTimeZone("UTC")); return DATE_XML_UTC_MILLI; }
	public static SimpleDateFormat DATE_FORMAT_DATETIME_YEAR() { DATE_FORMAT_DATETIME_YEAR.setTimeZone(TimeZone.getDefault());	return DATE_FORMAT_DATETIME_YEAR; }
	/**
	 * Pairs the yyyyMMdd pattern with the default zone, so the output is a chronologically
	 * sortable text key whose calendar day depends on the zone set here.
	 */
	public static SimpleDateFormat DATE_FORMAT_DATE_ORDER() { DATE_FORMAT_DATE_ORDERBY.setTimeZone(TimeZone.getDefault()); return DATE_FORMAT_DATE_ORDERBY; }
	
	// Register
	public static class Register {
		
		/**
		 * Names for the kinds of registration data, all plain lowercase words; some differ from
		 * the table name for the same subject, e.g. REGISTER_ORDERS is "order" while Table.ORDERS
		 * is "orders", so the two sets are not interchangeable.
		 */
		public final static String REGISTER_COMMENTS = "comments";
		public final static String REGISTER_SOLUTIONS = "solutions";
		public final static String REGISTER_COSTSCHARGEDTO = "costschargedto";
		public final static String REGISTER_TRANSACTION = "transaction";
		public final static String REGISTER_MATERIALS = "materials";
		public final static String REGISTER_HOURS = "hours";
		public final static String REGISTER_ACTIONSTATES = "actionstates";
		public final static String REGISTER_SLASTATE = "slastates";
		public final static String REGISTER_FORMANSWER = "formanswer";
		public final static String REGISTER_ACTIONANSWERS = "actionanswers";
		public final static String REGISTER_IMAGES = "images";
		public final static String REGISTER_COORDINATES = "coordinates";
		public final static String REGISTER_FORMS = "forms";
		public final static String REGISTER_STATES = "states";
		public final static String REGISTER_CAUSE = "cause";
		public final static String REGISTER_NOTE = "note";
		public final static String REGISTER_CUSTOMER = "customer";
		public final static String REGISTER_SENDTEXT = "sendtext";
		public final static String REGISTER_LEDO = "ledosolution";
		public final static String REGISTER_ORDERS = "order";
	}
	
	// SQLITE database tables
	public static class Table {
		/**
		 * SQLite table names; a constant's value does not always match its name, e.g. FORMS is
		 * "form" and TRANSACTION is "logisticstransaction", so SQL must take the value from the
		 * constant rather than repeat the constant's name.
		 */
		public final static String ACTIVITY = "activity";
		public final static String ARTICLE = "article";
		public final static String ARTICLECLASS = "articleclass";
		public final static String ARTICLESUPPLIER = "articlesupplier";
		public final static String CODES = "codes";
		public final static String COMPONENT = "component";
		public final static String COORDINATES = "coordinates";
		public final static String CUSTOMDATA = "customdata";
		public final static String CUSTOMER = "customer";
		public final static String DEFECT = "defect";
		public final static String DOCUMENTS = "documents";
		public final static String EQUIPMENT = "equipment";
		public final static String FORMS = "form";
		public final static String FORMANSWER = "formanswer";
		public final static String HISTORYACTIVITY = "historyactivity";
		public final static String HISTORYTASK = "historytask";
		public final static String INSTALLATION = "installation";
		public final static String INVENTORY = "inventory";
		/**
		 * The only mixed-case table name here; SQLite matches table names without regard to case,
		 * so a query resolves it in any letter case.
		 */
		public final static String KLANTENMETINSTALLATIESCHEMANIETUITSTELLENNEMO5 = "KlantenMetInstallatieSchemaNietUitstellenNeMO5";
		public final static String MASCUSTOMER = "mascustomer";
		public final static String MATERIAL = "material";
		public final static String MDSCUSTOMERTEMP = "mdscustomertemp";
		public final static String MESSAGE = "message";
		public final static String NORMSET = "normset";
		public final static String NOTDELIVERED = "notdelivered";
		public final static String NOTE = "note";
		public final static String ORDERS = "orders";
		public final static String OWNWAREHOUSE = "ownwarehouse";
		public final static String PENDINGORDER = "pendingorder";
		public final static String PHILTABLE = "philtable";
		public final static String PMS = "pms";
		public final static String PLANNED_EQUIPMENT = "plannedequipment";
		public final static String PREFERENCES = "preferences";
		public final static String REPORT = "report";
		public final static String RESOURCE = "resource";
		public final static String ROOM = "room";
		public final static String SENDTEXT = "sendtext";
		public final static String SETTINGS = "settings";
		public final static String SUPPLIER = "supplier";
		public final static String SYNC = "sync";
		public final static String TASK = "task";
		public final static String TASKCOPY = "taskcopy";
		public final static String TASKPROGRESS = "taskprogress";
		public final static String TASKTEMPSTATUS = "tasktempstatus";
		public final static String TASKTYPEDEFECT = "tasktypedefect";
		public final static String TASKTYPERESOLUTION = "tasktyperesolution";
		public final static String TRANSACTION = "logisticstransaction";
		public final static String TRANSLATION = "translation";
		public final static String USER = "user";
		public final static String VERIFIEDHOURS = "verifiedhours";
		public final static String WAREHOUSE = "warehouse";
	}
	
	// Fields used in SQLITE database
	public static class Fields {
		/**
		 * Column names; every constant starts with an underscore, but only _ID, _DELETED, _DIRTY
		 * and _NEW map to underscore-prefixed columns such as "_id", so the constant's prefix says
		 * nothing about the column's.
		 */
		public final static String _ACTIVE = "active";
		public final static String _ADDITION = "addition";
		public final static String _ADDRESS = "address";
		public final static String _ADDRESSNAME = "addressname";
		public final static String _ALLOCATIONS = "allocations";
		public final static String _AMOUNT = "amount";
		public final static String _ARTICLE = "article";
		public final static String _ARTICLE_CLASS = "articleclass";
		public final static String _ARTICLE_CLASS_EXTERNAL = "articleclassexternal";
		public final static String _ARTICLECODE = "articlecode";
		public final static String _ARTICLE_ID = "articleid";
		public final static String _BARCODE = "barcode";
		public final static String _BUNDLECODE = "bundlecode";
		public final static String _CATEGORY = "category";
		public final static String _CHANGEDAPPOINTMENT = "changedappointment";
		public final static String _CITY = "city";
		public final static String _CODEDESCRIPTION = "codedescription";
		public final static String _CODEEXTERNALCODE = "codeexternalcode";
		public final static String _CODEINTERNALCODE = "codeinternalcode";
		public final static String _CODEISBILLABLE = "codeisbillable";
		public final static String _CODEISWORK = "codeiswork";
		public final static String _COLLECTION = "collection";
		public final static String _COMMENTS = "comments";
		public final static String _COMPANY_ID = "companyid";
		public final static String _COMPONENTID = "componentid";
		public final static String _CONTENTTYPE = "contenttype";
		public final static String _CUSTOMER = "customer";
		public final static String _CUSTOMER_ID = "customerid";
		public final static String _DATETIME = "datetime";
		public final static String _DEBTORNR = "debtornr";
		public final static String _DEFECTID = "defectid";
		public final static String _DEFERREDSIGNATURE = "deferredsignature";
		public final static String _DELETED = "_deleted";
		public final static String _DESCRIPTION = "description";
		public final static String _DESCRIPTION1 = "description1";
		public final static String _DESCRIPTION2 = "description2";
		public final static String _DIRTY = "_dirty";
		/**
		 * Here the constant name and the column name differ: _ERRORS is stored as "syncerrors",
		 * just as _NR is stored as "number".
		 */
		public final static String _ERRORS = "syncerrors";
		public final static String _EXTERNALCODE = "externalcode";
		public final static String _EXTERNALRESOURCEID = "externalresourceid";
		public final static String _EXTERNAL_TASK_ID = "externaltaskid";
		public final static String _EXTERNAL_WORKORDER_ID = "externalworkorderid";
		public final static String _FILEHASH = "filehash";
		public final static String _FIRSTNAME = "firstname";
		public final static String _FORMNAME = "formname";
		public final static String _FORMTYPE = "formtype";
		public final static String _GPS = "gps";
		public final static String _GROUPEXTERNALCODE = "groupexternalcode";
		public final static String _GROUPNAME = "groupname";
		public final static String _ID = "_id";
		public final static String _INDIRECTHOURDESCRIPTION = "indirecthourdescription";
		public final static String _INDIRECTHOUREXTERNALCODE = "indirecthourexternalcode";
		public final static String _INSTALLATION = "installation";
		public final static String _INTERNALCODE = "internalcode";
		public final static String _JSON = "json";
		public final static String _LANGUAGE = "language";
		public final static String _LASTNAME = "lastname";
		public final static String _LASTSYNCDATE = "lastsyncdate";
		public final static String _LATITUDE = "latitude";
		/**
		 * The only column value in upper case; every other value in this class is lowercase.
		 */
		public final static String _LMM = "LMM";
		public final static String _LOCATION = "location";
		public final static String _LOGINNAME = "loginname";
		public final static String _LONGITUDE = "longitude";
		public final static String _MESSAGE = "message";
		public final static String _NAME = "name";
		public final static String _NEW = "_new";
		public final static String _NR = "number";
		public final static String _OBJECT = "object";
		public final static String _ORDERID = "orderid";
		public final static String _OUTBOUND = "outbound";
		public final static String _PARENTROOM = "parentroom";
		public final static String _PENDINGORDER = "pendingorder";
		public final static String _PRICE = "price";
		public final static String _PRIORITY = "priority";
		public final static String _PROGRESS = "progress";
		public final static String _PROJECT = "project";
		public final static String _PROJECT_ID = "projectid";
		public final static String _PROJECTNUMBER = "projectnumber";
		public final static String _PROJECTPART = "projectpart";
		public final static String _READ = "read";
		public final static String _REMARK = "remark";
		public final static String _ROOMID = "roomid";
		public final static String _SERIAL = "serial";
		public final static String _SETTING = "setting";
		public final static String _SETTING_NAME = "settingname";
		public final static String _STARTMILEAGE = "startmileage";
		public final static String _STARTTIMESTAMP = "starttimestamp";
		public final static String _STATE = "state";
		public final static String _STATE_NEW_TIMESTAMP = "statenewtimestamp";
		public final static String _STATE_TIMESTAMP = "statetimestamp";
		public final static String _STOPMILEAGE = "stopmileage";
		public final static String _STOPTIMESTAMP = "stoptimestamp";
		public final static String _STREET = "street";
		public final static String _SYNCTABLE = "synctable";
		public final static String _TASKCLASS = "taskclass";
		public final static String _TASKTYPE = "tasktype";
		public final static String _TASKTYPECODEID = "tasktypecodeid";
		public final static String _TASK_ID = "taskid";
		public final static String _TIMESTAMP = "timestamp";
		public final static String _TOEXPEND = "toexpend";
		public final static String _TYPE = "type";
		public final static String _UNAPPROVED = "unapproved";
		public final static String _UNIT = "unit";
		public final static String _USAGEAMOUNT = "usageamount";
		public final static String _USAGETYPE = "usagetype";
		public final static String _USAGEUNIT = "usageunit";
		public final static String _USERALLOCATION = "userallocation";
		public final static String _USERID = "userid";
		public final static String _USERNAME = "username";
		public final static String _WAREHOUSE = "warehouse";
		public final static String _WAREHOUSELOCATION = "warehouselocation";
		public final static String _WEEKNUMBER = "weeknumber";
		public final static String _WORKORDER_ID = "workorderid";
		public final static String _ZIPCODE = "zipcode";
	}
	
	// Intents
	public final static String INTENT_NEW_TASK_NOTIFICATION = "newtasknotification";
	/**
	 * INTENT_NEW_TASK_NOTIFICATION and INTENT_NEW_TASKS_NOTIFICATION differ by one letter, so the
	 * singular and plural forms are separate keys and mixing them up finds no value.
	 */
	public final static String INTENT_NOTIFICATION_ID = "notificationid";
	public final static String INTENT_NEW_TASKS_NOTIFICATION = "newtasksnotification";
	
	// Synchronisation known codes
	public static class Sync {
		/**
		 * Codes naming each kind of data exchanged during synchronisation; they do not always
		 * equal the table names, e.g. SYNC_MATERIAL is "materials" while Table.MATERIAL is
		 * "material", and SYNC_TRANSACTION is "transaction" while Table.TRANSACTION is
		 * "logisticstransaction".
		 */
		public final static String SYNC_ACTIVITY = "activity";
		public final static String SYNC_ACTIVITYCODE = "activitycode";
		public final static String SYNC_ARTICLE = "article";
		public final static String SYNC_ACTIONSTATUSCODE = "actionstatuscode";
		public final static String SYNC_CAUSECODE = "cause";
		public final static String SYNC_COMMENTCODE = "commentcode";
		public final static String SYNC_COMPONENT = "component";
		public final static String SYNC_COSTSCHARGEDTO = "costschargedto";
		public final static String SYNC_CUSTOMDATA = "customdata";
		public final static String SYNC_CUSTOMER = "customer";
		public final static String SYNC_DEFECT = "defect";
		public final static String SYNC_DOCUMENT = "document";
		public final static String SYNC_EQUIPMENT = "equipment";
		public final static String SYNC_FORM = "form";
		public final static String SYNC_INDIRECTHOURCODE = "indirecthourcode";
		public final static String SYNC_INSTALLATIONTYPE = "installationtype";
		public final static String SYNC_INVENTORY = "inventory";
		public final static String SYNC_LABOURCODE = "labourcode";
		public final static String SYNC_MATERIAL = "materials";
		public final static String SYNC_MESSAGE = "message";
		public final static String SYNC_NORMSET = "normset";
		public final static String SYNC_OVERTIMECATEGORYCODE = "overtimecategorycode";
		/**
		 * SYNC_OWNWAREHOUSE and SYNC_WAREHOUSE both hold "warehouse", so a string comparison
		 * cannot tell them apart, and a switch that uses both as case labels does not compile
		 * because they are equal compile-time constants.
		 */
		public final static String SYNC_OWNWAREHOUSE = "warehouse";
		public final static String SYNC_PAYMENTCODE = "paymentcode";
		public final static String SYNC_PLANNED_EQUIPMENT = "plannedequipment";
		public final static String SYNC_PLANRANGETYPECODE = "planrangetypecode";
		public final static String SYNC_PROJECT = "project";
		public final static String SYNC_REASONCODE = "reasoncode";
		/**
		 * These six sub-kinds share the "reasoncode/" prefix followed by a qualifier, so
		 * startsWith("reasoncode/") matches all six of them but not the plain SYNC_REASONCODE
		 * value.
		 */
		public final static String SYNC_REASONCODECUSTOMER = "reasoncode/customer_update";
		public final static String SYNC_REASONCODELOGISTICS = "reasoncode/logistics_correction";
		public final static String SYNC_REASONCODESLACHANGE= "reasoncode/SLA_change";
		public final static String SYNC_REASONCODESLAUNFINISHED = "reasoncode/SLA_unfinished";
		public final static String SYNC_REASONCODESLAWAITING = "reasoncode/SLA_waiting";
		public final static String SYNC_REASONCODESUCCESS= "reasoncode/mobile_task_finished";
		public final static String SYNC_REGIONCODE = "regioncode";
		public final static String SYNC_REPORTCODE = "reportcode";
		public final static String SYNC_REPORTSETTING = "reportsetting";
		public final static String SYNC_RESOURCE = "resource";
		public final static String SYNC_ROOM = "room";
		public final static String SYNC_SETTINGS = "setting";
		public final static String SYNC_SKILLCODE = "skillcode";
		public final static String SYNC_SLACODE = "sla";
		public final static String SYNC_STATUSCODE = "statuscode";
		public final static String SYNC_SLASTATUSCODE = "slastatuscode";
		public final static String SYNC_SOLUTIONCODE = "solutioncode";
		public final static String SYNC_SUPPLIER = "supplier";
		public final static String SYNC_TASK = "task";
		public final static String SYNC_TASKGROUPCODE = "taskgroupcode";
		public final static String SYNC_TASKTYPECODE = "tasktypecode";
		public final static String SYNC_TASKTYPERESOLUTION = "tasktyperesolution";
		public final static String SYNC_TASKTYPEDEFECT = "tasktypedefect";
		public final static String SYNC_TRANSACTION = "transaction";
		public final static String SYNC_TRANSLATION = "translation";
		public final static String SYNC_USER = "user";
		public final static String SYNC_VERIFIEDHOURS = "verifiedhours";
		public final static String SYNC_VISITTYPE = "visittype";
		public final static String SYNC_WAREHOUSE = "warehouse";
	}
	// Systems in synchronisation
	public static class SyncSystem {
		/**
		 * The values are upper case, so a case-sensitive String.equals against a lower-case
		 * spelling does not match.
		 */
		public final static String SYSTEM_DAS = "DAS";
		public final static String SYSTEM_DMS = "DMS";
		public final static String SYSTEM_MAS = "MAS";
		public final static String SYSTEM_MDS = "MDS";
	}
	
	public final static String REINIGING = "Reiniging";
}
