/*
 * Holds the mobile client's optional configuration as a serializable set of mostly boxed Boolean,
 * Integer and String fields plus nested setting objects, and turns each possibly-null field into a
 * usable value through an accessor. Boolean accessors use one of three rules: null counts as true
 * (`==null||x`), null counts as false (`!=null&&x`), or a ternary that supplies an explicit
 * literal. The menu, block, tab and finish-fragment getters create an empty container on first
 * call and store it in the field, so later calls reach the same holder object. Most other
 * object-valued getters build a fresh default on every call without storing it. A few getters
 * return the raw field and can hand back null.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*----------------------------------------------------------------------------------------------------------------------------+
| SETTINGS CLASS/BUSINESSOBJECT: DefaultSettings
+----------------------------------------------------------------------------------------------------------------------------+
| DESCRIPTION: Contains the mobile settings
| ATTRIBUTES:
| METHODS:
|     getHourInterval(): Returns the hour interval
+----------------------------------------------------------------------------------------------------------------------------+*/
class DefaultSettings implements Serializable{
    /**
     * Fixed serial version so that serialized settings stay compatible with this class after a
     * recompile, as long as the field layout stays compatible; changing it makes existing
     * serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 8151304619986751028L;
    /**
     * Lazily filled by getMainMenu(): it stays null until that getter first runs, then keeps the
     * created MainMenu for the object's lifetime.
     */
    MainMenu mainmenu;
    TaskDetailBlocks taskdetailblocks;
    CustomerDetailBlocks customerdetailblocks;
    TaskDetailDisclosures taskdetaildisclosures;
    TaskListTabs tasklisttabs;
    RegistrationsMenu registrationmenu;
    /**
     * Backs getFinishOverviewBlocks(), even though the field name says registration overview.
     */
    FinishOverviewBlocks registrationoverviewblocks;
    LogisticsMenu logisticsmenu;
    /**
     * Lazily created by getFinishFragments() when null, like the menu and block holders above.
     */
    FinishFragments finish_fragments;
    /**
     * Read through getSyncInterval(), which replaces null, zero and negative values with 5.
     */
    Integer syncinterval;
    String theme;
    Boolean unfinish_possible;
    Boolean solutioncodes_quantifyable;
    Boolean signee_email_enabled;
    Boolean signee_name_enabled;
    Boolean signee_satisfaction_enabled;
    Boolean hour_add_enabled;
    Boolean hour_edit_enabled;
    MarlinAvailabilities marlin_availabilities;
    MarlinFreeTasks marlin_freetasks;
    Boolean planned_material_enabled;
    Boolean planned_equipment_enabled;
    Boolean article_price_readonly;
    Boolean article_description_readonly;
    /**
     * Read through getHourInterval(). A null value gives 15, and zero or negative gives 1, so
     * callers never receive a non-positive interval.
     */
    Integer hourinterval;
    /**
     * Returned by getRetryCount() with 20 when null. No range check is applied, so zero or
     * negative values pass through unchanged.
     */
    Integer sync_retries;
    Boolean barcode_enabled;
    Boolean labourcode_enabled;
    Integer barcode_luminance_threshold;
    String signature_image_type;
    String task_history_key;
    String customer_history_key;
    Layout tasklistlayout;
    Layout tasklistlayoutsimple;
    Layout installationlistlayout;
    Boolean warehouse_article_filter;
    Boolean sortallocationasc;
    Boolean choosewarehouse;
    Boolean choosewarehousematerial;
    Boolean material_keep_searchresult;
    Boolean customer_keep_searchresult;
    String commentcode_freetext_external;
    Boolean comment_freetext_mandatory;
    Boolean comment_code_mandatory;
    String solutioncode_freetext_external;
    Boolean solution_freetext_mandatory;
    Boolean newtask_enabled;
    Boolean material_list_total_enabled;
    Boolean overview_price_enabled;
    Boolean overview_hour_total_enabled;
    String article_order_by;
    String customer_order_by;
    Boolean sort_planned_materials;
    Boolean hour_user_change_enabled;
    Boolean installation_comments_edit_enabled;
    Boolean installation_photos_enabled;
    Boolean installation_maintenance_enabled;
    Boolean customer_search_enabled;
    Boolean installation_search_enabled;
    String task_creation;
    Boolean free_task_availability;
    Boolean free_task_schedule;
    /**
     * Hours before a task blockade expires; freeTaskBlockade() maps null to 0.
     */
    Integer free_task_blockade;
    String blockade_default_external_code;
    Boolean blockade_task_startable;
    Boolean anonymous_call;
    /**
     * When null, getActivitySettings() returns a new ActivitySettings on each call without storing
     * it here.
     */
    ActivitySettings activities;
    Boolean signee_mandatory;
    String free_task_order;
    Boolean ask_to_quit;
    String taskbar_click;
    String after_finish_return;
    Boolean prefill_finish_state;
    Boolean prefill_unfinish_reason;
    Boolean group_material_registrations;
    Boolean task_history_one_tab;
    Boolean user_xml_public;
    Boolean missing_reception_email;
    /**
     * maxDurationActivity() turns null into 0.
     */
    Integer max_duration_activity;
    Boolean hide_task_bar_on_keyboard;
    Boolean negative_amount_material;
    LocationInterval location_interval;
    TaskMandatoryFields task_mandatory;
    Boolean timesheet_finish_allowed;
    String customer_search;
    Boolean search_customer_button;
    Boolean task_progress;
    String indirect_timesheet_typecode;
    String print_layout_finish;
    Boolean customer_switch;
    Boolean customer_notes;
    Boolean customer_add_enabled;
    Boolean customer_delete_enabled;
    Boolean installation_add_enabled;
    Boolean installation_edit_enabled;
    Boolean installation_delete_enabled;
    CustomerEditFields customereditfields;
    Boolean article_search;
    ChooseWarehouse choose_warehouse;
    Boolean driver_logon;
    Boolean check_inventory;
    Boolean tasklist_today;
    Boolean unfinish_tasklist;
    Boolean material_installation;
    Boolean material_comments;
    Boolean one_ledo;
    Boolean one_ledo_solution;
    Boolean ledo_solution_quantity;
    Boolean one_solution;
    Boolean new_task_save;
    Boolean new_task_plan;
    Boolean new_task_emergency;
    Boolean transactionlist;
    String tasklist_history;
    String task_notification_value;
    Boolean transferfrom;
    Boolean transferownwarehouse;
    String hour_add_default_code;
    Boolean solution_editable_text;
    Boolean task_finish_reason;
    Boolean task_finish_reason_mandatory;
    Boolean filter_ledo_elements;
    Boolean task_interrupt_allowed;
    Boolean solution_mandatory;
    Boolean comment_mandatory;
    Boolean image_mandatory;
    Boolean material_mandatory;
    Boolean actions_mandatory;
    Boolean direct_edit;
    Boolean new_task_duration_per_resource;
    Boolean new_task_type_installation;
    LoginForm login_form;
    Boolean signee_empty;
    String planned_warehouse_externalcode;
    Boolean order_supplier;
    Boolean order_planned_material;
    Boolean order_generate_external_code;
    Boolean material_order_reversed;
    TaskOrder task_order_reversed;
    /**
     * Minutes step for visiting hours; visitingHoursInterval() defaults null to 30 and does not
     * clamp other values.
     */
    Integer visiting_hour_interval;
    VisitingHoursDays visiting_hour_days;
    Boolean shown_all_contacts;
    Boolean new_task_required_resource_selection;
    Boolean task_activity_bar_interrupted;
    Boolean task_edit_add_all_installations;
    Boolean after_task_start_alert;
    Boolean actions_by_answer;
    Boolean active_related_tasks;
    Boolean set_action_status;
    /**
     * Nested SLA settings whose deadline codes are read directly from its fields by
     * taskStartSLADeadline() and taskNewSLADeadline().
     */
    SLA sla;
    Boolean breaks;
    Boolean hour_no_timestamp_edit;
    Boolean hour_registration_round_timestamp;
    /**
     * When set, getTaskClassSync() returns this object's getUrlParam() instead of the literal
     * default.
     */
    TaskClassSync sync_taskclass;
    Boolean finish_for_all_users;
    Boolean finish_for_all_users_default;
    Boolean new_task_free;
    Boolean finish_bundle;
    Boolean copy_task_description;
    Boolean tasklist_user_sorting_enabled;
    Boolean register_all_planned_material_button;
    Boolean tasklist_workorder_history;
    Boolean navigate_to_address;
    Layout activitylistlayout;
    Boolean add_document;
    Boolean add_video;
    /**
     * Returned as is by checkArticleGroupForms(), with no empty-list default.
     */
    List<ArticleGroupForm> articlegroupforms;
    Boolean back_to_ledolist;
    Boolean change_password_allowed;
    Boolean commit_task;
    Boolean conditions_agreed;
    String conditions_url;
    Boolean contact_add_enabled;
    Boolean contact_edit_enabled;
    String default_article_group;
    Boolean delete_document_after_finish;
    Boolean form_unfinish_enabled;
    HourOverview hour_overview;
    Boolean hour_user_change_region;
    Boolean image_timestamp;
    String loginFormAnsweredDatetime;
    Boolean masterdata_allow_null;
    Boolean masterdata_task_companyid;
    Boolean masterdata_task_tasktype;
    Integer max_image_size;
    Boolean new_task_contactperson;
    Boolean new_task_preferred_resources;
    Boolean new_task_required_resources;
    Boolean new_task_resource_amount;
    Boolean new_task_skills;
    Boolean new_task_taskgroup;
    Boolean new_task_tasktype;
    String new_task_thirdparty;
    Boolean notifications;
    Boolean only_active_installation;
    Boolean order_add_taskless;
    Boolean order_warehouse_by_address;
    Progress progress;
    Boolean progress_mandatory;
    Boolean resolve_all_ledos;
    Boolean show_article_prices;
    Boolean show_finishoverview_workorder;
    Boolean show_finishoverview_workorder_switch;
    Boolean signature_mandatory;
    Boolean sla_companyid;
    Boolean solutioncode_task_tasktype;
    Boolean start_administration_on_finish;
    String statusbar_description;
    String statusbar_description_alternative;
    Boolean task_creation_customer_edit;
    Integer task_history_limit;
    String taskdetails_barcode;
    Boolean taskdetails_fetch_material;
    /**
     * Its `all` field is read directly by teamMemberCanStartTask().
     */
    TeamMemberRegistrations teammemberregistrations;
    String vat_articles;
    String vat_hours;
    Boolean visiting_edit_enabled;
    /**
     * Returned as is by checkPreviousForm(), so it is null when never set.
     */
    List<WorkorderForm> workorderforms;


    /**
     * Three-way rule: null gives 15, a positive value is returned as is, and zero or a negative
     * value gives 1. Example: null→15, 30→30, 0→1, -5→1. This differs from getSyncInterval(),
     * which maps non-positive values to its default rather than to 1.
     */
    Integer getHourInterval()           {
        return hourinterval==null?15:hourinterval> 0 ?hourinterval:1;
    }

    /**
     * Null and non-positive values both fall back to 5, and any positive value is returned.
     * Example: null→5, 0→5, -3→5, 10→10.
     */
    Integer getSyncInterval()           {
        return syncinterval==null||syncinterval<=0?5:syncinterval;
    }

    /**
     * Creates and stores an empty FinishFragments the first time the field is null, then always
     * delegates to the stored holder. Assigning the field means the holder built on first use is
     * the one every later call reads from, unlike the getters further down that return a fresh
     * default each time.
     */
    List<FinishFragment> getFinishFragments() {
        if (finish_fragments == null) {
            finish_fragments = new FinishFragments();
        }
        return finish_fragments.getFinishFragmentList();
    }

    /**
     * Same lazy pattern as getFinishFragments(): a null mainmenu is replaced by a new MainMenu
     * that is kept in the field, and the tile list comes from that holder.
     */
    ArrayList<Tile> getMainMenu() {
        if (mainmenu == null) {
            mainmenu = new MainMenu();
        }
        return mainmenu.getTileList();
    }

    /**
     * Lazily creates and keeps a RegistrationsMenu, then returns its tile list.
     */
    ArrayList<Tile> getRegistrationMenu() {
        if (registrationmenu == null) {
            registrationmenu = new RegistrationsMenu();
        }
        return registrationmenu.getTileList();
    }

    /**
     * Lazily creates and keeps a TaskDetailBlocks holder, then returns its block list.
     */
    ArrayList<Block> getTaskDetailBlocks() {
        if (taskdetailblocks == null) {
            taskdetailblocks = new TaskDetailBlocks();
        }
        return taskdetailblocks.getBlockList();
    }

    /**
     * Lazily creates and keeps a TaskDetailDisclosures holder, then returns its disclosure list.
     */
    ArrayList<Disclosure> getTaskDetailDisclosures() {
        if (taskdetaildisclosures == null) {
            taskdetaildisclosures = new TaskDetailDisclosures();
        }
        return taskdetaildisclosures.getDisclosureList();
    }

    /**
     * Lazily creates and keeps a CustomerDetailBlocks holder, then returns its block list.
     */
    ArrayList<Block> getCustomerDetailBlocks() {
        if (customerdetailblocks == null) {
            customerdetailblocks = new CustomerDetailBlocks();
        }
        return customerdetailblocks.getBlockList();
    }

    /**
     * Reads and lazily fills the registrationoverviewblocks field, whose type is
     * FinishOverviewBlocks, then returns its block list.
     */
    ArrayList<Block> getFinishOverviewBlocks() {
        if (registrationoverviewblocks == null) {
            registrationoverviewblocks = new FinishOverviewBlocks();
        }
        return registrationoverviewblocks.getBlockList();
    }

    /**
     * Lazily creates and keeps a TaskListTabs holder, then returns its tab list.
     */
    ArrayList<Tab> getTaskListTabs() {
        if (tasklisttabs == null) {
            tasklisttabs = new TaskListTabs();
        }
        return tasklisttabs.getTabList();
    }

    /**
     * Only null is replaced by "PCA"; any other string, whatever its content, is returned
     * unchanged.
     */
    String getTheme()                   {return theme==null?"PCA":theme;}

    /**
     * Null-means-true rule: an absent value enables the feature, and only an explicit false
     * disables it.
     */
    boolean isUnfinishPossible()        {return unfinish_possible==null||unfinish_possible;}

    /**
     * Null-means-false rule: the feature is on only when the value is explicitly true.
     */
    boolean isSolutioncodesQuantifyable() {return solutioncodes_quantifyable!=null&&solutioncodes_quantifyable;}

    /**
     * Null-means-true: the signee email input stays enabled unless it is explicitly set to false.
     */
    boolean isSigneeEmailEnabled()      {return signee_email_enabled==null||signee_email_enabled;}

    boolean isSigneeNameEnabled()       {return signee_name_enabled==null||signee_name_enabled;}

    boolean isSigneeSatisfactionEnabled()       {return signee_satisfaction_enabled==null||signee_satisfaction_enabled;}

    boolean isHourAddEnabled()          {return hour_add_enabled==null||hour_add_enabled;}

    boolean isHourEditEnabled()         {return hour_edit_enabled==null||hour_edit_enabled;}

    /**
     * Null-means-true, unlike the equipment flag below, which defaults to false.
     */
    boolean isPlannedMaterialsEnabled() {return planned_material_enabled==null||planned_material_enabled;}

    boolean isPlannedEquipmentEnabled() {return planned_equipment_enabled!=null&&planned_equipment_enabled;}

    boolean isArticlePriceReadonly()    {return article_price_readonly!=null&&article_price_readonly;}

    boolean isArticleDescriptionReadonly(){return article_description_readonly!=null&&article_description_readonly;}

    /**
     * Null gives 20 retries. Unlike the interval getters, no lower bound is enforced, so a stored
     * 0 is returned as 0.
     */
    int getRetryCount()     {return sync_retries==null?20:sync_retries;}

    boolean isBarcodeEnabled()          {return barcode_enabled!=null && barcode_enabled;} //Enable the barcode scan button

    boolean isLabourCodeEnabled()          {return labourcode_enabled!=null && labourcode_enabled;} //Enable the labourcode field

    /**
     * Null falls back to "JPEG".
     */
    String signatureImageType()         {return signature_image_type==null?"JPEG":signature_image_type;}

    /**
     * Null falls back to "project".
     */
    String taskHistoryKey()             {return task_history_key==null?"project":task_history_key;}

    /**
     * Null falls back to "customer".
     */
    String customerHistoryKey()         {return customer_history_key==null?"customer":customer_history_key;}

    /**
     * Returns the field directly with no default, so callers get null when no layout was supplied;
     * the two Layout getters below behave the same way.
     */
    Layout tasklistlayout()             {return tasklistlayout;}

    Layout installationlistlayout()    {return installationlistlayout;}

    Layout tasklistlayoutsimple()       {return tasklistlayoutsimple;}

    /**
     * Null-means-true: allocations sort ascending unless this is explicitly false.
     */
    boolean sortAllocationAsc()         {return sortallocationasc==null||sortallocationasc;}

    boolean logisticsChooseWarehouse()  {return choosewarehouse!=null && choosewarehouse;}

    /**
     * This legacy flag also feeds the fallback in chooseWarehouse() when choose_warehouse is null.
     */
    boolean chooseWarehouseOld()        {return choosewarehousematerial!=null&& choosewarehousematerial;}

    boolean keepMaterialSearch()        {return material_keep_searchresult!=null && material_keep_searchresult;}

    boolean keepCustomerSearch()        {return customer_keep_searchresult!=null && customer_keep_searchresult;}

    /**
     * Null becomes an empty string, so callers get a non-null String even when no code is
     * configured.
     */
    String commentcodeFreeTxtExternal() {return commentcode_freetext_external==null?"":commentcode_freetext_external;}

    /**
     * Explicit-literal ternary that gives the same result as the null-means-false rule.
     */
    boolean commentcodeFreeTxtMandatory() {return comment_freetext_mandatory!=null?comment_freetext_mandatory:false;}

    /**
     * Explicit-literal ternary with a true default: the comment code is mandatory unless this is
     * explicitly false.
     */
    boolean commentcodeCodeMandatory() {return comment_code_mandatory!=null?comment_code_mandatory:true;}

    String solutioncodeFreeTxtExternal() {return solutioncode_freetext_external==null?"":solutioncode_freetext_external;}

    /**
     * Same null-means-false result as commentcodeFreeTxtMandatory().
     */
    boolean solutioncodeFreeTxtMandatory() {return solution_freetext_mandatory!=null?solution_freetext_mandatory:false;}

    boolean isNewTaskEnabled()          {return newtask_enabled==null||newtask_enabled;}

    boolean materialListTotalEnabled()  {return material_list_total_enabled!=null && material_list_total_enabled;} //Enable/disable the total price below the materials for the overviews

    boolean overviewMaterialPriceEnabled(){return overview_price_enabled!=null && overview_price_enabled;} //Enable/disable the total price below the materials for the overview

    boolean overviewHourTotalEnabled()  {return overview_hour_total_enabled==null||overview_hour_total_enabled;} //Enable/disable the total durations below the hours for the overview

    /**
     * Null falls back to "description" as the article sort key.
     */
    String articleSort()                {return article_order_by==null?"description":article_order_by;}
    
    /**
     * Null-means-true: planned materials are sorted unless this is explicitly disabled.
     */
    boolean sortPlannedMaterials()      {return sort_planned_materials==null||sort_planned_materials;}

    boolean isHourUserChangeEnabled()   {return hour_user_change_enabled==null || hour_user_change_enabled;} //Enable/disable the hour user change

    /**
     * Null falls back to "name" as the customer sort key.
     */
    String customerSort()               {return customer_order_by==null?"name":customer_order_by;}

    boolean installationCommentsEditEnabled()   {return installation_comments_edit_enabled!=null&&installation_comments_edit_enabled;}

    boolean installationPhotosEnabled()  {return installation_photos_enabled!=null&&installation_photos_enabled;}

    boolean installationMaintenanceEditEnabled() {return installation_maintenance_enabled!=null&&installation_maintenance_enabled;}

    boolean isCustomerSearchEnabled()   {return customer_search_enabled!=null && customer_search_enabled;}

    boolean isInstallationSearchEnabled()      {return installation_search_enabled!=null && installation_search_enabled;}

    String createTask()                 {return task_creation==null?"MAS":task_creation;} //MAS->Mobile And Server,SMA->Server Mobile And,MOS->Mobile Only Server,SMO->Server Mobile Only (Tasks online created only, no task edit and only mutations without edit queue)
    
    boolean freeTaskAvailability()      {return free_task_availability!=null&&free_task_availability;} //Use availibilities(shifts) for free task selection

    boolean freeTaskSchedule()          {return free_task_schedule!=null&&free_task_schedule;} //Use schedule for free task selection

    /**
     * Null gives 0, which the trailing comment defines as blockades not being used.
     */
    int freeTaskBlockade()              {return free_task_blockade==null?0:free_task_blockade;} //The time in hours after which task blockades expire, 0 if blockades should not be used

    /**
     * Null falls back to the literal code "1".
     */
    String blockadeTypeExternalCode()   {return blockade_default_external_code==null?"1":blockade_default_external_code;} //The default code for tasks to blockade

    boolean anonymousCall()             {return anonymous_call!=null&&anonymous_call;}

    /**
     * Builds a new ActivitySettings on each call while the field is null and does not store it, so
     * changes made to the returned default are not visible through later calls.
     */
    ActivitySettings getActivitySettings(){return activities==null?new ActivitySettings():activities;}

    boolean signeeMandatory()           {return signee_mandatory!=null&&signee_mandatory;}

    /**
     * Null falls back to "TODAY" as the free-task sort.
     */
    String freeTaskSort()               {return free_task_order==null?"TODAY":free_task_order;}

    boolean blockadeTaskStartable()     {return blockade_task_startable!=null&&blockade_task_startable;}

    boolean askToQuit()                 {return ask_to_quit!=null&&ask_to_quit;}

    /**
     * Null falls back to "taskdetails" as the taskbar click target.
     */
    String taskbarClick()               {return taskbar_click==null?"taskdetails":taskbar_click;}

    /**
     * Null falls back to "tasklist" as the screen to return to after finishing.
     */
    String finishBackTo()               {return after_finish_return==null?"tasklist":after_finish_return;}

    /**
     * Null-means-true, as is prefillUnfinishReason() below.
     */
    boolean prefillFinishState()        {return prefill_finish_state==null || prefill_finish_state;}

    boolean prefillUnfinishReason()     {return prefill_unfinish_reason==null || prefill_unfinish_reason;}

    /**
     * Same lazy create-and-store pattern as the other menu getters, using LogisticsMenu.
     */
    ArrayList<Tile> getLogisticsMenu() {
        if (logisticsmenu == null) {
            logisticsmenu = new LogisticsMenu();
        }
        return logisticsmenu.getTileList();
    }

    boolean groupMaterialRegistrations(){return group_material_registrations!=null&&group_material_registrations;}

    /**
     * Null-means-true: task history is shown in one tab unless this is explicitly false.
     */
    boolean taskHistoryOneTab()         {return task_history_one_tab==null||task_history_one_tab;}

    boolean userXMLPublic()             {return user_xml_public!=null&&user_xml_public;}

    /**
     * Null-means-true: missing-reception email is on by default.
     */
    boolean missingReceptionEmail()     {return missing_reception_email==null||missing_reception_email;}

    /**
     * Null gives 0, and other values are returned without a range check.
     */
    int maxDurationActivity()    {return max_duration_activity==null?0:max_duration_activity;}

    /**
     * Null-means-true: the activity bar hides on keyboard unless this is explicitly false.
     */
    boolean hideTaskActivityBar()       {return hide_task_bar_on_keyboard==null||hide_task_bar_on_keyboard;}

    /**
     * Returns a new MarlinAvailabilities on each call when unset, not stored in the field;
     * marlinFreeTasks() below does the same.
     */
    MarlinAvailabilities marlinAvailabilities() {return marlin_availabilities==null?new MarlinAvailabilities():marlin_availabilities;}

    MarlinFreeTasks marlinFreeTasks() {return marlin_freetasks==null?new MarlinFreeTasks():marlin_freetasks;}

    boolean negativeAmountMaterial()    {return negative_amount_material!=null&&negative_amount_material;}

    /**
     * Returns a new LocationInterval on each call when the field is null, without caching it.
     */
    LocationInterval getLocationUpdateInterval() {return location_interval==null?new LocationInterval():location_interval;}

    /**
     * Returns a new TaskMandatoryFields on each call when unset, without caching it.
     */
    TaskMandatoryFields taskMandatoryFields()           { return task_mandatory == null ? new TaskMandatoryFields():task_mandatory;}

    boolean timeSheetFinishAllowed()    {return timesheet_finish_allowed!=null&&timesheet_finish_allowed;}

    /**
     * Null falls back to "offline" as the customer search mode.
     */
    String searchCustomers()            {return customer_search==null ?"offline":customer_search;}

    boolean searchCustomerButton()      {return search_customer_button!=null && search_customer_button;}

    boolean taskProgress()              {return task_progress!=null && task_progress;}

    /**
     * Null becomes an empty string.
     */
    String indirectTimesheetTypeCode()  {return indirect_timesheet_typecode==null?"":indirect_timesheet_typecode;}

    /**
     * Raw field, with no default, so null is possible.
     */
    String printLayoutTaskFinish()      {return print_layout_finish;}

    boolean isCustomerAddEnabled()      {return customer_add_enabled!=null && customer_add_enabled;}

    boolean isCustomerDeleteEnabled()   {return customer_delete_enabled!=null && customer_delete_enabled;}

    boolean isInstallationAddEnabled()  {return installation_add_enabled!=null&& installation_add_enabled;}

    /**
     * Null-means-true, unlike the add and delete installation flags around it, which default to
     * false.
     */
    boolean isInstallationEditEnabled() {return installation_edit_enabled==null || installation_edit_enabled;}

    boolean isInstallationDeleteEnabled(){return installation_delete_enabled!=null&&installation_delete_enabled;}

    /**
     * Returns a new CustomerEditFields on each call when unset, without caching it.
     */
    CustomerEditFields customerEditFields()  {return customereditfields==null ? new CustomerEditFields() : customereditfields;}

    boolean isFormUnfinishEnabled()     {return form_unfinish_enabled==null || form_unfinish_enabled;}

    /**
     * Null gives 50, and any stored value, including 0 or a negative value, is returned unchanged.
     */
    int taskHistoryLimit()              {return task_history_limit==null?50:task_history_limit;}

    /**
     * Null-means-true: administration starts on finish unless this is explicitly disabled.
     */
    boolean startAdministrationOnFinish()      {return start_administration_on_finish==null || start_administration_on_finish;}

    boolean sendNotifications() { return notifications!=null&&notifications; }

    boolean taskListWorkorderHistory()   {return tasklist_workorder_history!=null&&tasklist_workorder_history;}

    /**
     * Null-means-true: adding taskless orders is allowed by default.
     */
    boolean orderAddTaskless()   {return order_add_taskless==null || order_add_taskless;}

    /**
     * Null-means-true: article prices are shown unless this is explicitly false.
     */
    boolean showArticlePrices()   {return show_article_prices==null || show_article_prices;}

    boolean canAddDocuments()  {return add_document!=null&&add_document;}

    boolean canAddVideo()  {return add_video!=null&&add_video;}


    /**
     * Null-means-true for editing contacts, while adding contacts (isContactpersonAddEnabled)
     * defaults to false.
     */
    boolean isContactpersonEditEnabled()     {return contact_edit_enabled==null || contact_edit_enabled;}

    boolean isVisitingHoursEditEnabled()     {return visiting_edit_enabled!=null && visiting_edit_enabled;}

    boolean isContactpersonAddEnabled()      {return contact_add_enabled!=null && contact_add_enabled;}

    /**
     * Null-means-true: the customer can be edited during task creation by default.
     */
    boolean taskCreationCustomerEdit()       {return task_creation_customer_edit==null || task_creation_customer_edit;}

    boolean hourUserChangeRegion()           {return hour_user_change_region!=null && hour_user_change_region;}

    boolean hourNoTimeStamps()           {return hour_no_timestamp_edit!=null && hour_no_timestamp_edit;}

    boolean resolveAllLedos()           {return resolve_all_ledos!=null && resolve_all_ledos;}

    boolean signatureMandatory()        {return signature_mandatory!=null && signature_mandatory;}

    /**
     * Null falls back to four pipe-separated field paths under details.customer.details.address; a
     * configured value replaces the whole string rather than adding to it.
     */
    String statusBarDescription1()      {return statusbar_description==null?"details.customer.details.address.street|details.customer.details.address.nr|details.customer.details.address.nraddition|details.customer.details.address.city":statusbar_description;}

    /**
     * Null falls back to the single path "details.description1".
     */
    String statusBarDescription2()      {return statusbar_description_alternative==null?"details.description1":statusbar_description_alternative;}

    boolean taskDetailsFetchMaterial()        {return taskdetails_fetch_material!=null && taskdetails_fetch_material;}

    boolean orderWarehouseByAddress()   {return order_warehouse_by_address!=null && order_warehouse_by_address;}

    /**
     * Null becomes an empty string.
     */
    String defaultArticleGroup()        {return default_article_group==null?"":default_article_group;}

    /**
     * Null-means-true: after the relevant step, navigation goes back to the ledo list unless this
     * is explicitly disabled.
     */
    boolean backtoledolist()        {return back_to_ledolist==null || back_to_ledolist;}

    /**
     * Returns a new HourOverview on each call when unset, without caching it.
     */
    HourOverview hourOverView()         {return hour_overview==null?new HourOverview():hour_overview;}

    /**
     * Null becomes an empty string; vatHours() below follows the same rule.
     */
    String vatArticles()                {return vat_articles==null?"":vat_articles;}

    String vatHours()                   { return vat_hours==null?"":vat_hours; }

    /**
     * Ternary with the operands reversed, still giving an empty string for null and the stored
     * value otherwise.
     */
    String thirdParty()                 { return new_task_thirdparty!=null ? new_task_thirdparty :""; }

    /**
     * This getter and the six below each read one new_task_* flag with the null-means-false rule.
     */
    boolean contactPerson()             {return new_task_contactperson!=null && new_task_contactperson;}

    boolean taskGroup()                 { return new_task_taskgroup!=null&&new_task_taskgroup;}

    boolean taskType()                  { return new_task_tasktype!=null&&new_task_tasktype;}

    boolean skills()                    { return new_task_skills!=null&&new_task_skills;}

    boolean preferredResources()        { return new_task_preferred_resources!=null&&new_task_preferred_resources;}

    boolean requiredResources()         { return new_task_required_resources!=null&&new_task_required_resources;}

    boolean resourceAmount()            { return new_task_resource_amount!=null&&new_task_resource_amount;}

    /**
     * Null gives 0, and other values are returned unchanged.
     */
    int getImageSize()                  { return max_image_size==null?0:max_image_size;}

    boolean changePassword()            {return change_password_allowed!=null&&change_password_allowed;}

    boolean masterdataTaskCompany()            {return masterdata_task_companyid!=null&&masterdata_task_companyid;}

    boolean slaCompany()            {return sla_companyid!=null&&sla_companyid;}

    boolean masterdataTaskType()            {return masterdata_task_tasktype!=null&&masterdata_task_tasktype;}

    boolean masterdataAllowNull()       {return masterdata_allow_null!=null&&masterdata_allow_null;}

    boolean solutionCodeTaskType()       {return solutioncode_task_tasktype!=null&&solutioncode_task_tasktype;}

    /**
     * Returns a new Progress on each call when unset, without caching it.
     */
    Progress getProgress()              {return progress==null?new Progress():progress;}

    boolean progressMandatory()         {return progress_mandatory!=null&&progress_mandatory;}

    /**
     * Public accessor that returns the stored list object itself, with no null replacement and no
     * copy, so callers must handle null and see any later changes to the same list.
     */
    public List<WorkorderForm> checkPreviousForm() {return workorderforms; }

    /**
     * Returns the articlegroupforms field directly, null when unset.
     */
    public List<ArticleGroupForm> checkArticleGroupForms() { return articlegroupforms;
    }

    boolean showFinishOverviewWorkorder() {return show_finishoverview_workorder!=null&&show_finishoverview_workorder;  }

    boolean showFinishOverviewWorkorderSwitch() {return show_finishoverview_workorder_switch!=null&&show_finishoverview_workorder_switch;}

    /**
     * Raw field, with no default, like the other Layout getters.
     */
    Layout activitylistlayout() {return activitylistlayout;}

    boolean commitTask()         {return commit_task!=null&&commit_task;}

    /**
     * Null falls back to "externalworkorderid" as the barcode field for task details.
     */
    String taskDetailsBarcode()                     {return taskdetails_barcode==null?"externalworkorderid":taskdetails_barcode;}

    boolean deleteDocumentsAfterFinish() {return delete_document_after_finish!=null &&delete_document_after_finish;}

    /**
     * Raw field: the conditions URL is null when not configured.
     */
    String conditionsURL()            {return conditions_url;}

    public boolean orderSupplier() {return order_supplier!=null&&order_supplier;}

    public boolean orderPlannedMaterial()   {return order_planned_material!=null&&order_planned_material;} //Add materials from planned materials

    public boolean orderGenerateExternalCode()    {return order_generate_external_code!=null&&order_generate_external_code;} //Generate the order externalcode

    /**
     * Null-means-true: article search is enabled unless this is explicitly false.
     */
    public boolean articleSearch()            {return article_search==null || article_search;} //Enable the article search

    /**
     * When choose_warehouse is null, builds a new ChooseWarehouse from the legacy
     * choosewarehousematerial flag on each call. Example: choose_warehouse null and
     * choosewarehousematerial true gives new ChooseWarehouse(true); if choose_warehouse is set,
     * the legacy flag is ignored.
     */
    public ChooseWarehouse chooseWarehouse()   {return choose_warehouse==null? new ChooseWarehouse(chooseWarehouseOld()):choose_warehouse;} //Show the choose warehouse form for logistics, falls back to chooseWarehouseOld()

    public boolean driverLogon()   {return driver_logon!=null&&driver_logon;} //Show Driver logon button for logistics

    public boolean checkInventory()   {return check_inventory!=null&&check_inventory;} //Enable inventory function in logistics

    public boolean taskListToday()   {return tasklist_today!=null&&tasklist_today;} //Sort done tasks on today and yesterday in tasklist

    public boolean unfinishTasklist()   {return unfinish_tasklist!=null&&unfinish_tasklist;} //Show unfinish button in the tasklist's

    public boolean materialInstallation()   {return material_installation!=null&&material_installation;} //Granular material selection with installations

    public boolean materialComments()   {return material_comments!=null&&material_comments;} //Enable comments in material

    public boolean oneLedo()   {return one_ledo!=null&&one_ledo;} //Enable selection of only one ledo

    public boolean oneLedoSolution()   {return one_ledo_solution!=null&&one_ledo_solution;} //Enable selection of only one ledo solution

    /**
     * Explicit true default: the quantity column shows unless this is explicitly false.
     */
    public boolean ledoSolutionQuantity()   {return ledo_solution_quantity!=null? ledo_solution_quantity :true;} //Enable the solution quantity column in the ledo solution list

    public boolean oneSolution()   {return one_solution!=null&&one_solution;} //Enable selection of only one solution

    /**
     * This getter and the next two use an explicit true default, so task edit offers save, plan
     * and emergency unless each is switched off.
     */
    public boolean taskEditSave()   {return new_task_save!=null? new_task_save :true;} //Enable save in task edit

    public boolean taskEditPlan()   {return new_task_plan!=null? new_task_plan :true;} //Enable Plan in task edit

    public boolean taskEditEmergency()   {return new_task_emergency!=null? new_task_emergency :true;} //Enable Emergency in task edit

    public boolean transactionList()   {return transactionlist!=null&&transactionlist;} //Enable Transaction list for logistics

    /**
     * Null falls back to "workorder".
     */
    public String taskListHistory()   {return tasklist_history!=null?tasklist_history:"workorder";} //Select the history for task lists

    /**
     * Null falls back to "workorderid|taskid".
     */
    public String newTaskNotification()   {return task_notification_value!=null?task_notification_value:"workorderid|taskid";} //Value to put into the push notification when a new task is created

    public boolean transferfrom()   {return transferfrom!=null&&transferfrom;} //Transfer from warehouse for logistics

    public boolean transferOwnWarehouse()   {return transferownwarehouse!=null&&transferownwarehouse;} //Transfer to a own warehouse from logistics

    /**
     * Raw field, so there is no default code and null is possible.
     */
    public String hourAddDefaultCode()   {return hour_add_default_code;} //Default code for added hours

    public boolean solutionEditableText()    {return solution_editable_text!=null&&solution_editable_text;} //Whether the solution text should be editable in the finish or not

    public boolean taskFinishReason()    {return task_finish_reason!=null&&task_finish_reason;} //Enable the task finish reason

    /**
     * Explicit true default, while taskFinishReason() itself defaults to false, so the reason
     * becomes mandatory as soon as it is enabled.
     */
    public boolean taskFinishReasonMandatory()   {return task_finish_reason_mandatory!=null? task_finish_reason_mandatory :true;} //Make the task finish reason mandatory

    public boolean filterLedoElements()   {return filter_ledo_elements!=null&&filter_ledo_elements;} //Filter all ledo elements with empty fieldvalues

    /**
     * Explicit true default: interruption is allowed unless this is explicitly false.
     */
    public boolean taskInterruptionAllowed()   {return task_interrupt_allowed!=null? task_interrupt_allowed :true;} //Allow the interruption of tasks

    public boolean solutionMandatory() {return solution_mandatory!=null&& solution_mandatory;} //Make the solution mandatory for all solution

    public boolean commentMandatory() {return comment_mandatory!=null&&comment_mandatory;} //Make the comment mandatory for all solution

    public boolean imageMandatory() {return image_mandatory!=null&&image_mandatory;} //Make the images mandatory for all solution

    public boolean materialMandatory() {return material_mandatory!=null&&material_mandatory;} //Make the material mandatory for all solution

    public boolean actionsMandatory() {return actions_mandatory!=null&&actions_mandatory;} //Make the actions/form mandatory for all solution

    public boolean directEdit() {return direct_edit!=null&&direct_edit;} //Skip the ledo elements and go straight to the ledo selection

    public boolean taskDurationPerResource() {return new_task_duration_per_resource!=null&&new_task_duration_per_resource;} //Duration per resource in taskedit

    public boolean taskTypeInstallation() {return new_task_type_installation!=null&&new_task_type_installation;}

    public boolean signeeEmpty() {return signee_empty!=null &&signee_empty;} //Whether the signee name should be empty

    /**
     * Raw field, so the login form settings are null when absent.
     */
    public LoginForm loginForm() {return login_form;} //Login form settings

    /**
     * Raw field, null when no warehouse code is set.
     */
    public String defaultPlannedWarehouse() {return planned_warehouse_externalcode;} //Default planned warehouse externalcode

    public boolean getMaterialOrderReversed() {return material_order_reversed!=null&&material_order_reversed;} //Show materials in reversed order

    /**
     * Returns a new TaskOrder on each call when unset, without caching it.
     */
    public TaskOrder getTaskOrderReversed() {return task_order_reversed!=null?task_order_reversed:new TaskOrder();} //Show tasks in tasklist reversed

    /**
     * Null gives 30, and other values are returned unchanged.
     */
    public int visitingHoursInterval()            {return visiting_hour_interval !=null? visiting_hour_interval :30;}

    /**
     * Returns a new VisitingHoursDays on each call when unset, without caching it.
     */
    public VisitingHoursDays visitingHoursDays()            {return visiting_hour_days !=null? visiting_hour_days:new VisitingHoursDays();}

    public boolean allContactPersons() {return shown_all_contacts!=null&&shown_all_contacts;}

    public boolean requiredResourceSelection() {return new_task_required_resource_selection!=null&&new_task_required_resource_selection;}

    /**
     * Explicit true default, as are the next several ternary getters (taskEditAllInstallations,
     * activeRelatedTasks, setActionsStatus).
     */
    public boolean taskActivityBarInterrupted() {return task_activity_bar_interrupted!=null? task_activity_bar_interrupted :true;}

    public boolean taskEditAllInstallations() {return task_edit_add_all_installations!=null? task_edit_add_all_installations :true;}

    public boolean afterTaskStartAlert() {return after_task_start_alert!=null && after_task_start_alert;}

    public boolean showActionsByAnswered() {return actions_by_answer!=null&&actions_by_answer;}

    public boolean activeRelatedTasks() {return active_related_tasks!=null? active_related_tasks :true;}

    public boolean setActionsStatus() {return set_action_status!=null? set_action_status :true;}

    /**
     * Reads the nested field directly and gives null when either sla or its start-deadline code is
     * null, so callers must handle a null result.
     */
    public String taskStartSLADeadline()  {return sla==null||sla.task_start_deadline_externalcode==null?null:sla.task_start_deadline_externalcode;}

    /**
     * Same rule as taskStartSLADeadline(), using the new-task deadline code.
     */
    public String taskNewSLADeadline()  {return sla==null||sla.task_new_deadline_externalcode==null?null:sla.task_new_deadline_externalcode;}

    public boolean showBreaks() {return breaks!=null&&breaks;}

    public boolean customerSwitch() {return customer_switch!=null && customer_switch;}

    public boolean customerNotes() {return customer_notes!=null && customer_notes;}

    public boolean onlyActiveInstallation() {return only_active_installation!=null && only_active_installation;}

    public boolean imageTimeStamp() {return image_timestamp!=null && image_timestamp;} //Use a timestamp inside the images

    /**
     * Because && binds tighter than ?:, this reads (teammemberregistrations!=null && all!=null) ?
     * all : true. Example: a null holder gives true, a holder with all null gives true, and a
     * holder with all false gives false.
     */
    public boolean teamMemberCanStartTask() {return teammemberregistrations!=null&&teammemberregistrations.all!=null?teammemberregistrations.all:true;}

    public boolean roundTimestamp() {return hour_registration_round_timestamp!=null&&hour_registration_round_timestamp;} //Round timestamp to hourInterval

    /**
     * A set sync_taskclass decides the value through its getUrlParam(); otherwise the result is
     * "alltasks".
     */
    public String getTaskClassSync() {return sync_taskclass!=null?sync_taskclass.getUrlParam():"alltasks";}//Default sync for task sync

    /**
     * Null gives 90, and other values are returned without bounds.
     */
    public int getBarcodeLuminanceThreshold() {return barcode_luminance_threshold!=null?barcode_luminance_threshold:90;}//Default barcode luminance

    public boolean finishForAll() {return finish_for_all_users!=null&&finish_for_all_users;} //Finish for all users on a task

    /**
     * Null-means-false; this only supplies the starting value for the option that finishForAll()
     * enables.
     */
    public boolean finishForAllDefault() {return finish_for_all_users_default!=null&&finish_for_all_users_default;} //Default value for finish for all users on a task

    public boolean warehouseArticleFilter() {return warehouse_article_filter!=null&&warehouse_article_filter;} //Filter on articles per warehouse

    public boolean taskEditFreeTask() {return new_task_free!=null&&new_task_free;} //Enable the free task checkbox in taskedit

    public boolean finishBundle() {return finish_bundle!=null&&finish_bundle;} //Finish multiple taskbundles at once

    /**
     * Explicit true default: the description is copied unless this is explicitly false.
     */
    public boolean taskEditCopyDescription() {return copy_task_description!=null?copy_task_description:true;} //Copy the free text in taskedit

    public boolean tasklistUserSorting() {return tasklist_user_sorting_enabled!=null&&tasklist_user_sorting_enabled;} //Enable user sorting in tasklist sorting options

    /**
     * Null-means-false, like the remaining flag getters to the end of the class.
     */
    public boolean RegisterAllPlannedMaterialButton() {return register_all_planned_material_button!=null&&register_all_planned_material_button;} //Add button to register all planned materials

    public boolean navigateToAddress() {return navigate_to_address!=null&&navigate_to_address;} //Navigate to companyaddress on statusbar tap


}
