/*
 * Shows a list of tasks in one of five orderings (allocation, status, priority, project or
 * location), picked by the order key that newInstance stores in the arguments. A list handed in
 * through setTaskList is held until onCreateView builds the view. It is then drawn by
 * showTaskList, which drops break tasks for every order except allocation, sorts with the matching
 * comparator, and passes the result to fillTaskList. fillTaskList applies the reversal saved in
 * settings and gives the list to a TaskAdapter inside a ViewSwitcher whose other child is a
 * loading view. Tapping a row opens task details, or the hour editor when selecting for hour
 * registration. In allocation order with user sorting, row buttons rewrite userAllocation, persist
 * the task and re-sort.
 */
package com.mivalin.nemofive.fragments;

import adapters.StatusComparator;
import adapters.TaskAdapter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import businessobjects.DAS.WorkorderHistory;
import businessobjects.FragmentOptions;
import businessobjects.GetLocationListener;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.TaskOrder;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;
import businessobjects.Time;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import comparator.AllocationComparator;
import comparator.DistanceComparator;
import comparator.PriorityComparator;
import comparator.ProjectComparator;
import comparator.UserOrderComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.StickyListHeadersListView;

public class TaskListFragment extends BaseFragment {
   /**
    * Holds the timestamp stored by the previous onCreateView, read before it is overwritten with
    * now, and passed to every TaskAdapter this fragment creates.
    */
   private Date mLastStart;
   /**
    * Order keys stored under TASKORDERBY and compared in each switch; newInstance stores
    * ALLOCATION when no key is given.
    */
   public static final String ALLOCATION = "allocation";
   public static final String STATUS = "status";
   public static final String PRIORITY = "priority";
   public static final String PROJECT = "project";
   public static final String LOCATION = "location";
   /**
    * Child 0 is the list and the other child is the loading view; the field is null whenever no
    * view exists, so each method checks it before touching views.
    */
   private ViewSwitcher mTaskSwitcher;
   StickyListHeadersListView taskListView;
   /**
    * Set from the arguments only while still null, so a value pushed earlier through
    * updateWorkorderHistory is not replaced when the view is rebuilt.
    */
   private WorkorderHistory mWorkorderHistory;
   private String mTaskOrderBy;
   private static final String WORKORDERHISTORY = "workorderhistory";
   private static final String TASKORDERBY = "taskorderby";
   /**
    * Bundle id picked by the last header click; the finish-all button finishes that bundle, and
    * doFinish clears it once finishing is requested.
    */
   private String mSelectedBundle;
   /**
    * Supplied through setFinishTaskHandler; the finish-all button does nothing while it is null.
    */
   private TaskListTabPager.FinishTaskHandler mFinishTasks;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The order key is read here as well as in onCreateView so the interaction name can be set
      // before any view exists.
      if (getArguments() != null) {
         mTaskOrderBy = getArguments().getString(TASKORDERBY);
         setInterActionName();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FrameLayout layout = new FrameLayout(inflater.getContext());

      if (getArguments() != null) {
         mTaskOrderBy = getArguments().getString(TASKORDERBY);
         // Keeps an existing value so that a later updateWorkorderHistory is not undone by the
         // stale argument.
         mWorkorderHistory = mWorkorderHistory == null ? (WorkorderHistory) getArguments().getSerializable(WORKORDERHISTORY) : mWorkorderHistory;
         mSelectionFor = (FragmentOptions) getArguments().getSerializable(SELECTTASKFOR);
      }

      // Inflated without attaching and then added by hand, so the switcher gets the FrameLayout's
      // layout params.
      mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.tasklist, layout, false);
      layout.addView(mTaskSwitcher);

      taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      taskListView.setOnItemClickListener(taskSelected);
      taskListView.setOnHeaderClickListener(headerClickListener);
      taskListView.setVerticalScrollBarEnabled(false);
      taskListView.setHorizontalScrollBarEnabled(false);
      // The finish-all bar starts hidden; only a header click on a bundled task shows it.
      mTaskSwitcher.findViewById(R.id.changedate).setVisibility(View.GONE);
      mTaskSwitcher.findViewById(R.id.finish_all_view).setVisibility(View.GONE);
      mTaskSwitcher.findViewById(R.id.finish_all_button).setOnClickListener(onClick);

      // The previous timestamp must be read before the new one is stored, otherwise mLastStart
      // would equal the current time.
      mLastStart = Preferences.getDate("tasklisttimestamp", null);
      Preferences.setDate("tasklisttimestamp", Time.now());

      // A list stored by setTaskList before the view existed is drawn now; without one the loading
      // child stays visible until showTaskList runs.
      if (mTaskList != null) {
         showTaskList(mTaskList);
         mTaskList = null;
      } else {
         setLoading();
      }

      return layout;
   }

   @Override
   public void onResume() {
      super.onResume();
      if (mTaskSwitcher != null) {
         StickyListHeadersListView taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
         // Posted so that selection runs after the list has been laid out; with mListPosition 12
         // and only 10 rows the count check skips the call, leaving the list at the top.
         taskListView.post(() -> {
            if (taskListView.getCount() > mListPosition) {
               taskListView.setSelection(mListPosition);
            }
         });
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (mTaskSwitcher != null) {
         StickyListHeadersListView taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
         if (taskListView != null) {
            // Detaching the listener and adapter lets the old views go, and nulling mTaskSwitcher
            // makes later callbacks, such as a location result, skip all view work.
            taskListView.setOnItemClickListener(null);
            taskListView.setAdapter(null);
         }
      }
      mTaskSwitcher = null;
   }

   /**
    * Gets the last location from MainActivity and finishes the tasks with status "Finished", using
    * a null location if the lookup fails; nothing runs while the fragment is detached.
    */
   private void doFinish(final List<UUID> taskToFinish) {
      if (getActivity() != null) {
         ((MainActivity) getActivity()).getLastLocation(new GetLocationListener() {
            @Override
            public void onSuccess(Location location) {
               mFinishTasks.doFinish(taskToFinish, "Finished", null, location);
               mSelectedBundle = null;
            }

            @Override
            public void onFailure() {
               mFinishTasks.doFinish(taskToFinish, "Finished", null, null);
               mSelectedBundle = null;
            }
         });
      }
   }

   /**
    * The adapter items are used only to require a non-empty list; the ids actually finished come
    * from the database query for mSelectedBundle, taken before the dialog opens.
    */
   private final View.OnClickListener onClick = (view) -> {
      StickyListHeadersListView taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      List<MinimalTask> taskList = ((TaskAdapter) taskListView.getAdapter()).getItems();

      if (view.getId() == R.id.finish_all_button) {
         if (mFinishTasks != null && taskList != null && !taskList.isEmpty() && getContext() != null) {
            final List<UUID> taskToFinish = NemoApplication.dbHelper.getBundledUnfinishedTasks(mSelectedBundle, null);
            Dialogs.Confirm(getContext(),
                    Translation.Translate(getContext(), R.string.finish),
                    Translation.Translate(getContext(), R.string.finish_bundle_confirm),
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    (dialog) -> {
                       // Only the OK button finishes; cancelling leaves the bundle selected and
                       // the bar visible.
                       if (dialog.getId() == R.id.okButton) {
                          doFinish(taskToFinish);
                       }
                    }
            );
         }
      }
   };

   public TaskListFragment() {
   }

   /**
    * Whether the current list is shown reversed; fillTaskList reloads it from settings for the
    * active order, and orderListView flips it and saves it.
    */
   private boolean mOrderReversed = false;

   /**
    * This is a "pure" list of objects set by "setTaskList".
    * Therefore, we must be sure it is null after "showTaskList" is called so we don't use old list.
    **/
   List<MinimalTask> mTaskList;


   /**
    * First visible row saved through getListViewPosition or setListViewPosition and restored in
    * onResume.
    */
   private int mListPosition = 0;

   public void setFinishTaskHandler(final TaskListTabPager.FinishTaskHandler ft) {
      mFinishTasks = ft;
   }

   public void setListViewPosition(int listPosition) {
      mListPosition = listPosition;
   }

   /**
    * Refreshes the stored position from the live list when a view exists; otherwise returns the
    * last stored value.
    */
   public int getListViewPosition() {
      StickyListHeadersListView taskListView = null;
      if (mTaskSwitcher != null) {
         taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      }

      mListPosition = taskListView != null ? taskListView.getFirstVisiblePosition() : mListPosition;
      return mListPosition;
   }


   /**
    * Sets the monitoring interaction name from the order key; an unknown key gets the allocation
    * name, and a null key sets nothing.
    */
   private void setInterActionName() {
      if (mTaskOrderBy == null) {
         return;
      }

      switch (mTaskOrderBy) {
         case STATUS:
            NewRelic.setInteractionName("TaskListStatus");
            break;
         case PRIORITY:
            NewRelic.setInteractionName("TaskListPriority");
            break;
         case PROJECT:
            NewRelic.setInteractionName("TaskListProject");
            break;
         case LOCATION:
            NewRelic.setInteractionName("TaskListLocation");
            break;
         case ALLOCATION:
         default:
            NewRelic.setInteractionName("TaskListAllocation");
            break;
      }
   }

   /**
    * Stores the history and pushes it into an existing adapter; if none exists yet, the stored
    * value is used when setAdapter creates one.
    */
   public void updateWorkorderHistory(WorkorderHistory workorderHistory)
   {
      mWorkorderHistory = workorderHistory;
      StickyListHeadersListView taskListView = null;
      if (mTaskSwitcher != null) {
         taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      }
      if(taskListView != null) {
         TaskAdapter adapter = (TaskAdapter) taskListView.getAdapter();
         if(adapter != null) {
            adapter.updateWorkorderHistory(mWorkorderHistory);
         }
      }
   }

   public void setTaskList(final List<MinimalTask> taskList) {
      mTaskList = taskList;
   }

   /**
    * A null order key draws nothing. Every branch sorts a new list built by filterList, so the
    * caller's list is not reordered by the sort.
    */
   public void showTaskList(List<MinimalTask> taskList) {

      if (mTaskOrderBy == null) {
         return;
      }

      switch (mTaskOrderBy) {
         case STATUS:
            taskList = filterList(taskList, false);
            Collections.sort(taskList, new StatusComparator());
            fillTaskList(taskList, null);
            break;
         case PRIORITY:
            taskList = filterList(taskList, false);
            Collections.sort(taskList, new PriorityComparator());
            fillTaskList(taskList, null);
            break;
         case PROJECT:
            taskList = filterList(taskList, false);
            Collections.sort(taskList, new ProjectComparator());
            fillTaskList(taskList, null);
            break;
         case LOCATION:
            // The location order is asynchronous: it sorts by distance only when a location is
            // returned and otherwise shows the filtered list in its incoming order with no
            // location; if the fragment is detached nothing is drawn.
            final List<MinimalTask> newTaskList = filterList(taskList, false);
            if (getActivity() != null) {
               ((MainActivity) getActivity()).getLastLocation(new GetLocationListener() {
                  @Override
                  public void onSuccess(Location location) {
                     businessobjects.MAS.Location ourLocation = null;
                     if (location != null) {
                        ourLocation = new businessobjects.MAS.Location(location.getLatitude(), location.getLongitude());
                        Collections.sort(newTaskList, new DistanceComparator(ourLocation));
                     }
                     fillTaskList(newTaskList, ourLocation);
                  }

                  @Override
                  public void onFailure() {
                     fillTaskList(newTaskList, null);
                  }
               });
            }
            break;
         case ALLOCATION:
         default:
            // Allocation order keeps break tasks. The user-sorting setting decides whether the
            // manually set userAllocation order or the plain allocation order is used.
            taskList = filterList(taskList, true);
            if (NemoApplication.getSettings().tasklistUserSorting()) {
               Collections.sort(taskList, new UserOrderComparator());
            } else {
               Collections.sort(taskList, new AllocationComparator());
            }
            fillTaskList(taskList, null);
      }
   }

   /**
    * Returns a new ArrayList; with includeBreaks false, every task whose isBreak is set is left
    * out, and an empty input gives an empty list.
    */
   private List<MinimalTask> filterList(List<MinimalTask> taskList, boolean includeBreaks) {
      List<MinimalTask> filtered = new ArrayList<>();
      for (MinimalTask task : taskList) {
         if (!includeBreaks && task.isBreak) {
            continue;
         }
         filtered.add(task);
      }
      return filtered;
   }


   private void fillTaskList(final List<MinimalTask> taskList, final businessobjects.MAS.Location ourLocation) {
      // The reversal flag is read per order on each fill, so a reversal saved by orderListView is
      // applied again after the next reload; the default branch reads the history flag.
      final TaskOrder taskOrderReversed = NemoApplication.getSettings().getTaskOrderReversed();

      // With a null order key the previous mOrderReversed is kept.
      if (mTaskOrderBy != null) {
         switch (mTaskOrderBy) {
            case STATUS:
               mOrderReversed = taskOrderReversed.status;
               break;
            case PRIORITY:
               mOrderReversed = taskOrderReversed.priority;
               break;
            case PROJECT:
               mOrderReversed = taskOrderReversed.project;
               break;
            case LOCATION:
               mOrderReversed = taskOrderReversed.location;
               break;
            case ALLOCATION:
               mOrderReversed = taskOrderReversed.allocation;
               break;
            default:
               mOrderReversed = taskOrderReversed.history;
               break;
         }
      }

      // Reversal runs after the comparator sort, so a reversed allocation list shows the latest
      // allocation first.
      if (mOrderReversed) {
         Collections.reverse(taskList);
      }

      setAdapter(taskList, ourLocation);

      // Returns from the loading view to the list once data is set; if the list is already
      // showing, nothing changes.
      if (mTaskSwitcher != null && mTaskSwitcher.getCurrentView().getId() == R.id.sync_status) {
         mTaskSwitcher.showPrevious();
      }
   }

   /**
    * Skips all work while detached or without a view. An existing adapter only gets the new list,
    * so userSorting and the click listener are fixed when the first adapter is created.
    */
   private void setAdapter(final List<MinimalTask> taskList, final businessobjects.MAS.Location ourLocation) {
      if (getContext() == null || mTaskSwitcher == null) {
         return;
      }

      final StickyListHeadersListView taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      TaskAdapter adapter = (TaskAdapter) taskListView.getAdapter();
      if (adapter != null) {
         adapter.updateTaskList(taskList);
         return;
      }

      // Manual reordering only for the allocation order with user sorting, and not when selecting for hour registration
      final boolean userSorting = (mTaskOrderBy == null || mTaskOrderBy.equalsIgnoreCase(ALLOCATION))
              && NemoApplication.getSettings().tasklistUserSorting()
              && (mSelectionFor == null || !mSelectionFor.mAction.equals("SELECTFORHOURREGISTRATION"));

      // userSorting is passed to the adapter, and the row button listener below is only attached
      // when it is true.
      adapter = new TaskAdapter(getContext(), taskList, mWorkorderHistory, mTaskOrderBy, ourLocation, mLastStart, userSorting);
      if (userSorting) {
         adapter.SetClickListener(new TaskAdapter.ClickListener() {
            @Override
            public void Click(View view, int position) {
               LogInstrumentation.i("TaskList", "onClick: " + view);
               // Both the list row and its full Task from the database are needed, because the
               // change is written to both; a missing row or record ends the click.
               MinimalTask tableTask = (MinimalTask) taskListView.getItemAtPosition(position);
               if (tableTask == null) {
                  return;
               }
               Task task = NemoApplication.dbHelper.getMASObject(tableTask._id, Task.class);
               if (task == null) {
                  return;
               }

               // Moving up swaps the userAllocation values of this row and the row above. For
               // example, row 3 at 09:00 and row 2 at 08:00 on the same day become 08:00 and
               // 09:00, and the re-sort moves row 3 up.
               if (view.getId() == R.id.up) {
                  if (position > 0) {
                     MinimalTask tableTask2 = (MinimalTask) taskListView.getItemAtPosition(position - 1);
                     if (tableTask2 != null) {
                        Task task2 = NemoApplication.dbHelper.getMASObject(tableTask2._id, Task.class);
                        // Only swap with a neighbour on the same day
                        if (task2 != null
                                && sdfDay.format(tableTask.userAllocation).equalsIgnoreCase(sdfDay.format(tableTask2.userAllocation))) {
                           SetNewPositions(task, tableTask, tableTask2.userAllocation, task2, tableTask2, tableTask.userAllocation);
                        }
                     }
                  }
               } else if (view.getId() == R.id.down) {
                  // The last row cannot move down, because there is no next row to swap with.
                  if (position < taskListView.getCount() - 1) {
                     MinimalTask tableTask2 = (MinimalTask) taskListView.getItemAtPosition(position + 1);
                     if (tableTask2 != null) {
                        Task task2 = NemoApplication.dbHelper.getMASObject(tableTask2._id, Task.class);
                        // Only swap with a neighbour on the same day
                        if (task2 != null
                                && sdfDay.format(tableTask.userAllocation).equalsIgnoreCase(sdfDay.format(tableTask2.userAllocation))) {
                           SetNewPositions(task, tableTask, tableTask2.userAllocation, task2, tableTask2, tableTask.userAllocation);
                        }
                     }
                  }
               } else if (view.getId() == R.id.daychange) {
                  // The day button moves the task to a new date picked in a dialog, with no
                  // partner task.
                  ChangeUserAllocationByCalendar(position, tableTask, task);
               }
            }
         });
      }
      taskListView.setAdapter(adapter);
   }

   /**
    * Read from the arguments; when its action is "SELECTFORHOURREGISTRATION", row taps lead to
    * hour editing and manual reordering is turned off.
    */
   private FragmentOptions mSelectionFor;
   private final AdapterView.OnItemClickListener taskSelected = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         view.setSelected(true);

         MinimalTask minTask = (MinimalTask) parent.getItemAtPosition(position);
         final Task task = NemoApplication.dbHelper.getMASObject(minTask._id, Task.class);
         if (task == null) {
            return;
         }

         // For hour registration, a task that is not started and is not of class "Timesheet" is
         // started first, and the callback opens the hour editor once starting is done; all other
         // tasks open the editor at once.
         if (mSelectionFor != null && mSelectionFor.mAction.equals("SELECTFORHOURREGISTRATION")) {
            if (!task.isTaskStarted() &&
                    !task.getTaskClass().equals("Timesheet"))
            {
               Callable<Void> callback = () -> { openHourEdit(task); return null; };
               task.startTask((MainActivity) getActivity(), "Started", callback);
            } else {
               openHourEdit(task);
            }
         } else {
            if (getActivity() != null) {
               ((MainActivity) getActivity()).showFragment(TaskDetailsPager.newInstance(task.getId(), null));
            }
         }
      }
   };

   /**
    * Day key used to tell whether two userAllocation values fall on the same calendar day, in the
    * default time zone.
    */
   final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
   private final StickyListHeadersListView.OnHeaderClickListener headerClickListener = (l, v, position, headerId, currentlySticky) -> {
      MinimalTask task = (MinimalTask) l.getItemAtPosition(position);
      TaskAdapter adapter = (TaskAdapter) l.getAdapter();

      // Has effect only when the finishBundle setting is on. A header whose task has a bundle id
      // marks every row of that bundle and shows the finish bar; a task without one clears all
      // marks and hides the bar.
      if (NemoApplication.getSettings().finishBundle()) {
         mSelectedBundle = task.bundleid;
         if (mSelectedBundle != null && !mSelectedBundle.isEmpty()) {
            final List<MinimalTask> list = adapter.getItems();
            for (final MinimalTask minTask : list) {
               minTask.selected = false;
               if (minTask.bundleid != null && minTask.bundleid.equals(task.bundleid)) {
                  minTask.selected = true;
               }
            }

            mTaskSwitcher.findViewById(R.id.finish_all_view).setVisibility(View.VISIBLE);
         } else {
            final List<MinimalTask> list = adapter.getItems();
            for (final MinimalTask minTask : list) {
               minTask.selected = false;
            }

            mTaskSwitcher.findViewById(R.id.finish_all_view).setVisibility(View.GONE);
         }

         // The selected flags live on the adapter's own items, so a redraw is enough to show them.
         adapter.notifyDataSetChanged();
      }
   };

   /**
    * The picker is limited to Monday through Friday of the week holding the task's date, or
    * today's date if it has none. For a Wednesday task the range runs from that week's Monday to
    * Friday, with the time of day kept.
    */
   private void ChangeUserAllocationByCalendar(int position, MinimalTask tableTask, Task task) {
      final Calendar c = Calendar.getInstance();
      final Date day = tableTask.userAllocation != null ? tableTask.userAllocation : Time.now();
      c.setTime(day);
      c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
      Long startDate = c.getTime().getTime();
      c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
      Long endDate = c.getTime().getTime();
      // Resets the calendar to the task's own date (now when it has none) so the dialog opens
      // there rather than on the Friday set above.
      c.setTime(day);

      Dialogs.DateTimeEdit(getContext(),
              c,
              Translation.Translate(getContext(), R.string.cancel),
              Translation.Translate(getContext(), R.string.ok),
              false,
              (calendar) -> SetNewPositions(task, tableTask, calendar.getTime(), null, null, null),
              startDate, endDate);
   }

   /**
    * Writes futureA to both the full task and its list row and saves the task; when a second task
    * is given, it gets futureB the same way, so a swap changes both records.
    */
   private void SetNewPositions(Task task,
                                MinimalTask tableTask,
                                final Date futureA,
                                Task task2,
                                MinimalTask tableTask2,
                                Date futureB) {
      task.userAllocation = futureA;
      tableTask.userAllocation = futureA;
      NemoApplication.dbHelper.replaceObject(task);

      if (task2 != null) {
         task2.userAllocation = futureB;
         if (tableTask2 != null) {
            tableTask2.userAllocation = futureB;
         }
         NemoApplication.dbHelper.replaceObject(task2);
      }

      StickyListHeadersListView taskListView = null;
      if (mTaskSwitcher != null) {
         taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      }
      TaskAdapter adapter = null;
      if (taskListView != null) {
         adapter = (TaskAdapter) taskListView.getAdapter();
      }

      if (adapter != null) {
         List<MinimalTask> list = adapter.getItems();
         if (list != null) {
            if (!list.isEmpty()) {
               int pos = list.indexOf(tableTask);
               if (pos > -1) {
                  list.set(pos, tableTask);
               }

               if (tableTask2 != null) {
                  pos = list.indexOf(tableTask2);
                  if (pos > -1) {
                     list.set(pos, tableTask2);
                  }
               }
            }

            // Running the adapter's items through showTaskList again filters, re-sorts and applies
            // the reversal, so the changed rows move to their new places; in location order this
            // runs asynchronously.
            showTaskList(list);
         }
      }
   }

   /**
    * Reverses the shown items in place, flips mOrderReversed and saves it under the active order's
    * setting, so the next fillTaskList keeps the same direction; the settings object is then
    * written to the database.
    */
   public void orderListView() {
      TaskAdapter adapter = null;
      StickyListHeadersListView taskListView = null;
      if (mTaskSwitcher != null) {
         taskListView = mTaskSwitcher.findViewById(R.id.listview_task);
      }

      if (taskListView != null) {
         adapter = (TaskAdapter) taskListView.getAdapter();
      }

      if (adapter != null) {
         final List<MinimalTask> list = adapter.getItems();

         Collections.reverse(list);

         // An empty list is invalidated instead of notified as changed.
         if(!list.isEmpty()) {
            adapter.notifyDataSetChanged();
         } else {
            adapter.notifyDataSetInvalidated();
         }

         mOrderReversed = !mOrderReversed;

         if (mTaskOrderBy != null) {
            switch (mTaskOrderBy) {
               case ALLOCATION:
                  NemoApplication.getSettings().setTaskAllocationOrderReversed(mOrderReversed);
                  break;
               case STATUS:
                  NemoApplication.getSettings().setTaskStatusOrderReversed(mOrderReversed);
                  break;
               case PRIORITY:
                  NemoApplication.getSettings().setTaskPriorityOrderReversed(mOrderReversed);
                  break;
               case PROJECT:
                  NemoApplication.getSettings().setTaskProjectOrderReversed(mOrderReversed);
                  break;
               case LOCATION:
                  NemoApplication.getSettings().setTaskLocationOrderReversed(mOrderReversed);
                  break;
               default:
                  NemoApplication.getSettings().setTaskHistoryOrderReversed(mOrderReversed);
                  break;
            }
         }

         NemoApplication.dbHelper.replaceObject(NemoApplication.getSettings());
      }
   }

   private void openHourEdit(Task task) {
      // Only reached on the hour-registration path, where mSelectionFor is set; it uses the date
      // in its data, or now when the data is not a Date.
      Date date = (mSelectionFor.mData instanceof Date) ? (Date) mSelectionFor.mData : Time.now();
      if (getActivity() != null) {
         ((MainActivity) getActivity()).showFragment(HourEditFragment.newInstance(task.getId(), null, date));
      }
   }

   public void setLoading() {
      // Advances only from the list child, so repeated calls stay on the loading view and do not
      // cycle back to the list.
      if (mTaskSwitcher != null && mTaskSwitcher.getDisplayedChild() == 0) {
         mTaskSwitcher.showNext();
      }
   }

   private static final String SELECTTASKFOR = "SELECTTASKFOR";

   /**
    * A null order is stored as ALLOCATION. The history and selection values may be null;
    * onCreateView then leaves mWorkorderHistory null and treats a null selection as normal task
    * viewing.
    */
   public static BaseFragment newInstance(String taskOrderBy,
                                          WorkorderHistory workorderHistory,
                                          FragmentOptions selectionFor) {
      TaskListFragment taskList = new TaskListFragment();
      Bundle args = new Bundle();
      if (taskOrderBy != null) {
         args.putString(TASKORDERBY, taskOrderBy);
      } else {
         args.putString(TASKORDERBY, ALLOCATION);
      }
      args.putSerializable(WORKORDERHISTORY, workorderHistory);
      args.putSerializable(SELECTTASKFOR, selectionFor);
      taskList.setArguments(args);
      return taskList;
   }
}
