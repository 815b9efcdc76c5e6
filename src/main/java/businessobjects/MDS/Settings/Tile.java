/*
 * Describes one configurable tile by extending BlockBase with a translated title and an optional
 * extra string. The title is computed from the inherited name, and Tiles.addTile overwrites that
 * name before collecting a tile. Because of that, the title a user sees follows the key the tile
 * was collected under. The public TILE_ constants give fixed lowercase keys for each known tile
 * kind.
 */
package businessobjects.MDS.Settings;

import businessobjects.MDS.Translation;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Tile extends BlockBase {
    // The key values don't always match their constant names. TILE_ORDER holds "orders",
    // TILE_TRANSACTION holds "transactions", and TILE_FREE_TASK keeps an underscore that the Tiles
    // field freetask lacks.
    public static final String TILE_ACTIONS = "actions";
    public static final String TILE_ACTIVITY = "activity";
    public static final String TILE_ACTIVITY_OVERVIEW = "activityoverview";
    // The task-suffixed keys, such as activitytask, approvaltask and ordertask, have no field of
    // the same name in Tiles.
    public static final String TILE_ACTIVITY_TASK = "activitytask";
    public static final String TILE_ALDI = "aldi";
    public static final String TILE_APPROVAL = "approval";
    public static final String TILE_APPROVAL_TASK = "approvaltask";
    public static final String TILE_CAUSE = "cause";
    public static final String TILE_COMMENT = "comment";
    public static final String TILE_CORRECTION = "correction";
    public static final String TILE_COSTSCHARGEDTO = "costschargedto";
    public static final String TILE_CUSTOMER = "customer";
    public static final String TILE_CUSTOMER_EDIT = "customeredit";
    public static final String TILE_CUSTOMER_EDIT_TASK = "customeredittask";
    public static final String TILE_DELIVERIES = "deliveries";
    public static final String TILE_DISPATCH = "dispatch";
    public static final String TILE_DOCUMENTS = "documents";
    public static final String TILE_FINISH = "finish";
    public static final String TILE_FORMS = "forms";
    public static final String TILE_FORMS_TASK = "formstask";
    public static final String TILE_FREE_TASK = "free_task";
    public static final String TILE_HISTORY = "history";
    public static final String TILE_HOURS = "hours";
    public static final String TILE_HOUR_OVERVIEW = "houroverview";
    public static final String TILE_HOUR_REGISTRATION_OVERVIEW = "hourregistrationoverview";
    public static final String TILE_INSTALLATIONS = "installations";
    public static final String TILE_LEDO = "ledo";
    public static final String TILE_LOGISTICS = "logistics";
    public static final String TILE_MAINTENANCE_SCHEDULE = "maintenanceschedule";
    public static final String TILE_MATERIAL = "material";
    public static final String TILE_NAVIGATION = "navigation";
    public static final String TILE_NAVIGATION_TASK = "navigationtask";
    public static final String TILE_ORDER = "orders";
    public static final String TILE_ORDER_TASK = "ordertask";
    public static final String TILE_PHOTOS = "photos";
    public static final String TILE_PLANNED = "planned";
    public static final String TILE_PROHEAT = "proheat";
    public static final String TILE_PROJECTS = "projects";
    public static final String TILE_REALLOCATE = "reallocate";
    public static final String TILE_RECEPTION = "reception";
    public static final String TILE_REPORT = "report";
    public static final String TILE_RETURNS = "returns";
    public static final String TILE_SIGNATURE = "signature";
    public static final String TILE_SLA = "sla";
    public static final String TILE_SOLUTION = "solution";
    public static final String TILE_TASK = "task";
    public static final String TILE_TASK_COPY = "taskcopy";
    public static final String TILE_TIMESHEET = "timesheet";
    public static final String TILE_TRANSACTION = "transactions";
    public static final String TILE_TRANSFER = "transfer";
    public static final String TILE_URL = "url";
    // The serialized form depends on this value, so changing it stops previously serialized Tile
    // objects from being read back.
    private static final long serialVersionUID = 4699065881919649658L;
    // No code in this class assigns extra, so getExtra returns null until something outside this
    // class sets it.
    private String extra;

    // Hands the name to BlockBase, which holds it for getTitle and is later replaced through
    // setName.
    public Tile(String name) {
        super(name);
    }

    // Looks up the translation on every call instead of caching it. A name changed afterwards, as
    // addTile does, therefore gives a new title on the next call.
    public String getTitle()
    {
        return Translation.Translate(name);
    }

    public String getExtra() {
        return extra;
    }
}
