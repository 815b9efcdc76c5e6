/*
 * Holds the app's configuration as one JSON document: a shared "default" block plus a list of
 * per-user override entries. The document is stored as a single row of the SQLite table "settings"
 * and synced under the "setting" path of the "MDS" collection system. getInstance parses the row's
 * JSON, and bindStatement writes it back through the INSERT OR REPLACE from getQuery, both with
 * the same Gson configuration. Almost every accessor first resolves the logged-in user's entry
 * through getUser, returns that entry's value when it is non-null, and otherwise returns the
 * matching DefaultSettings value. Setters write only into the user entry and raise the dirty flag
 * stored next to the JSON, while finish-fragment filtering and the form checks combine these
 * values with the state of a Task.
 */
package businessobjects.MDS.Settings;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.util.Log;

import businessobjects.DAS.WorkOrderTasks;
import businessobjects.DMS.DmsDocument;
import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import helpers.Predicate;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Settings implements MAS.IMASObject, Serializable
{
	private static final long serialVersionUID = 808727739659450118L;
	
	/**
	 * Setting name under which addDmsDocumentsToSync looks up, and later creates, the DmsDocument
	 * for the finish print layout.
	 */
	@Exclude
	public static final String PRINTLAYOUTTASKFINISH = "printlayouttaskfinish";
	
	/**
	 * Primary key of the settings row. bindStatement calls toString on it, so an id must be set
	 * before the object is saved.
	 */
	private UUID _id;
	
	/**
	 * Written to its own _dirty column as 1 or 0 by bindStatement. Every setter in this class sets
	 * it, so a changed configuration is saved with the flag raised. getInstance reads only the
	 * json column, so it does not restore the flag from that column.
	 */
	@Exclude
	private boolean _dirty;
	
	@Exclude
	private boolean _deleted;
	
	@Exclude
	public static final String THEME_LIONHEART = "LIONHEART";
	@Exclude
	public static final String THEME_PCA = "PCA";
	@Exclude
	public static final String THEME_CLASSIC = "CLASSIC";
	@Exclude
	public static final String THEME_DUSKTODAWN = "DUSKTODAWN";
	
	@Exclude
	public static final String ONLINE = "online";
	@Exclude
	public static final String OFFLINE = "offline";
	@Exclude
	public static final String ONLINE_NO_AVAILABLE_ON_DEVICE = "online_no_available_on_device";	
	
	/**
	 * Created fresh when the object is constructed and read from the JSON key "default". Every
	 * accessor below falls back to it when the user entry leaves a value null, so it is the second
	 * tier of each lookup.
	 */
	@SerializedName("default")
	private final DefaultSettings defaultSettings = new DefaultSettings();
	/**
	 * Per-user override entries, matched to the current user by name. It can be null after parsing
	 * when the JSON has no user key; getUser replaces null with an empty list before scanning it.
	 */
	private ArrayList<UserSettings> user;
	
	@Override
	public UUID getId() {
		return _id;
	}
	@Override
	public void setId(UUID id) {
		this._id = id;
		
	}
	@Override
	public boolean isDeleted() {
		return _deleted;
	}
	@Override
	public void setDeleted(boolean deleted) {
		_deleted = deleted;
		
	}
	
	/**
	 * The cursor must already sit on a row; only its "json" column is parsed. The id and every
	 * other field come from that JSON text, not from the row's _id or _dirty columns. The same
	 * Gson setup as bindStatement is used so that a save followed by a load reads back the fields
	 * it wrote.
	 */
	public static Settings getInstance(Cursor c)
	{
		Gson gson = Utils.getGson(true);
		
		String json = NemoDbAdapter.getFieldString(c, "json");
		
		return gson.fromJson(json, Settings.class);
	}
	
	/**
	 * Path segment used when this object is exchanged with the sync service; it differs from the
	 * local table name returned by getTable.
	 */
	public static String getSyncPath()
	{
		return "setting";
	}
	
	/**
	 * Gson needs this captured generic type to build a List of Settings objects, not lists of raw
	 * maps, when it parses a JSON array of settings.
	 */
	public static Type getTypeForList()
	{
		return new TypeToken<List<Settings>>(){}.getType(); 
	}

	/**
	 * The three placeholders are filled by index in bindStatement: 1 is _id, 2 is json, 3 is
	 * _dirty. Because the statement is INSERT OR REPLACE, saving an id that already exists
	 * overwrites that row instead of failing.
	 */
	@Override
	public String getQuery() {
		return "Insert or Replace into " + getTable() + " (_id, json, _dirty) values(?,?,?)";
	}

	public boolean is_dirty() {
		return _dirty;
	}

	public void set_dirty(boolean val) {
		_dirty = val;
	}

	public static final String application = "NemoAndroid";
	
	/**
	 * Serialises the whole object, including any user entry that getUser created or cleared
	 * earlier, so that side effect is persisted on the next save. SQLite has no boolean column
	 * type, so the dirty flag goes in as 1 or 0.
	 */
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		statement.bindString(1, _id.toString());
		
		Gson gson = Utils.getGson(true);
		
		statement.bindString(2, gson.toJson(this));
		
		statement.bindLong(3, is_dirty() ? 1 : 0);
		
		return statement;
	}

	public static String getTable() {
		return "settings";
	}

	/**
	 * Registers the documents that the finish overview and the finish print layout need for
	 * syncing. The overview blocks handle their own documents; the print layout is kept as exactly
	 * one DmsDocument tagged with PRINTLAYOUTTASKFINISH.
	 */
	public void addDmsDocumentsToSync(Context c)
	{
		getFinishOverviewBlocks();
		
		// The user's own overview blocks are used when present, otherwise the default ones, the
		// same rule that getFinishOverviewBlocks applies.
		UserSettings user = getUser();
		
		(user.registrationoverviewblocks == null ? defaultSettings.registrationoverviewblocks : getUser().registrationoverviewblocks).addDmsDocumentsToSync(c);		
		
		// Nothing is done for the print layout when neither the user nor the default configures
		// one, or when the configured code is empty.
		if(printLayoutTaskFinish() != null && ! printLayoutTaskFinish().isEmpty()) 
		{
			// Looks up the document previously stored under this setting name; null means none has
			// been registered yet.
			DmsDocument doc = NemoApplication.dbHelper.getDocumentBySettingName(PRINTLAYOUTTASKFINISH);
			
			// A stored document whose external code no longer matches the configured layout is
			// removed and forgotten. For example, if "L1" is stored and the setting now says "L2",
			// the old document is deleted and doc becomes null, so the next block creates one for
			// "L2".
			if(doc != null && ! printLayoutTaskFinish().equals(doc.externalcode))
			{
				doc.deleteSettingDocument(c, printLayoutTaskFinish(), PRINTLAYOUTTASKFINISH, true);
				
				doc = null;
			}
			
			// Reached on first use or after a layout change. The new document is marked dirty
			// before replaceObject stores it, so it is picked up as a pending change.
			if(doc == null)
			{
				doc = new DmsDocument(printLayoutTaskFinish(), PRINTLAYOUTTASKFINISH);
				
				doc.setDirty(true);
				
				NemoApplication.dbHelper.replaceObject(doc);
			}
		}
	}
	
	/**
	 * Returns the override entry for Utils.username and makes sure the list holds it, so callers
	 * never get null. Names are compared without regard to case: with entries "tech1" and "TECH2"
	 * and username "tech2", the second entry is returned. This method mutates the list, and every
	 * accessor calls it up to twice, each time scanning the list again.
	 */
	public UserSettings getUser()
	{
		if(user == null)
		{
			user = new ArrayList<>();
		}
		
		UserSettings ret = null;
		
		if(!user.isEmpty())
		{
			for (UserSettings userSettings : user) 
			{
				// Entries without a name are skipped. With a null username, equalsIgnoreCase(null)
				// is false for every entry, so no entry can match.
				if(userSettings.name != null && userSettings.name.equalsIgnoreCase(Utils.username))
				{
					ret = userSettings;
					break;
				}
			}
			
			// When entries exist but none belongs to the current user, all of them are discarded.
			// For example, with entries for "tech1" and "tech2" and username "tech3", the list
			// ends up holding only the new entry for "tech3", and the next save persists just
			// that.
			if(ret == null)
				user.clear();
		}		
		
		if(ret == null)
		{
			// Either the list was empty or it was just cleared, so the new entry becomes its only
			// element.
			ret = new UserSettings(Utils.username);
			
			user.add(ret);
		}
		
		return ret;
	}
		
	/**
	 * A user-level menu replaces the default menu as a whole; tiles are not merged between the two
	 * sources.
	 */
	public ArrayList<Tile> getMainMenu() 
	{
		if(getUser().mainmenu == null)
			return defaultSettings.getMainMenu();
		else
			return getUser().mainmenu.getTileList();
	}

	public ArrayList<Tile> getRegistrationMenu() 
	{
		if(getUser().registrationmenu == null)
			return defaultSettings.getRegistrationMenu();
		else
			return getUser().registrationmenu.getTileList();
	}

	/**
	 * As with the menus, whichever block list is chosen is returned in full; an empty user list
	 * still wins over the default because only null triggers the fallback.
	 */
	public ArrayList<Block> getTaskDetailBlocks() 
	{
		if(getUser().taskdetailblocks == null)
			return defaultSettings.getTaskDetailBlocks();
		else
			return getUser().taskdetailblocks.getBlockList();
	}
	
	public ArrayList<Disclosure> getTaskDetailDisclosures()
	{
		if(getUser().taskdetaildisclosures == null)
			return defaultSettings.getTaskDetailDisclosures();
		else
			return getUser().taskdetaildisclosures.getDisclosureList();
	}

	public ArrayList<Block> getCustomerDetailBlocks() 
	{
		if(getUser().customerdetailblocks == null)
			return defaultSettings.getCustomerDetailBlocks();
		else
			return getUser().customerdetailblocks.getBlockList();
	}
	
	public ArrayList<Block> getFinishOverviewBlocks() 
	{
		if(getUser().registrationoverviewblocks == null)
			return defaultSettings.getFinishOverviewBlocks();
		else
			return getUser().registrationoverviewblocks.getBlockList();
	}	
	
	/**
	 * Decides whether a finish fragment is shown for a task. A fragment passes when it is switched
	 * on and its status matches, or when a mandatory item it collects is still missing. The
	 * mandatory flags are read from NemoApplication.getSettings(), the application-wide instance,
	 * not from this object.
	 */
	private boolean activeFinishFragment(FinishFragment f, Task task, String tasktype, String taskclass)
	{
		// no fragment is active when neither tasktype nor taskclass has been set.
		
		if(taskclass == null && tasktype == null)
			return false;
		
		// With a task class known, the fragment must accept that class. This check comes before
		// every other rule, so even a mandatory fragment is hidden for a class it does not accept.
		if(taskclass != null && !f.taskClassActive(taskclass))
			return false;
		
		// A status of null or FinishFragment.statusAll matches every task type; any other status
		// must equal tasktype exactly. With tasktype null, only null or statusAll statuses count,
		// because String.equals(null) is false.
		boolean active = f.getStatus() == null || f.getStatus().equals(FinishFragment.statusAll) || f.getStatus().equals(tasktype);
		
		// The normal case: a fragment switched on in the configuration with a matching status. The
		// rules below can also show fragments that are switched off.
		if(f.isActive() && active)
			return true;
		
		// Solution, comment, photos and materials share one pattern: when the setting makes the
		// item mandatory and the task has no non-deleted entry of that kind, the fragment is shown
		// if its status matches, even when the fragment itself is switched off.
		if(task != null && f.getName().equalsIgnoreCase("solution"))
		{
			if(NemoApplication.getSettings().solutionMandatory())
			{
				if(Registration.filterDeleted(task.getSolutions()).isEmpty())
				{
					if(active)
						return true;
				}
			}
		}
		
		if(task != null && f.getName().equalsIgnoreCase("comment"))
		{
			if(NemoApplication.getSettings().commentMandatory())
			{
				if(Registration.filterDeleted(task.getComments()).isEmpty())
				{
					if(active)
						return true;
				}
			}
		}
		
		if(task != null && f.getName().equalsIgnoreCase("photos"))
		{
			if(NemoApplication.getSettings().imageMandatory())
			{
				if(Registration.filterDeleted(task.getImages()).isEmpty())
				{
					if(active)
						return true;
				}
			}
		}
		
		if(task != null && f.getName().equalsIgnoreCase("materials"))
		{
			if(NemoApplication.getSettings().materialMandatory())
			{
				if(Registration.filterDeleted(task.getArticleRegistrations()).isEmpty())
				{
					if(active)
						return true;
				}
			}
		}
		
		// Form, ledo and action fragments ignore both the fragment's own on/off flag and the
		// status match. Open mandatory forms for the task type force the form fragment to show.
		if(task != null && f.getName().equalsIgnoreCase("form"))
		{
			if(task.getUnAnsweredMandatoryForms(tasktype) != null)
				return true;
		}		
		
		// Same name as the check above; forms the task has not finished also force the form
		// fragment to show.
		if(task != null && f.getName().equalsIgnoreCase("form"))
		{
			if(task.getUnfinishedForms() != null)
				return true;
		}		
		
		// The ledo fragment is shown when a ledo registration still has no solution. When
		// resolveAllLedos is on, it is also shown while any ledo on the task is unresolved.
		if(task != null && f.getName().equalsIgnoreCase("ledo"))
		{
			if(!task.getRegistrations().getSolutionLessLedoRegistrations().isEmpty())
				return true;
			else if(! task.allLedosResolved() && NemoApplication.getSettings().resolveAllLedos())
				return true;
		}
		
		// The action fragment is forced only when actions are mandatory and the task reports them
		// as not finished.
		if(task != null && f.getName().equalsIgnoreCase("action"))
		{
			if(NemoApplication.getSettings().actionsMandatory())
				if(!task.actionsFinished())
					return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the configured fragments, filtered against the task's class and the given type. With
	 * no task class (task null or unset) and no tasktype, the whole list is returned unfiltered.
	 * activeFinishFragment would reject every fragment in that case, so this early return decides
	 * what callers see.
	 */
	public List<FinishFragment> getFinishFragments(Task task, String tasktype) 
	{
		List<FinishFragment> fragments = getAllFinishFragments();
		
		// A null task is allowed. Its class is then null and every task-based rule in
		// activeFinishFragment is skipped, leaving only the on/off flag and the status match.
		String taskclass = task != null ? task.taskclass : null;
		
		if(taskclass == null && tasktype == null)
			return fragments;
		
		Predicate.IPredicate<FinishFragment> predicate = (f) -> activeFinishFragment(f, task, tasktype, taskclass);
		
		// Copied into a new list, so the caller can change the result without touching the
		// configured fragment list.
		return new ArrayList<>(Predicate.filter(fragments, predicate));		
	}
	
	/**
	 * The user's fragment list replaces the default one entirely when present; it is not merged.
	 */
	private List<FinishFragment> getAllFinishFragments()
	{
		if(getUser().finish_fragments == null)
		{
			return defaultSettings.getFinishFragments();
		}
		
		return getUser().finish_fragments.getFinishFragmentList();
	}	
	
	public String getTheme() 
	{
		if(getUser().theme == null)
			return defaultSettings.getTheme();
		else
			return getUser().theme;
	}
	
	/**
	 * The user value is an Integer that is unboxed on return. The default supplies a plain int
	 * when the user leaves it null.
	 */
	public int getHourInterval() 
	{
		return getUser().hourinterval == null ? defaultSettings.getHourInterval() : getUser().hourinterval;
	}

	/**
	 * The resolved interval is raised to at least 15, whichever source it comes from. For example,
	 * a configured 5 becomes 15, while 30 stays 30.
	 */
	public int getSyncInterval() 
	{
		Integer syncInterval = getUser().syncinterval == null ? defaultSettings.getSyncInterval() : getUser().syncinterval;
		
		if(syncInterval < 15)
			syncInterval = 15;
		
		return syncInterval;
	}
	
	/**
	 * Only null triggers the fallback, so an explicit false in the user entry overrides a true
	 * default, and the other way round.
	 */
	public boolean isUnfinishPossible()
	{
		if(getUser().unfinish_possible == null)
		{
			return defaultSettings.isUnfinishPossible();
		}
		else
		{
			return getUser().unfinish_possible;
		}	
	}

	public boolean isSolutioncodesQuantifyable() 
	{
		if(getUser().solutioncodes_quantifyable == null)
		{
			return defaultSettings.isSolutioncodesQuantifyable();
		}
		else
		{
			return getUser().solutioncodes_quantifyable;
		}	
	}

	public boolean isSigneeEmailEnabled() 
	{
		if(getUser().signee_email_enabled == null)
		{
			return defaultSettings.isSigneeEmailEnabled();
		}
		else
		{
			return getUser().signee_email_enabled;
		}	
	}

	public boolean isSigneeNameEnabled() 
	{
		if(getUser().signee_name_enabled == null)
		{
			return defaultSettings.isSigneeNameEnabled();
		}
		else
		{
			return getUser().signee_name_enabled;
		}	
	}
	
	public boolean isSigneeSatisfactionEnabled() 
	{
		if(getUser().signee_satisfaction_enabled == null)
		{
			return defaultSettings.isSigneeSatisfactionEnabled();
		}
		else
		{
			return getUser().signee_satisfaction_enabled;
		}	
	}	
	
	/**
	 * Writes only into the current user's entry; the default block is never modified by setters.
	 * The dirty flag makes the next bindStatement save the row with _dirty set to 1.
	 */
	public void setTheme(String theme)
	{
		getUser().theme = theme;
		
		_dirty = true;
	}

	public void setNotifications(boolean notifications)
	{
		getUser().notifications = notifications;
		
		_dirty = true;
	}
	
	/**
	 * Agreement can only be set, never cleared, through this class; conditionsAgreed reads it
	 * back.
	 */
	public void setConditionsAgreed()
	{
		getUser().conditions_agreed = true;
		
		_dirty = true;
	}	

	public void setMaterialOrderReversed(boolean reversed)
	{
		getUser().material_order_reversed = reversed;
		
		_dirty = true;
	}
	
	/**
	 * The user entry gets its own TaskOrder object on first use instead of a copy of the default
	 * one. From then on getTaskOrderReversed returns this object, so its other flags no longer
	 * come from the default block. The five setters below follow the same pattern.
	 */
	public void setTaskAllocationOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.allocation = reversed;
		
		_dirty = true;
	}
	
	public void setTaskStatusOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.status = reversed;
		
		_dirty = true;
	}	
	
	public void setTaskLocationOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.location = reversed;
		
		_dirty = true;
	}
	
	public void setTaskProjectOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.project = reversed;
		
		_dirty = true;
	}
	
	public void setTaskPriorityOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.priority = reversed;
		
		_dirty = true;
	}	
	
	public void setTaskHistoryOrderReversed(boolean reversed)
	{
		if(getUser().task_order_reversed == null)
		{
			getUser().task_order_reversed = new TaskOrder();
		}
		
		getUser().task_order_reversed.history = reversed;
		
		_dirty = true;
	}	
	
	/**
	 * Stores both parts in one string joined by "#". For example, date "a" and time "b" give
	 * "a#b"; getLoginFormAnsweredDateTime returns this joined string unchanged.
	 */
	public void setLoginFormAnsweredDateTime(String date, String time)
	{
		getUser().loginFormAnsweredDatetime = date + "#" + time;
		
		_dirty = true;
	}

	public boolean isHourAddEnabled() 
	{
		if(getUser().hour_add_enabled == null)
			return defaultSettings.isHourAddEnabled();
		else
			return getUser().hour_add_enabled;
	}
	
	public boolean isHourEditEnabled() 
	{
		if(getUser().hour_edit_enabled == null)
			return defaultSettings.isHourEditEnabled();
		else
			return getUser().hour_edit_enabled;
	}
	
	public boolean isPlannedMaterialsEnabled() 
	{
		if(getUser().planned_material_enabled == null)
			return defaultSettings.isPlannedMaterialsEnabled();
		else
			return getUser().planned_material_enabled;
	}

	public boolean isPlannedEquipmentEnabled() 
	{
		if(getUser().planned_equipment_enabled == null)
			return defaultSettings.isPlannedEquipmentEnabled();
		else
			return getUser().planned_equipment_enabled;
	}
	
	public boolean isArticlePriceReadonly() {
		
		if(getUser().article_price_readonly == null)
			return defaultSettings.isArticlePriceReadonly();
		else
			return getUser().article_price_readonly;
		
	}
	
	public boolean isArticleDescriptionReadonly() {

		if(getUser().article_description_readonly == null)
			return defaultSettings.isArticleDescriptionReadonly();
		else
			return getUser().article_description_readonly;		
	}	

	/**
	 * The user's retry count is unboxed on return; the default supplies the value when the user
	 * leaves it null.
	 */
	public int getRetryCount() 
	{
		if(getUser().sync_retries == null)
			return defaultSettings.getRetryCount();
		else
			return getUser().sync_retries;
	}

	public boolean isBarcodeEnabled()
	{
		if(getUser().barcode_enabled == null)
			return defaultSettings.isBarcodeEnabled();
		else
			return getUser().barcode_enabled;
	}
	
	public boolean isLabourCodeEnabled() 
	{
		if(getUser().labourcode_enabled == null)
			return defaultSettings.isLabourCodeEnabled();
		else
			return getUser().labourcode_enabled;
	}

	public String signatureImageType() 
	{
		if(getUser().signature_image_type == null)
			return defaultSettings.signatureImageType();
		else
			return getUser().signature_image_type;
	}		

	public String taskHistoryKey() 
	{
		if(getUser().task_history_key == null)
			return defaultSettings.taskHistoryKey();
		else
			return getUser().task_history_key;
	}		
	
	public String customerHistoryKey() 
	{
		if(getUser().customer_history_key == null)
			return defaultSettings.customerHistoryKey();
		else
			return getUser().customer_history_key;
	}

	/**
	 * The configured Layout object itself is returned, not a copy. Changes made to it by a caller
	 * alter the settings without setting the dirty flag.
	 */
	public Layout tasklistlayout()
	{
		if(getUser().tasklistlayout == null)
			return defaultSettings.tasklistlayout();
		else
			return getUser().tasklistlayout;
	}
	
	public Layout tasklistlayoutsimple()
	{
		if(getUser().tasklistlayoutsimple == null)
			return defaultSettings.tasklistlayoutsimple();
		else
			return getUser().tasklistlayoutsimple;
	}	
	
	public boolean sortAllocationAsc() 
	{
		if(getUser().sortallocationasc == null)	
			return defaultSettings.sortAllocationAsc();
		else
			return getUser().sortallocationasc;
	}
	
	public boolean logisticsChooseWarehouse() 
	{
		if(getUser().choosewarehouse == null)	
			return defaultSettings.logisticsChooseWarehouse();
		else
			return getUser().choosewarehouse;
	}		

	public boolean keepMaterialSearch() 
	{
		if(getUser().material_keep_searchresult == null)	
			return defaultSettings.keepMaterialSearch();
		else
			return getUser().material_keep_searchresult;
	}
	
	public boolean keepCustomerSearch() 
	{
		if(getUser().customer_keep_searchresult == null)	
			return defaultSettings.keepCustomerSearch();
		else
			return getUser().customer_keep_searchresult;
	}
	
	/**
	 * A new collection-system object naming "MDS" is built on every call; the rest of this class
	 * does not depend on it.
	 */
	public static Utils.UrlBuilder.collectionSystem getSyncSystem()
	{
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}	
	
	public String commentcodeFreeTxtExternal()
	{
		if(getUser().commentcode_freetext_external == null)
		{
			return defaultSettings.commentcodeFreeTxtExternal();
		}
		
		return getUser().commentcode_freetext_external;
	}
	
	public boolean commentcodeFreeTxtMandatory()
	{
		if(getUser().comment_freetext_mandatory == null)
		{
			return defaultSettings.commentcodeFreeTxtMandatory();
		}
		
		return getUser().comment_freetext_mandatory;
	}	
	
	public boolean commentcodeCodeMandatory()
	{
		if(getUser().comment_code_mandatory == null)
		{
			return defaultSettings.commentcodeCodeMandatory();
		}
		
		return getUser().comment_code_mandatory;
	}	
	
	public String solutioncodeFreeTxtExternal()
	{
		if(getUser().solutioncode_freetext_external == null)
		{
			return defaultSettings.solutioncodeFreeTxtExternal();
		}
		
		return getUser().solutioncode_freetext_external;
	}
	
	public boolean solutioncodeFreeTxtMandatory()
	{
		if(getUser().solution_freetext_mandatory == null)
		{
			return defaultSettings.solutioncodeFreeTxtMandatory();
		}
		
		return getUser().solution_freetext_mandatory;
	}	

	public boolean isNewTaskEnabled() 
	{
		if(getUser().newtask_enabled == null)
		{
			return defaultSettings.isNewTaskEnabled();
		}
		
		return getUser().newtask_enabled;
	}
	
	public boolean materialListTotalEnabled() 
	{
		if(getUser().material_list_total_enabled == null)
		{
			return defaultSettings.materialListTotalEnabled();
		}
		
		return getUser().material_list_total_enabled;
	}
	
	public boolean overviewMaterialPriceEnabled() 
	{
		if(getUser().overview_price_enabled == null)
		{
			return defaultSettings.overviewMaterialPriceEnabled();
		}
		
		return getUser().overview_price_enabled;
	}	
	
	public boolean overviewHourTotalEnabled() 
	{
		if(getUser().overview_hour_total_enabled == null)
		{
			return defaultSettings.overviewHourTotalEnabled();
		}
		
		return getUser().overview_hour_total_enabled;
	}	
	
	public String articleSort()
	{
		if(getUser().article_order_by == null)
		{
			return defaultSettings.articleSort();
		}
		
		return getUser().article_order_by;
	}
	
	public boolean sortPlannedMaterials()
	{
		if(getUser().sort_planned_materials == null)
		{
			return defaultSettings.sortPlannedMaterials();
		}
		
		return getUser().sort_planned_materials;		
	}	
	
	public boolean isHourUserChangeEnabled() 
	{
		if(getUser().hour_user_change_enabled == null)
			return defaultSettings.isHourUserChangeEnabled();
		else
			return getUser().hour_user_change_enabled;
	}
	
	public String customerSort()
	{
		if(getUser().customer_order_by == null)
		{
			return defaultSettings.customerSort();
		}
		
		return getUser().customer_order_by;
	}

	public boolean installationCommentsEditEnabled() 
	{
		if(getUser().installation_comments_edit_enabled == null)	
			return defaultSettings.installationCommentsEditEnabled();
		else
			return getUser().installation_comments_edit_enabled;
	}
	
	public boolean installationPhotosEnabled() 
	{
		if(getUser().installation_photos_enabled == null)	
			return defaultSettings.installationPhotosEnabled();
		else
			return getUser().installation_photos_enabled;
	}	
	
	public boolean installationMaintenanceEditEnabled() 
	{
		if(getUser().installation_maintenance_enabled == null)	
			return defaultSettings.installationMaintenanceEditEnabled();
		else
			return getUser().installation_maintenance_enabled;
	}	

	public boolean isCustomerSearchEnabled() 
	{
		if(getUser().customer_search_enabled == null)
			return defaultSettings.isCustomerSearchEnabled();
		else
			return getUser().customer_search_enabled;
	}
	
	public boolean isInstallationSearchEnabled() 
	{
		if(getUser().installation_search_enabled == null)
			return defaultSettings.isInstallationSearchEnabled();
		else
			return getUser().installation_search_enabled;
	}
	
	/**
	 * The returned code also gates taskEditFreeTask, which only looks further when the value
	 * equals "Marlin", ignoring case.
	 */
	public String createTask()
	{
		if(getUser().task_creation == null)
		{
			return defaultSettings.createTask();
		}
		
		return getUser().task_creation;
	}

	public boolean freeTaskAvailability()
	{
		if(getUser().free_task_availability == null)
		{
			return defaultSettings.freeTaskAvailability();
		}
		
		return getUser().free_task_availability;
	}	
	
	public boolean freeTaskSchedule()
	{
		if(getUser().free_task_schedule == null)
		{
			return defaultSettings.freeTaskSchedule();
		}
		
		return getUser().free_task_schedule;
	}	
	
	public int freeTaskBlockade()
	{
		if(getUser().free_task_blockade == null)
		{
			return defaultSettings.freeTaskBlockade();
		}
		
		return getUser().free_task_blockade;
	}	
	
	public String blockadeTypeExternalCode()
	{
		if(getUser().blockade_default_external_code == null)
		{
			return defaultSettings.blockadeTypeExternalCode();
		}
		
		return getUser().blockade_default_external_code;
	}

	public boolean anonymousCall()
	{
		if(getUser().anonymous_call == null)
		{
			return defaultSettings.anonymousCall();
		}
		
		return getUser().anonymous_call;
	}	
	
	public ActivitySettings getActivitySettings()
	{
		if(getUser().activities == null)
		{
			return defaultSettings.getActivitySettings();
		}
		
		return getUser().activities;
	}	

	public boolean signeeMandatory()
	{
		if(getUser().signee_mandatory == null)
		{
			return defaultSettings.signeeMandatory();
		}
		
		return getUser().signee_mandatory;
	}
	
	public String freeTaskSort()
	{
		if(getUser().free_task_order == null)
		{
			return defaultSettings.freeTaskSort();
		}
		
		return getUser().free_task_order;
	}
	
	public boolean blockadeTaskStartable()
	{
		if(getUser().blockade_task_startable == null)
		{
			return defaultSettings.blockadeTaskStartable();
		}
		
		return getUser().blockade_task_startable;
	}	
	
	public boolean askToQuit()
	{
		if(getUser().ask_to_quit == null)
		{
			return defaultSettings.askToQuit();
		}
		
		return getUser().ask_to_quit;
	}
	
	public String taskbarClick()
	{
		if(getUser().taskbar_click == null)
		{
			return defaultSettings.taskbarClick();
		}
		
		return getUser().taskbar_click;
	}
	
	public String finishBackTo()
	{
		if(getUser().after_finish_return == null)
		{
			return defaultSettings.finishBackTo();
		}
		
		return getUser().after_finish_return;
	}
	
	public boolean prefillFinishState()
	{
		if(getUser().prefill_finish_state == null)
		{
			return defaultSettings.prefillFinishState();
		}
		
		return getUser().prefill_finish_state;
	}	
	
	public boolean prefillUnfinishReason()
	{
		if(getUser().prefill_unfinish_reason == null)
		{
			return defaultSettings.prefillUnfinishReason();
		}
		
		return getUser().prefill_unfinish_reason;
	}
	
	/**
	 * Like the other menus, the user's logistics tile list wholly replaces the default one.
	 */
	public ArrayList<Tile> getLogisticsMenu() 
	{
		if(getUser().logisticsmenu == null)
			return defaultSettings.getLogisticsMenu();
		else
			return getUser().logisticsmenu.getTileList();
	}

	public boolean groupMaterialRegistrations()
	{
		if(getUser().group_material_registrations == null)
		{
			return defaultSettings.groupMaterialRegistrations();
		}
		
		return getUser().group_material_registrations;
	}
	
	public boolean taskHistoryOneTab()
	{
		if(getUser().task_history_one_tab == null)
		{
			return defaultSettings.taskHistoryOneTab();
		}
		
		return getUser().task_history_one_tab;
	}	
	
	public boolean userXMLPublic()
	{
		if(getUser().user_xml_public == null)
		{
			return defaultSettings.userXMLPublic();
		}
		
		return getUser().user_xml_public;
	}
	
	public boolean missingReceptionEmail()
	{
		if(getUser().missing_reception_email == null)
		{
			return defaultSettings.missingReceptionEmail();
		}
		
		return getUser().missing_reception_email;
	}	
	
	public int maxDurationActivity()
	{
		if(getUser().max_duration_activity == null)
		{
			return defaultSettings.maxDurationActivity();
		}
		
		return getUser().max_duration_activity;
	}
	
	public boolean hideTaskActivityBar()
	{
		if(getUser().hide_task_bar_on_keyboard == null)
		{
			return defaultSettings.hideTaskActivityBar();
		}
		
		return getUser().hide_task_bar_on_keyboard;
	}
	
	public MarlinAvailabilities marlinAvailabilities()
	{
		if(getUser().marlin_availabilities == null)
		{
			return defaultSettings.marlinAvailabilities();
		}
		
		return getUser().marlin_availabilities;
	}
	
	public MarlinFreeTasks marlinFreeTasks()
	{
		if(getUser().marlin_freetasks == null)
		{
			return defaultSettings.marlinFreeTasks();
		}
		
		return getUser().marlin_freetasks;
	}
	
	public boolean negativeAmountMaterial()
	{
		if(getUser().negative_amount_material == null)
		{
			return defaultSettings.negativeAmountMaterial();
		}
		
		return getUser().negative_amount_material;
	}	
	
	/**
	 * Always returns a new LocationSetting. Its interval and priority are filled only when a task
	 * is in progress and an interval configuration exists at the user or default level. Otherwise
	 * the object keeps the values LocationSetting gives it on construction.
	 */
	public LocationSetting getLocationUpdateInterval(String taskInProgress)
	{
		LocationSetting setting = new LocationSetting();
		
		if(taskInProgress != null)
		{
			// The user's interval configuration wins over the default one; the default may itself
			// be null, which the next check covers.
			LocationInterval location_interval = getUser().location_interval != null ? getUser().location_interval : defaultSettings.getLocationUpdateInterval();
			
			if(location_interval != null)
			{
				// The interval is chosen by the in-progress value passed in, while the priority is
				// a single value for the whole configuration.
				setting.interval = location_interval.getInterval(taskInProgress);
				setting.priority = location_interval.priority;
			}
		}
		
		return setting;
	}
	
	public TaskMandatoryFields taskMandatoryFields()
	{
		if(getUser().task_mandatory == null)
		{
			return defaultSettings.taskMandatoryFields();
		}
		
		return getUser().task_mandatory;		
	}
	
	public boolean timeSheetFinishAllowed()
	{
		if(getUser().timesheet_finish_allowed == null)
		{
			return defaultSettings.timeSheetFinishAllowed();
		}
		
		return getUser().timesheet_finish_allowed;
	}
	
	public String searchCustomers()
	{
		if(getUser().customer_search == null)
		{
			return defaultSettings.searchCustomers();
		}
		
		return getUser().customer_search;
	}
	
	public boolean searchCustomerButton()
	{
		if(getUser().search_customer_button == null)
		{
			return defaultSettings.searchCustomerButton();
		}
		
		return getUser().search_customer_button;
	}
	
	public boolean taskProgress()
	{
		if(getUser().task_progress == null)
		{
			return defaultSettings.taskProgress();
		}
		
		return getUser().task_progress;
	}
	
	public String indirectTimesheetTypeCode()
	{
		if(getUser().indirect_timesheet_typecode == null)
		{
			return defaultSettings.indirectTimesheetTypeCode();
		}
		
		return getUser().indirect_timesheet_typecode;
	}
	
	public String printLayoutTaskFinish()
	{
		if(getUser().print_layout_finish == null)
		{
			return defaultSettings.printLayoutTaskFinish();
		}
		
		return getUser().print_layout_finish;
	}

	public boolean isCustomerAddEnabled() 
	{
		if(getUser().customer_add_enabled == null)
			return defaultSettings.isCustomerAddEnabled();
		else
			return getUser().customer_add_enabled;
	}
	
	public boolean isCustomerDeleteEnabled() 
	{
		if(getUser().customer_delete_enabled == null)
			return defaultSettings.isCustomerDeleteEnabled();
		else
			return getUser().customer_delete_enabled;
	}
	
	public boolean isInstallationAddEnabled() 
	{
		if(getUser().installation_add_enabled == null)
			return defaultSettings.isInstallationAddEnabled();
		else
			return getUser().installation_add_enabled;
	}
	
	public boolean isInstallationEditEnabled() 
	{
		if(getUser().installation_edit_enabled == null)
			return defaultSettings.isInstallationEditEnabled();
		else
			return getUser().installation_edit_enabled;
	}
	
	public boolean isInstallationDeleteEnabled() 
	{
		if(getUser().installation_delete_enabled == null)
			return defaultSettings.isInstallationDeleteEnabled();
		else
			return getUser().installation_delete_enabled;
	}
	
	public CustomerEditFields customerEditFields()
	{
		if(getUser().customereditfields == null)
		{
			return defaultSettings.customerEditFields();
		}
		
		return getUser().customereditfields;
	}
	
	public boolean isFormUnfinishEnabled()
	{
		if(getUser().form_unfinish_enabled == null)
		{
			return defaultSettings.isFormUnfinishEnabled();
		}
		
		return getUser().form_unfinish_enabled;
	}	

	/**
	 * The user's tab list replaces the default tabs wholesale when present.
	 */
	public ArrayList<Tab> getTaskListTabs() 
	{
		if(getUser().tasklisttabs == null)
			return defaultSettings.getTaskListTabs();
		else
			return getUser().tasklisttabs.getTabList();
	}

	public int taskHistoryLimit()
	{
		if(getUser().task_history_limit == null)
		{
			return defaultSettings.taskHistoryLimit();
		}
		
		return getUser().task_history_limit;
	}
	
	public boolean startAdministrationOnFinish()
	{
		if(getUser().start_administration_on_finish == null)
		{
			return defaultSettings.startAdministrationOnFinish();
		}
		
		return getUser().start_administration_on_finish;
	}
	
	/**
	 * Reads the value written by setNotifications; until that setter or the user JSON supplies
	 * one, the default applies.
	 */
	public boolean sendNotifications()
	{
		if(getUser().notifications == null)
		{
			return defaultSettings.sendNotifications();
		}
		
		return getUser().notifications;
	}	
	
	public boolean taskListWorkorderHistory()
	{
		if(getUser().tasklist_workorder_history == null)
		{
			return defaultSettings.taskListWorkorderHistory();
		}
		
		return getUser().tasklist_workorder_history;
	}
	
	public boolean orderAddTaskless()
	{
		if(getUser().order_add_taskless == null)
		{
			return defaultSettings.orderAddTaskless();
		}
		
		return getUser().order_add_taskless;
	}	
	
	public boolean showArticlePrices()
	{
		if(getUser().show_article_prices == null)
		{
			return defaultSettings.showArticlePrices();
		}
		
		return getUser().show_article_prices;
	}		
	
	public boolean canAddDocuments()
	{
		if(getUser().add_document == null)
		{
			return defaultSettings.canAddDocuments();
		}
		
		return getUser().add_document;
	}
	
	public boolean canAddVideo()
	{
		if(getUser().add_video == null)
		{
			return defaultSettings.canAddVideo();
		}
		
		return getUser().add_video;
	}

	public boolean isContactpersonEditEnabled() 
	{
		if(getUser().contact_edit_enabled == null)
			return defaultSettings.isContactpersonEditEnabled();
		else
			return getUser().contact_edit_enabled;
	}
	
	public boolean isVisitingHoursEditEnabled() 
	{
		if(getUser().visiting_edit_enabled == null)
			return defaultSettings.isVisitingHoursEditEnabled();
		else
			return getUser().visiting_edit_enabled;
	}	
	
	public boolean isContactpersonAddEnabled() 
	{
		if(getUser().contact_add_enabled == null)
			return defaultSettings.isContactpersonAddEnabled();
		else
			return getUser().contact_add_enabled;
	}	
	
	public boolean taskCreationCustomerEdit()
	{
		if(getUser().task_creation_customer_edit == null)
		{
			return defaultSettings.taskCreationCustomerEdit();
		}
		
		return getUser().task_creation_customer_edit;
	}	
	
	public boolean hourUserChangeRegion()
	{
		if(getUser().hour_user_change_region == null)
		{
			return defaultSettings.hourUserChangeRegion();
		}
		
		return getUser().hour_user_change_region;
	}	
	
	public boolean hourNoTimeStamps()
	{
		if(getUser().hour_no_timestamp_edit == null)
		{
			return defaultSettings.hourNoTimeStamps();
		}
		
		return getUser().hour_no_timestamp_edit;
	}
	
	public boolean resolveAllLedos()
	{
		if(getUser().resolve_all_ledos == null)
		{
			return defaultSettings.resolveAllLedos();
		}
		
		return getUser().resolve_all_ledos;
	}
	
	public boolean signatureMandatory()
	{
		if(getUser().signature_mandatory == null)
		{
			return defaultSettings.signatureMandatory();
		}
		
		return getUser().signature_mandatory;
	}	
	
	public String statusBarDescription1()
	{
		if(getUser().statusbar_description == null)
		{
			return defaultSettings.statusBarDescription1();
		}
		
		return getUser().statusbar_description;
	}
	
	public String statusBarDescription2()
	{
		if(getUser().statusbar_description_alternative == null)
		{
			return defaultSettings.statusBarDescription2();
		}
		
		return getUser().statusbar_description_alternative;
	}
	
	public boolean taskDetailsFetchMaterial()
	{
		if(getUser().taskdetails_fetch_material == null)
		{
			return defaultSettings.taskDetailsFetchMaterial();
		}		
		
		return getUser().taskdetails_fetch_material;
	}
	
	public boolean orderWarehouseByAddress()
	{
		if(getUser().order_warehouse_by_address == null)
		{
			return defaultSettings.orderWarehouseByAddress();
		}		
		
		return getUser().order_warehouse_by_address;
	}	
	
	public String defaultArticleGroup()
	{
		if(getUser().default_article_group == null)
		{
			return defaultSettings.defaultArticleGroup();
		}		
		
		return getUser().default_article_group;
	}	
	
	public boolean backtoledolist()
	{
		if(getUser().back_to_ledolist == null)
		{
			return defaultSettings.backtoledolist();
		}		
		
		return getUser().back_to_ledolist;
	}	
	
	public HourOverview hourOverview()
	{
		if(getUser().hour_overview == null)
		{
			return defaultSettings.hourOverView();
		}
		
		return getUser().hour_overview;
	}
	
	public String vatArticles()
	{
		if(getUser().vat_articles == null)
		{
			return defaultSettings.vatArticles();
		}

		return getUser().vat_articles;
	}
	
	public String vatHours()
	{
		if(getUser().vat_hours == null)
		{
			return defaultSettings.vatHours();
		}

		return getUser().vat_hours;
	}	
	
	public String thirdParty()
	{
		if(getUser().new_task_thirdparty == null)
		{
			return defaultSettings.thirdParty();
		}

		return getUser().new_task_thirdparty;
	}

	public boolean contactPerson()
	{
		if(getUser().new_task_contactperson == null)
		{
			return defaultSettings.contactPerson();
		}

		return getUser().new_task_contactperson;
	}

	public boolean taskGroup()
	{
		if(getUser().new_task_taskgroup == null)
		{
			return defaultSettings.taskGroup();
		}

		return getUser().new_task_taskgroup;
	}

	public boolean taskType()
	{
		if(getUser().new_task_tasktype == null)
		{
			return defaultSettings.taskType();
		}

		return getUser().new_task_tasktype;
	}	
	
	public boolean skills()
	{
		if(getUser().new_task_skills == null)
		{
			return defaultSettings.skills();
		}

		return getUser().new_task_skills;
	}	
	
	public boolean preferredResources()
	{
		if(getUser().new_task_preferred_resources == null)
		{
			return defaultSettings.preferredResources();
		}

		return getUser().new_task_preferred_resources;
	}
	
	public boolean requiredResources()
	{
		if(getUser().new_task_required_resources == null)
		{
			return defaultSettings.requiredResources();
		}

		return getUser().new_task_required_resources;
	}
	
	public boolean resourceAmount()
	{
		if(getUser().new_task_resource_amount == null)
		{
			return defaultSettings.resourceAmount();
		}

		return getUser().new_task_resource_amount;
	}	

	/**
	 * The maximum image size is unboxed on return; the default supplies it when the user leaves it
	 * null.
	 */
	public int getImageSize() 
	{
		if(getUser().max_image_size == null)
		{
			return defaultSettings.getImageSize();
		}

		return getUser().max_image_size;
	}	
	
	public boolean changePassword()
	{
		if(getUser().change_password_allowed == null)
		{
			return defaultSettings.changePassword();
		}

		return getUser().change_password_allowed;
	}	
	
	public boolean masterdataTaskCompany()
	{
		if(getUser().masterdata_task_companyid == null)
		{
			return defaultSettings.masterdataTaskCompany();
		}

		return getUser().masterdata_task_companyid;
	}
	
	public boolean slaCompany()
	{
		if(getUser().sla_companyid == null)
		{
			return defaultSettings.slaCompany();
		}

		return getUser().sla_companyid;
	}	
	
	public boolean masterdataTaskType()
	{
		if(getUser().masterdata_task_tasktype == null)
		{
			return defaultSettings.masterdataTaskType();
		}

		return getUser().masterdata_task_tasktype;
	}
	
	public boolean masterdataAllowNull()
	{
		if(getUser().masterdata_allow_null == null)
		{
			return defaultSettings.masterdataAllowNull();
		}

		return getUser().masterdata_allow_null;		
	}
	
	public boolean solutionCodeTaskType()
	{
		if(getUser().solutioncode_task_tasktype == null)
		{
			return defaultSettings.solutionCodeTaskType();
		}

		return getUser().solutioncode_task_tasktype;
	}

	public Progress getProgress()
	{
		if(getUser().progress == null)
		{
			return defaultSettings.getProgress();
		}

		return getUser().progress;
	}

	public boolean progressMandatory()
	{
		if(getUser().progress_mandatory == null)
		{
			return defaultSettings.progressMandatory();
		}

		return getUser().progress_mandatory;
	}
	
	/**
	 * Returns the list of form dependency rules, user first, then default. The result may be null,
	 * which the overload below handles.
	 */
	public List<WorkorderForm> checkPreviousForm()
	{
		List<WorkorderForm> forms;
		
		if(getUser().workorderforms == null)
		{
			forms = defaultSettings.checkPreviousForm();
		}
		else
		{
			forms =  getUser().workorderforms;
		}	

		return forms;
	}

	/**
	 * Returns the code of the first form that a rule requires but that has not been answered, or
	 * null when every rule is satisfied. Rules are checked in list order, so only the first
	 * failing rule is reported. For example, a rule with ifanswered "F1" and hastobeanswered "F2"
	 * returns "F2" when the work order answered "F1" before, never answered "F2", and the task
	 * holds no "F2" registration either.
	 */
	public String checkPreviousForm(WorkOrderTasks workOrderTask, Task task)
	{
		List<WorkorderForm> forms = checkPreviousForm();
		
		if(forms != null)
		{
			for (WorkorderForm workorderForm : forms) 
			{
				// If the triggering form was answered before, but the required form was not,
				// neither before nor on this task, the required form is returned
				if(workOrderTask.isAnsweredBefore(workorderForm.ifanswered))
				{
					if(!workOrderTask.isAnsweredBefore(workorderForm.hastobeanswered))
					{
						// The task's own form registrations count too, so a required form answered
						// on this task satisfies the rule.
						boolean taskAnswered = task.getFormRegistration(workorderForm.hastobeanswered, false) != null;
						
						if(!taskAnswered)
						{
							return workorderForm.hastobeanswered;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Collects the mandatory form code of every rule that applies to the task. A rule applies when
	 * its form code is non-empty, its task group equals the task's group external code ignoring
	 * case, and the task has material whose group or class matches the rule's article group. The
	 * result is never null; it is empty when no rule applies and may repeat a code that several
	 * rules name.
	 */
	public List<String> checkArticleGroupForms(Task task)
	{
		List<ArticleGroupForm> forms;
		
		if(getUser().articlegroupforms == null)
		{
			forms = defaultSettings.checkArticleGroupForms();
		}
		else
		{
			forms =  getUser().articlegroupforms;
		}	

		List<String> resultForms = new ArrayList<>();
		
		if(forms != null)
		{
			for (ArticleGroupForm articleGroupForm : forms) 
			{
				// A task without a group external code matches no rule, so the result stays empty.
				String taskGroupExternalCode = task.getTaskGroupExternalCode();
				
				if(articleGroupForm.mandatoryform != null && !articleGroupForm.mandatoryform.isEmpty())
				{
					if(taskGroupExternalCode != null)
					{
						if(taskGroupExternalCode.equalsIgnoreCase(articleGroupForm.taskgroup))
						{
							// The single articlegroup value is tested both as an article group and
							// as an article class; either match is enough.
							if(task.hasMaterialWithGroup(articleGroupForm.articlegroup) || task.hasMaterialWithClass(articleGroupForm.articlegroup))
							{
								resultForms.add(articleGroupForm.mandatoryform);
							}
						}
					}
				}
			}
		}

		return resultForms;
	}
	
	public boolean showFinishOverviewWorkorder()
	{
		if(getUser().show_finishoverview_workorder == null)
		{
			return defaultSettings.showFinishOverviewWorkorder();
		}

		return getUser().show_finishoverview_workorder;
	}
	
	public boolean showFinishOverviewWorkorderSwitch()
	{
		if(getUser().show_finishoverview_workorder_switch == null)
		{
			return defaultSettings.showFinishOverviewWorkorderSwitch();
		}

		return getUser().show_finishoverview_workorder_switch;
	}
	
	public Layout activitylistlayout()
	{
		if(getUser().activitylistlayout == null)
		{
			return defaultSettings.activitylistlayout();
		}

		return getUser().activitylistlayout;
	}
	
	public boolean commitTask()
	{
		if(getUser().commit_task == null)
		{
			return defaultSettings.commitTask();
		}

		return getUser().commit_task;		
	}
	
	public String taskDetailsBarcode()
	{
		if(getUser().taskdetails_barcode == null)
		{
			return defaultSettings.taskDetailsBarcode();
		}

		return getUser().taskdetails_barcode;		
	}
	
	public boolean deleteDocumentsAfterFinish()
	{
		if(getUser().delete_document_after_finish == null)
		{
			return defaultSettings.deleteDocumentsAfterFinish();
		}

		return getUser().delete_document_after_finish;		
	}
	
	public String conditionsURL()
	{
		if(getUser().conditions_url == null)
		{
			return defaultSettings.conditionsURL();
		}

		return getUser().conditions_url;		
	}
	
	/**
	 * Unlike the other flags this one has no default fallback: it is false until the user entry
	 * holds true, which setConditionsAgreed writes.
	 */
	public boolean conditionsAgreed()
	{
		return getUser().conditions_agreed != null && getUser().conditions_agreed;
	}

	public boolean orderSupplier()
	{
		if(getUser().order_supplier == null)
		{
			return defaultSettings.orderSupplier();
		}

		return getUser().order_supplier;		
	}
	
	public boolean orderPlannedMaterial()
	{
		if(getUser().order_planned_material == null)
		{
			return defaultSettings.orderPlannedMaterial();
		}

		return getUser().order_planned_material;			
	}
	
	public boolean orderGenerateExternalCode()
	{
		if(getUser().order_generate_external_code == null)
		{
			return defaultSettings.orderGenerateExternalCode();
		}

		return getUser().order_generate_external_code;	
		
	}
	
	public boolean articleSearch()
	{
		if(getUser().article_search == null)
		{
			return defaultSettings.articleSearch();
		}

		return getUser().article_search;	
	}
	
	public ChooseWarehouse chooseWarehouse()
	{
		if(getUser().choose_warehouse == null)
		{
			return defaultSettings.chooseWarehouse();
		}

		return getUser().choose_warehouse;	
	}	
	
	public boolean driverLogon()
	{
		if(getUser().driver_logon == null)
		{
			return defaultSettings.driverLogon();
		}

		return getUser().driver_logon;	
	}	
	
	public boolean checkInventory()
	{
		if(getUser().check_inventory == null)
		{
			return defaultSettings.checkInventory();
		}

		return getUser().check_inventory;	
	}
	
	public boolean taskListToday()
	{
		if(getUser().tasklist_today == null)
		{
			return defaultSettings.taskListToday();
		}

		return getUser().tasklist_today;	
	}
	
	public boolean unfinishTasklist()
	{
		if(getUser().unfinish_tasklist == null)
		{
			return defaultSettings.unfinishTasklist();
		}

		return getUser().unfinish_tasklist;	
	}
	
	public boolean materialInstallation()
	{
		if(getUser().material_installation == null)
		{
			return defaultSettings.materialInstallation();
		}

		return getUser().material_installation;	
	}
	
	public boolean materialComments()
	{
		if(getUser().material_comments == null)
		{
			return defaultSettings.materialComments();
		}

		return getUser().material_comments;	
	}
	
	public boolean oneLedo()
	{
		if(getUser().one_ledo == null)
		{
			return defaultSettings.oneLedo();
		}

		return getUser().one_ledo;	
	}
	
	public boolean oneLedoSolution()
	{
		if(getUser().one_ledo_solution == null)
		{
			return defaultSettings.oneLedoSolution();
		}

		return getUser().one_ledo_solution;	
	}
	
	public boolean ledoSolutionQuantity()
	{
		if(getUser().ledo_solution_quantity == null)
		{
			return defaultSettings.ledoSolutionQuantity();
		}

		return getUser().ledo_solution_quantity;	
	}	
	
	public boolean oneSolution()
	{
		if(getUser().one_solution == null)
		{
			return defaultSettings.oneSolution();
		}

		return getUser().one_solution;	
	}	
	
	public boolean taskEditSave()
	{
		if(getUser().new_task_save == null)
		{
			return defaultSettings.taskEditSave();
		}

		return getUser().new_task_save;	
	}
	
	public boolean taskEditPlan()
	{
		if(getUser().new_task_plan == null)
		{
			return defaultSettings.taskEditPlan();
		}

		return getUser().new_task_plan;	
	}
	
	public boolean taskEditEmergency()
	{
		if(getUser().new_task_emergency == null)
		{
			return defaultSettings.taskEditEmergency();
		}

		return getUser().new_task_emergency;	
	}	
	
	public boolean transactionList()
	{
		if(getUser().transactionlist == null)
		{
			return defaultSettings.transactionList();
		}
		
		return getUser().transactionlist;
	}
	
	public String taskListHistory()
	{
		if(getUser().tasklist_history == null)
		{
			return defaultSettings.taskListHistory();
		}
		
		return getUser().tasklist_history;
	}	
	
	public String newTaskNotification()
	{
		if(getUser().task_notification_value == null)
		{
			return defaultSettings.newTaskNotification();
		}
		
		return getUser().task_notification_value;
	}
	
	/**
	 * Reads the main menu through NemoApplication.getSettings(), the application-wide instance,
	 * not this object. A tile counts only when its name equals the argument exactly, case
	 * included, and the tile is active; without such a tile the result is false.
	 */
	public boolean tileMainMenuActive(String name)
	{		
		for (Tile tile : NemoApplication.getSettings().getMainMenu()) 
		{
			if(tile.getName().equals(name) && tile.isActive())
			{
				return true;
			}
		}
		
		return false;	
	}
	
	public Layout installationlistlayout()
	{
		if(getUser().installationlistlayout == null)
		{
			return defaultSettings.installationlistlayout();
		}
		
		return getUser().installationlistlayout;
	}	
	
	public boolean transferfrom()
	{
		if(getUser().transferfrom == null)
		{
			return defaultSettings.transferfrom();
		}
		
		return getUser().transferfrom;
	}			
	
	public boolean transferOwnWarehouse()
	{
		if(getUser().transferownwarehouse == null)
		{
			return defaultSettings.transferOwnWarehouse();
		}
		
		return getUser().transferownwarehouse;
	}
	
	public String hourAddDefaultCode()
	{
		if(getUser().hour_add_default_code == null)
		{
			return defaultSettings.hourAddDefaultCode();
		}
		
		return getUser().hour_add_default_code;
	}

	public boolean solutionEditableText()
	{
		if(getUser().solution_editable_text == null)
		{
			return defaultSettings.solutionEditableText();
		}
		
		return getUser().solution_editable_text;
	}	
	
	public boolean taskFinishReason()
	{
		if(getUser().task_finish_reason == null)
		{
			return defaultSettings.taskFinishReason();
		}
		
		return getUser().task_finish_reason;
	}
	
	public boolean taskFinishReasonMandatory()
	{
		if(getUser().task_finish_reason_mandatory == null)
		{
			return defaultSettings.taskFinishReasonMandatory();
		}
		
		return getUser().task_finish_reason_mandatory;
	}	
	
	public boolean filterLedoElements()
	{
		if(getUser().filter_ledo_elements == null)
		{
			return defaultSettings.filterLedoElements();
		}
		
		return getUser().filter_ledo_elements;	
	}	
	
	public boolean taskInterruptionAllowed()
	{
		if(getUser().task_interrupt_allowed == null)
		{
			return defaultSettings.taskInterruptionAllowed();
		}
		
		return getUser().task_interrupt_allowed;			
	}
	
	public boolean solutionMandatory()
	{
		if(getUser().solution_mandatory == null)
		{
			return defaultSettings.solutionMandatory();
		}
		
		return getUser().solution_mandatory;			
	}	
	
	public boolean commentMandatory()
	{
		if(getUser().comment_mandatory == null)
		{
			return defaultSettings.commentMandatory();
		}
		
		return getUser().comment_mandatory;			
	}	
	
	public boolean imageMandatory()
	{
		if(getUser().image_mandatory == null)
		{
			return defaultSettings.imageMandatory();
		}
		
		return getUser().image_mandatory;			
	}	
	
	public boolean materialMandatory()
	{
		if(getUser().material_mandatory == null)
		{
			return defaultSettings.materialMandatory();
		}
		
		return getUser().material_mandatory;			
	}	
	
	public boolean actionsMandatory()
	{
		if(getUser().actions_mandatory == null)
		{
			return defaultSettings.actionsMandatory();
		}
		
		return getUser().actions_mandatory;			
	}
	
	public boolean directEdit()
	{
		if(getUser().direct_edit == null)
		{
			return defaultSettings.directEdit();
		}
		
		return getUser().direct_edit;			
	}
	
	public boolean taskDurationPerResource()
	{
		if(getUser().new_task_duration_per_resource == null)
		{
			return defaultSettings.taskDurationPerResource();
		}
		
		return getUser().new_task_duration_per_resource;			
	}
	
	public boolean taskTypeInstallation()
	{
		if(getUser().new_task_type_installation == null)
		{
			return defaultSettings.taskTypeInstallation();
		}
		
		return getUser().new_task_type_installation;			
	}	
	
	public boolean signeeEmpty()
	{
		if(getUser().signee_empty == null)
		{
			return defaultSettings.signeeEmpty();
		}
		
		return getUser().signee_empty;			
	}		
	
	public LoginForm loginForm()
	{
		if(getUser().login_form == null)
		{
			return defaultSettings.loginForm();
		}
		
		return getUser().login_form;			
	}
	
	public String defaultPlannedWarehouse()
	{
		if(getUser().planned_warehouse_externalcode == null)
		{
			return defaultSettings.defaultPlannedWarehouse();
		}
		
		return getUser().planned_warehouse_externalcode;			
	}
	
	/**
	 * Reads the value stored by setMaterialOrderReversed; until one is written, the default
	 * decides.
	 */
	public boolean getMaterialOrderReversed()
	{
		if(getUser().material_order_reversed == null)
		{
			return defaultSettings.getMaterialOrderReversed();
		}
		
		return getUser().material_order_reversed;			
	}	

	/**
	 * Returns the user's TaskOrder as soon as any setTask*OrderReversed call has created it, even
	 * if only one of its flags was ever set.
	 */
	public TaskOrder getTaskOrderReversed()
	{
		if(getUser().task_order_reversed == null)
		{
			return defaultSettings.getTaskOrderReversed();
		}
		
		return getUser().task_order_reversed;			
	}	
	
	public int visitingHoursInterval()
	{
		if(getUser().visiting_hour_interval == null)
		{
			return defaultSettings.visitingHoursInterval();
		}
		
		return getUser().visiting_hour_interval;			
	}
	
	public VisitingHoursDays visitingHoursDays()
	{
		if(getUser().visiting_hour_days == null)
		{
			return defaultSettings.visitingHoursDays();
		}
		
		return getUser().visiting_hour_days;			
	}	
	
	public boolean allContactPersons()
	{
		if(getUser().shown_all_contacts == null)
		{
			return defaultSettings.allContactPersons();
		}
		
		return getUser().shown_all_contacts;			
	}
	
	public boolean requiredResourceSelection()
	{
		if(getUser().new_task_required_resource_selection == null)
		{
			return defaultSettings.requiredResourceSelection();
		}
		
		return getUser().new_task_required_resource_selection;			
	}	
	
	public boolean taskActivityBarInterrupted()
	{
		if(getUser().task_activity_bar_interrupted == null)
		{
			return defaultSettings.taskActivityBarInterrupted();
		}
		
		return getUser().task_activity_bar_interrupted;			
	}	
	
	public boolean taskEditAllInstallations()
	{
		if(getUser().task_edit_add_all_installations == null)
		{
			return defaultSettings.taskEditAllInstallations();
		}
		
		return getUser().task_edit_add_all_installations;			
	}
	
	public boolean afterTaskStartAlert()
	{
		if(getUser().after_task_start_alert == null)
		{
			return defaultSettings.afterTaskStartAlert();
		}
		
		return getUser().after_task_start_alert;			
	}
	
	public boolean showActionsByAnswered()
	{
		if(getUser().actions_by_answer == null)
		{
			return defaultSettings.showActionsByAnswered();
		}
		
		return getUser().actions_by_answer;			
	}	
	
	public boolean activeRelatedTasks()
	{
		if(getUser().active_related_tasks == null)
		{
			return defaultSettings.activeRelatedTasks();
		}
		
		return getUser().active_related_tasks;			
	}
	
	/**
	 * Returns the activity's background colour as an Android colour int, or null when no settings,
	 * no entry for the code, or no colour text is configured. Null means no configured colour, so
	 * callers must check for it before unboxing.
	 */
	public Integer activityColor(String externalcode)
	{
		ActivitySettings settings = getActivitySettings();
		
		ActivityColor color = settings != null ? settings.getColor(externalcode) : null; 
		
		if(color == null || color.backgroundcolor == null || color.backgroundcolor.isEmpty())
		{
			return null;
		}
		
		try
		{
			// Color.parseColor accepts forms such as "#RRGGBB" and throws for anything it cannot
			// read. That exception is caught here, logged, and turned into null, so a bad value in
			// the configuration cannot propagate to the caller.
			return Color.parseColor(color.backgroundcolor);
		}
		catch(Exception e)
		{
			Log.i("Settings", "Activity color " + color.backgroundcolor + " is not a valid color.");
			
			return null;
		}
	}
	
	public boolean setActionsStatus()
	{
		if(getUser().set_action_status == null)
		{
			return defaultSettings.setActionsStatus();
		}
		
		return getUser().set_action_status;			
	}	
	
	/**
	 * The SLA block is a nested object. Its field is used only when both the block and the field
	 * are set; otherwise the default applies, even if the block exists.
	 */
	public String taskStartSLADeadline()
	{
		if(getUser().sla != null && getUser().sla.task_start_deadline_externalcode != null)
		{
			return getUser().sla.task_start_deadline_externalcode;
		}
		
		return defaultSettings.taskStartSLADeadline();
	}
	
	public String taskNewSLADeadline()
	{
		if(getUser().sla != null && getUser().sla.task_new_deadline_externalcode != null)
		{
			return getUser().sla.task_new_deadline_externalcode;
		}
		
		return defaultSettings.taskNewSLADeadline();
	}	
	
	/**
	 * Same user-then-default rule as above with the test inverted: a non-null user value is
	 * returned directly and only null reaches the default.
	 */
	public boolean showBreaks()
	{
		if(getUser().breaks != null)
		{
			return getUser().breaks;
		}
		
		return defaultSettings.showBreaks();
	}
	
	public boolean customerSwitch()
	{
		if(getUser().customer_switch != null)
		{
			return getUser().customer_switch;
		}
		
		return defaultSettings.customerSwitch();
	}	
	
	public boolean customerNotes()
	{
		if(getUser().customer_notes != null)
		{
			return getUser().customer_notes;
		}
		
		return defaultSettings.customerNotes();
	}
	
	public boolean onlyActiveInstallation()
	{
		if(getUser().only_active_installation != null)
		{
			return getUser().only_active_installation;
		}
		
		return defaultSettings.onlyActiveInstallation();
	}
	
	public boolean imageTimeStamp()
	{
		if(getUser().image_timestamp != null)
		{
			return getUser().image_timestamp;
		}
		
		return defaultSettings.imageTimeStamp();
	}
	
	/**
	 * Uses the nested "all" flag of the team member registration settings. A missing block or a
	 * null flag both fall back to the default.
	 */
	public boolean teamMemberCanStartTask()
	{
		if(getUser().teammemberregistrations != null && getUser().teammemberregistrations.all != null)
		{
			return getUser().teammemberregistrations.all;
		}
		
		return defaultSettings.teamMemberCanStartTask();
	}
	
	public boolean roundTimestamp()
	{
		if(getUser().hour_registration_round_timestamp != null)
		{
			return getUser().hour_registration_round_timestamp;
		}
		
		return defaultSettings.roundTimestamp();
	}
	
	/**
	 * The user's task-class setting is turned into a URL parameter through getUrlParam. The
	 * default supplies the value when the user entry has no task-class setting.
	 */
	public String getTaskClassSync()
	{
		if(getUser().sync_taskclass != null)
		{
			return getUser().sync_taskclass.getUrlParam();
		}
		
		return defaultSettings.getTaskClassSync();	
	}

	public int getBarcodeLuminanceThreshold() {
		
		if(getUser().barcode_luminance_threshold != null)
		{
			return getUser().barcode_luminance_threshold;
		}
		
		return defaultSettings.getBarcodeLuminanceThreshold();		
	}	
	
	public boolean warehouseArticleFilter()
	{
		if(getUser().warehouse_article_filter != null)
		{
			return getUser().warehouse_article_filter;
		}
		
		return defaultSettings.warehouseArticleFilter();
	}	
	
	public boolean finishForAll()
	{
		if(getUser().finish_for_all_users != null)
		{
			return getUser().finish_for_all_users;
		}
		
		return defaultSettings.finishForAll();
	}	
	
	public boolean finishForAllDefault()
	{
		if(getUser().finish_for_all_users_default != null)
		{
			return getUser().finish_for_all_users_default;
		}
		
		return defaultSettings.finishForAllDefault();
	}	
	
	/**
	 * Free tasks in the task editor are considered only when the task creation mode from
	 * createTask equals "Marlin", ignoring case. Any other mode returns false before the user or
	 * default flag is read.
	 */
	public boolean taskEditFreeTask()
	{
		if(createTask().equalsIgnoreCase("Marlin"))
		{
			if(getUser().new_task_free != null)
			{
				return getUser().new_task_free;
			}
			
			return defaultSettings.taskEditFreeTask();
		}
		else
		{
			return false;
		}
	}	
	
	public boolean finishBundle()
	{
		if(getUser().finish_bundle != null)
		{
			return getUser().finish_bundle;
		}
		
		return defaultSettings.finishBundle();
	}	
	
	/**
	 * No default exists here: null until setLoginFormAnsweredDateTime stores a "date#time" string
	 * for the current user.
	 */
	public String getLoginFormAnsweredDateTime()
	{
		return getUser().loginFormAnsweredDatetime;
	}	
	
	public boolean taskEditCopyDescription()
	{
		if(getUser().copy_task_description != null)
		{
			return getUser().copy_task_description;
		}
		
		return defaultSettings.taskEditCopyDescription();
	}	
	
	public boolean tasklistUserSorting()
	{
		if(getUser().tasklist_user_sorting_enabled != null)
		{
			return getUser().tasklist_user_sorting_enabled;
		}
		
		return defaultSettings.tasklistUserSorting();
	}	
	
    /**
     * Follows the same user-then-default rule as the rest of the accessors.
     */
    public boolean RegisterAllPlannedMaterialButton()
    {
        if(getUser().register_all_planned_material_button != null)
        {
            return getUser().register_all_planned_material_button;
        }

        return defaultSettings.RegisterAllPlannedMaterialButton();
    }

    /**
     * Same two-level lookup: a non-null user value first, then the default block.
     */
    public boolean navigateToAddress()
	{
		if(getUser().navigate_to_address != null)
		{
			return getUser().navigate_to_address;
		}

		return defaultSettings.navigateToAddress();
	}
}
