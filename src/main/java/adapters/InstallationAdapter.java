/*
 * Shows installations as an expandable list: top-level installations are the groups and each
 * group's children are picked from a separate child list by the parent's externalcode. Group and
 * child rows are both drawn by the shared getView, which uses a configurable layout from the
 * application settings when one exists and the fixed list_item_installation layout otherwise. For
 * that fixed layout, a badge counts the task's open actions for the installation. A filter matches
 * text against both lists together, then rebuilds the parent and child lists in place. Each
 * matching child also brings its parent, so the child stays reachable in the tree.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.InstallationProperty;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Actionstatuscode;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.InfoBadge;
import views.LabeledTextView;

public class InstallationAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * Group rows in display order; cleared and refilled by the filter, so positions change after
     * each filtering pass.
     */
    private final ArrayList<Installation> mParentInstallations;
    /**
     * Flat pool of child installations; getChildrenCount, getChild and getChildId each select from
     * it by the parent's externalcode.
     */
    private final ArrayList<Installation> mChildInstallations;
    private final LayoutInflater inflater;
    private final Context ctx;
    /**
     * May be null; updateActionCount then hides the action badge for every row.
     */
    private final Task mTask;

    // only needed for filtering
    private InstallationFilter mFilter;
    /**
     * Snapshot of parents plus children, taken on the first filtering pass; every later pass
     * filters this snapshot rather than the already-filtered lists.
     */
    private ArrayList<Installation> mOriginalValues;

    /**
     * The two lists are copied into new ArrayLists, so the filter's clear and add calls never
     * change the caller's lists. A null child list becomes empty, so the installations have no
     * children.
     */
    public InstallationAdapter(Context context, Task task, List<Installation> parentInstallations, List<Installation> childInstallations) {
        this.ctx = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mParentInstallations = new ArrayList<>(parentInstallations);
        if (childInstallations != null)
            this.mChildInstallations = new ArrayList<>(childInstallations);
        else
            this.mChildInstallations = new ArrayList<>();
        this.mTask = task;
    }

    /**
     * Binds one installation, from a group or a child position, into a row and returns the row. A
     * recycled view is reused only by looking up the same ids it was built with.
     */
    public View getView(Installation installation, View view, ViewGroup parent) {
        int padding = (int) Utils.Views.getDpPixels(ctx, 10);

        // A configured layout takes precedence. Its rows are a vertical LinearLayout that wraps
        // the inflated layout.
        Layout layout = NemoApplication.getSettings().installationlistlayout();
        if (layout != null) {
            View listitem;
            if (view == null) {
                view = new LinearLayout(ctx);
                ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                listitem = layout.inflate(ctx, view);
                // The fixed id is how a recycled wrapper finds its inner item again in the else
                // branch below.
                listitem.setId(com.bumptech.glide.R.id.list_item);
                ((LinearLayout) view).addView(listitem);
            } else {
                listitem = view.findViewById(com.bumptech.glide.R.id.list_item);
            }
            // The configured layout fills in every value itself, so none of the fixed-layout
            // setters below run on this path.
            layout.bindValues(installation, listitem);
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_installation, parent, false);
            }

            ((InfoBadge) view.findViewById(R.id.infoBadgeInstallationActions)).setIconText(R.string.cogicon);
            if (installation != null) {
                View leftProps = view.findViewById(R.id.installation_properties_left);
                // The left property block is hidden only when brand, build year, model and
                // installed text are all null.
                if (installation.getBrand() == null && installation.getBuildYear() == null && installation.getModel() == null && installation.getInstalledString() == null) {
                    if (leftProps != null)
                        leftProps.setVisibility(View.GONE);
                } else if (leftProps != null) {
                    leftProps.setVisibility(View.VISIBLE);
                }

                setText(installation.externalcode, (TextView) view.findViewById(R.id.textview_installation_code));
                setText(installation.getDescription(), (TextView) view.findViewById(R.id.textview_installation_description));
                setText(installation.getModel(), (LabeledTextView) view.findViewById(R.id.labeledtextview_installation_model));
                setText(installation.getSerial(), (TextView) view.findViewById(R.id.textview_installation_serial));

                // The badge count depends on the task, so it is recomputed on every bind, not
                // cached per row.
                updateActionCount(view, installation);
                setExtraInfo(installation, view);
            }
        }

        if (installation != null) {
            // Indentation marks depth: 30dp on the left for a top-level installation (parent null)
            // and 40dp for a child, with 10dp on the other sides.
            float padLeft = installation.parent == null ? Utils.Views.getDpPixels(ctx, 30) : Utils.Views.getDpPixels(ctx, 40);
            view.setPadding((int) padLeft, padding, padding, padding);

            // Both branches set a background, so a recycled row never keeps the highlight of the
            // installation it showed before.
            if (installation.active)
                view.setBackgroundResource(R.drawable.item_selected_pca);
            else
                view.setBackgroundResource(R.color.transparent);
        }

        return view;
    }

    /**
     * Counts the task's actions for this installation. An action with no state registration counts
     * as planned, and one whose status internalcode is exactly "Started" counts as started. Any
     * other status is left out. For example, three actions, with one unregistered, one Started and
     * one in another status, give the badge text "2".
     */
    private void updateActionCount(View view, Installation installation) {
        InfoBadge actionCount = view.findViewById(R.id.infoBadgeInstallationActions);
        if (mTask == null || mTask.getActions(installation.externalcode).isEmpty()) {
            actionCount.setVisibility(View.GONE);
        } else {
            Integer planned = 0, started = 0;
            for (MasActionType action : mTask.getActions(installation.externalcode)) {
                ActionStateRegistration asr = mTask.getActionState(action);
                if (asr == null) {
                    planned++;
                } else {
                    Actionstatuscode asc = asr.code;
                    if (asc.internalcode.compareTo("Started") == 0)
                        started++;
                }
            }
            actionCount.setVisibility(View.VISIBLE);
            // The tag is cleared on each bind so a recycled badge carries no tag from its earlier
            // row.
            actionCount.setTag(null);
            actionCount.setBadgeText(Integer.toString(planned + started));
        }
    }

    /**
     * Null or empty text hides the view. Otherwise the text is set and the view is made visible
     * again, which a recycled row needs.
     */
    private void setText(String text, TextView textView) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Hides the labeled view for null or empty text; otherwise only its content text is replaced.
     */
    private void setText(String text, LabeledTextView labeledTextView) {
        if (text == null || text.isEmpty()) {
            labeledTextView.setVisibility(View.GONE);
        } else {
            labeledTextView.setContentText(text);
        }
    }


    /**
     * Rebuilds the extra-property rows from scratch on every bind. The group is hidden and emptied
     * first, so a recycled row shows no stale properties. A null or empty property list leaves the
     * group hidden.
     */
    private void setExtraInfo(Installation installation, View view) {
        ViewGroup propertiesGroup = view.findViewById(R.id.table_extra_properties);
        List<InstallationProperty> props = installation.getInstallationPropertyList();
        propertiesGroup.setVisibility(View.GONE);
        propertiesGroup.removeAllViews();
        if (props != null) {
            // Sorts the list returned by getInstallationPropertyList into InstallationProperty's
            // natural order before the rows are built.
            Collections.sort(props);
            int visible = !props.isEmpty() ? View.VISIBLE : View.GONE;
            propertiesGroup.setVisibility(visible);
            for (InstallationProperty property : props) {
                // One row per property: a one-line label and content split 30/70 by weight, both
                // centered horizontally.
                LabeledTextView labelView = new LabeledTextView(ctx);
                labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                labelView.setContentMaxLines(1);
                labelView.setLabelWeight(0.3f);
                labelView.setContentWeight(0.7f);
                labelView.setLabelAlign(Gravity.CENTER_HORIZONTAL);
                labelView.setContentAlign(Gravity.CENTER_HORIZONTAL);
                labelView.setLabelText(property.Name);
                labelView.setContentText(property.Value);
                propertiesGroup.addView(labelView);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mParentInstallations.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Installation parentInstallation = mParentInstallations.get(groupPosition);
        return Installation.getChildInstallations(parentInstallation.externalcode, mChildInstallations).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentInstallations.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Installation parentInstallation = mParentInstallations.get(groupPosition);
        List<Installation> childInstallations = Installation.getChildInstallations(parentInstallation.externalcode, mChildInstallations);
        return childInstallations.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the sum of the code's character values, so different codes can share an id:
        // "AB" and "BA" both give 65 + 66 = 131. A null code gives 0.
        String externalcode = mParentInstallations.get(groupPosition).externalcode;
        long groupId = 0L;
        if (externalcode != null) {
            for (char c : externalcode.toCharArray())
                groupId += c;
        }
        return groupId;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Installation parentInstallation = mParentInstallations.get(groupPosition);
        List<Installation> childInstallations = Installation.getChildInstallations(parentInstallation.externalcode, mChildInstallations);
        String externalcode = childInstallations.get(childPosition).externalcode;
        long childId = 0L;
        for (char c : externalcode.toCharArray())
            childId += c;
        return childId;
    }

    @Override
    public boolean hasStableIds() {
        // Reports ids as unstable, which matches char-sum ids that can repeat and lists that the
        // filter reorders.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return this.getView((Installation) this.getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return this.getView((Installation) this.getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isEmpty() {
        // Always reports the adapter as non-empty, whatever the counts are.
        return false;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new InstallationFilter();
        }
        return mFilter;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Child and group ids are returned unchanged, so both kinds of id come from the same
        // char-sum scheme.
        return childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return groupId;
    }

    private class InstallationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once, from whatever the lists hold at that moment, and it
            // is never refreshed later.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<Installation>();
                mOriginalValues.addAll(mParentInstallations);
                mOriginalValues.addAll(mChildInstallations);
            }

            // An empty constraint returns a copy of the whole snapshot, which restores every
            // parent and child.
            if (constraint == null || constraint.length() == 0) {
                // set the Original result to return
                ArrayList<Installation> list = new ArrayList<Installation>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {
                constraint = constraint.toString().toLowerCase();
                ArrayList<Installation> unfiltered = new ArrayList<Installation>(mOriginalValues);
                int count = unfiltered.size();
                final ArrayList<Installation> newValues = new ArrayList<Installation>();
                Installation installation;
                for (int i = 0; i < count; i++) {
                    installation = unfiltered.get(i);
                    if (fitsFilter(installation, constraint.toString()))
                        newValues.add(installation);
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Installation> installations = (List<Installation>) results.values;
            mParentInstallations.clear();
            mChildInstallations.clear();
            for (Installation installation : installations) {
                if (installation.parent == null) {
                    mParentInstallations.add(installation);
                }
            }
            for (Installation installation : installations) {
                if (installation.parent != null) {
                    addParent(installation.parent);
                    mChildInstallations.add(installation);
                }
            }

            // With no groups left, the data set is invalidated instead of only being reported as
            // changed.
            if (!mParentInstallations.isEmpty()) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * An installation matches when the lower-cased filter text is a substring of any of its
         * barcode, externalcode, description or extradescription. Null fields are skipped.
         */
        private boolean fitsFilter(Installation installation, String filterString) {
            if (installation.barcode != null && installation.barcode.toLowerCase().contains(filterString))
                return true;
            if (installation.externalcode != null && installation.externalcode.toLowerCase().contains(filterString))
                return true;
            if (installation.description != null && installation.description.toLowerCase().contains(filterString))
                return true;
            if (installation.extradescription != null && installation.extradescription.toLowerCase().contains(filterString))
                return true;
            return false;
        }

        /**
         * Appends each snapshot installation whose externalcode equals the given code, unless it
         * is already a group. This keeps a parent with several matching children from appearing
         * twice.
         */
        private void addParent(String externalcode) {
            for (Installation installation : mOriginalValues) {
                if (installation.externalcode.equals(externalcode)) {
                    if (!mParentInstallations.contains(installation))
                        mParentInstallations.add(installation);
                }
            }
        }
    }
}
