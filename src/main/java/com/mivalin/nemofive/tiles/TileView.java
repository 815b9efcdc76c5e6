/*
 * Base class for dashboard tiles: a vertical layout with a title and a content area into which
 * subclasses inflate their own layout. getTileInstance maps a tile's configured name to the
 * matching subclass and falls back to a plain TileView. Each tile registers with the
 * MainActivity's tileUpdater while it is built, and update routes those notifications to
 * initActivity, initTask, refreshTask or refreshOrder, which subclasses override. Subclass
 * constructors rely on inflater, mContentView, currentTask and mTile already being set when the
 * super constructor returns.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;

import java.util.Observable;
import java.util.Observer;

import views.IconTextView;

public class TileView extends LinearLayout implements View.OnClickListener, Observer {
    /**
     * Container found by R.id.tile_content in the base layout; subclasses inflate their own layout
     * into it, and setEnabled looks up the icon inside it.
     */
    protected LinearLayout mContentView; // The layout.
    /**
     * Task the tile acts on; it is null for tiles built without a task and is replaced through
     * initTask.
     */
    protected Task currentTask;
    /**
     * Last non-null activity that differed from the previous one, set through initActivity.
     */
    protected MASActivity currentActivity;
    protected Tile mTile;

    protected LayoutInflater inflater;
    protected TextView mTitle;

    /**
     * Constructor for tiles not bound to a task, so currentTask stays null.
     */
    public TileView(Context context, Tile tile) {
        this(context, null, tile);
    }

    /**
     * The base layout must be inflated into this view before the title and content views are
     * looked up, or findViewById would find nothing. The tile itself is the click listener, so a
     * subclass overriding onClick gets taps anywhere on the tile. Outside the layout editor the
     * context is cast to MainActivity to register with tileUpdater, so any other context fails
     * here.
     */
    public TileView(Context context, Task task, Tile tile) {
        this(context, null, 0);
        currentTask = task;
        this.mTile = tile;
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tile_view, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.tile_background);
        mTitle = findViewById(R.id.tile_title);
        mTitle.setText(this.mTile.getTitle());

        mContentView = findViewById(R.id.tile_content);

        setOnClickListener(this);
        if (!isInEditMode())
            ((MainActivity) getContext()).tileUpdater.addObserver(this);
    }

    /**
     * Only used internally to call the LinearLayout constructor with no attributes and no default
     * style.
     */
    private TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Chooses the subclass by an exact, case-sensitive match on tile.getName(). Some types get the
     * task and others only the tile, and those start with currentTask null; for example "solution"
     * yields a SolutionTileView bound to the task, while "timesheet" yields a TimeSheetTileView
     * without one.
     */
    public static TileView getTileInstance(Context context, Task task, Tile tile) {
        switch (tile.getName()) {
            case "finish":
                return new FinishTileView(context, task, tile);
            case "transactions":
                return new TransactionTileView(context, tile);
            case "transfer":
                return new TransferTileView(context, tile);
            case "returns":
                return new ReturnsTileView(context, task, tile);
            case "deliveries":
                return new DeliveriesTileView(context, task, tile);
            case "reallocate":
                return new ReAllocateTileView(context, task, tile);
            case "correction":
                return new CorrectionTileView(context, tile);
            case "planned":
                return new PlannedTileView(context, tile);
            case "free_task":
                return new FreeTaskTileView(context, tile);
            case "dispatch":
                return new DispatchTileView(context, tile);
            case "material":
                return new MaterialTileView(context, task, tile);
            case "cause":
                return new CauseEditTileView(context, task, tile);
            case "solution":
                return new SolutionTileView(context, task, tile);
            case "approval":
                return new ApproveTileView(context, tile);
            case "maintenanceschedule":
                return new MaintenanceScheduleTileView(context, tile);
            case "installations":
                return new InstallationTileView(context, task, tile);
            case "photos":
                return new PhotosTileView(context, task, tile);
            case "comment":
                return new CommentTileView(context, task, tile);
            case "hours":
                return new HoursTileView(context, task, tile);
            case "sla":
                return new SLATileView(context, task, tile);
            case "forms":
                return new FormTileView(context, tile);
            case "signature":
                return new SignatureTileView(context, tile);
            case "customer":
                return new CustomerTileView(context, task, tile);
            case "task":
                return new TaskTileView(context, tile);
            case "documents":
                return new DocumentsTileView(context, task, tile);
            case "history":
                return new HistoryTileView(context, task, tile);
            case "navigation":
                return new NavigationTileView(context, tile);
            case "navigationtask":
                return new NavigationTaskTileView(context, task, tile);
            case "reception":
                return new ReceptionTileView(context, tile);
            case "url":
                return new UrlTileView(context, task, tile);
            case "report":
                return new ReportTileView(context, tile);
            case "orders":
                return new OrderTileView(context, tile);
            case "ordertask":
                return new OrderTaskTileView(context, task, tile);
            case "costschargedto":
                return new CostChargedToEditTileView(context, task, tile);
            case "taskcopy":
                return new TaskCopyTileView(context, task, tile);
            case "proheat":
                return new ProHeatTileView(context, task, tile);
            case "activity":
                return new ActivityTileView(context, tile);
            case "activityoverview":
                return new ActivityOverviewTileView(context, tile);
            case "activitytask":
                return new ActivityTaskTileView(context, task, tile);
            case "customeredittask":
                return new CustomerEditTaskTileView(context, task, tile);
            case "customeredit":
                return new CustomerEditTileView(context, tile);
            case "timesheet":
                return new TimeSheetTileView(context, tile);
            case "approvaltask":
                return new ApproveTaskTileView(context, task, tile);
            case "aldi":
                return new AldiTileView(context, task, tile);
            case "hourregistrationoverview":
                return new HourRegistrationOverviewTileView(context, tile);
            case "ledo":
                return new LedoTileView(context, task, tile);
            case "formstask":
                return new FormTaskTileView(context, task, tile);
            case "houroverview":
                return new  HourOverviewTileView(context, tile);
            case "logistics":
                return new LogisticsTileView(context, tile);
            case "actions":
                return new ActionsTileView(context, task, tile);
            default:
                // the default is a tileview if the viewtype is not implemented
                TileView tileView = new TileView(context, task, tile);
                // Unlike the constructor's plain setText, setTitle hides the title view when the
                // title is null or empty.
                tileView.setTitle(tile.getTitle());
                return tileView;
        }
    }

    /**
     * A null or empty title sets the view to GONE, so it takes no space, instead of showing blank
     * text.
     */
    public void setTitle(String s) {
        if (s == null || s.isEmpty()) {
            mTitle.setVisibility(GONE);
        } else {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(s);
        }
    }

    /**
     * Called from update when a Task notification is not for this tile's task; empty here.
     */
    public void refreshTask() {
    }

    /**
     * Subclasses that override this call super first, so currentTask is already set when they
     * recompute their state.
     */
    public void initTask(Task task) {
        currentTask = task;
    }

    public void initActivity(MASActivity activity) {
        // Null activities are ignored, and one equal to the current activity is not reassigned.
        if (activity != null && !activity.equals(currentActivity)) {
            currentActivity = activity;
        }
    }

    public void refreshOrder() {
        // Override if view is order related...
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof MASActivity) {
            initActivity((MASActivity) arg);
        } else if (arg instanceof Task) {
            if (currentTask != null && ((Task)arg)._id.equals(currentTask._id)) {
                initTask((Task) arg);
            } else {
                refreshTask();
            }
        } else if (arg instanceof String && arg.equals("orderrefresh")) {
            refreshOrder();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The icon with id icon in the content area is recolored before the enabled flag is set;
        // tiles without that icon only change the flag.
        IconTextView icon = mContentView.findViewById(R.id.icon);
        TypedValue typedValue = new TypedValue();
        if (icon != null) {
            if (enabled) {
                // With resolveRefs false, typedValue.data holds the attribute's raw value, which
                // is then used as a color resource id, so text_color_tile has to refer to a color
                // resource.
                getContext().getTheme().resolveAttribute(R.attr.text_color_tile, typedValue, false);
                icon.setTextColor(ContextCompat.getColor(getContext(), typedValue.data));
            } else {
                icon.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_tile_disabled));
            }
        }
        super.setEnabled(enabled);
    }

    /**
     * Does nothing by default; subclasses override it to react to taps on the tile.
     */
    @Override
    public void onClick(View v) {
    }
}
