/*
 * Shows the sub-items of a delivery note or returns form, each with the amount already entered in
 * its FormsRegistration, and groups them under headers. mTypeForm decides whether a row shows a
 * delivered amount or a returned amount with its maximum. One row can be selected through
 * setSelection, and getView highlights it. Filtering works like a prefix search over the mOrig
 * snapshot taken at construction. Headers and header ids both come from getGroupName, which turns
 * the number at the start of a component name into a language-specific label read from the "task"
 * finish-overview block in the app settings.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormSubItem;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("CollectionIsEmptyCheckRedundant")
public class DeliveryReturnAnswerAdapter extends ArrayAdapter<FormSubItem> implements StickyListHeadersAdapter {
    final LayoutInflater inflater;
    /**
     * Source of the answers shown in each row; it is read-only here.
     */
    private final FormsRegistration mFormsRegistration;
    /**
     * Full item set copied at construction, which filtering always starts from; the copy also
     * keeps it safe from clear() on the backing list.
     */
    private final ArrayList<FormSubItem> mOrig;
    /**
     * Index into the currently shown, possibly filtered, rows; -1 means nothing is selected.
     */
    private int mSelectedPosition = -1;
    /**
     * Compared case-insensitively with "Lieferschein" and "Retouren"; any other value leaves the
     * max-value views and the amount label as the layout or a recycled row had them.
     */
    private String mTypeForm = "";
    private final static String TAG = "DeliveryReturnAnswerAdapter";

    public DeliveryReturnAnswerAdapter(Context context, List<FormSubItem> formSubItems, FormsRegistration formsRegistration, String typeForm) {
        super(context, R.layout.list_item_action, formSubItems);
        this.mFormsRegistration = formsRegistration;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOrig = new ArrayList<>(formSubItems);
        mTypeForm = typeForm;
    }

    public void setSelection(int selected) {
        mSelectedPosition = selected;
        // Redraws so the highlight moves to the new row at once.
        notifyDataSetChanged();
    }

    public FormSubItem getSelectedItem() {
        // The bounds check covers a selection that a later filter made stale, e.g. selection 5
        // after filtering down to 3 rows gives null.
        if (mSelectedPosition >= 0 && getCount() > mSelectedPosition) {
            return getItem(mSelectedPosition);
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormSubItem formSubItem = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_returns, parent, false);
        }
        if (formSubItem != null) {
            // Both branches set the background, so a recycled row never keeps the highlight of
            // another position.
            if (position == mSelectedPosition)
                convertView.setBackgroundResource(R.drawable.item_selected_pca);
            else
                convertView.setBackgroundResource(R.color.transparent);
            // A sub-item with no registered answer shows "0" as its amount.
            AnswerSubItem answerSubItem = mFormsRegistration.getAnswerSubItem(formSubItem);
            ((TextView) convertView.findViewById(R.id.description)).setText(formSubItem.component.label);

            // Delivery notes never show a maximum, and the amount is labelled as delivered.
            if (mTypeForm.equalsIgnoreCase("Lieferschein")) {
                convertView.findViewById(R.id.maxvaluelabel).setVisibility(View.GONE);
                convertView.findViewById(R.id.maxvalue).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.amountlabel)).setText(Translation.Translate(getContext(), R.string.delivered));
            } else if (mTypeForm.equalsIgnoreCase("Retouren")) {
                // A returns item without a max_value hides the maximum; the amount label is not
                // set in that branch.
                if (formSubItem.component.max_value != null) {
                    convertView.findViewById(R.id.maxvaluelabel).setVisibility(View.VISIBLE);
                    TextView maxvalue = convertView.findViewById(R.id.maxvalue);
                    maxvalue.setVisibility(View.VISIBLE);
                    // The %s format writes max_value through its string form, using a fixed
                    // locale.
                    maxvalue.setText(String.format(Locale.US, "%s", formSubItem.component.max_value));
                    ((TextView) convertView.findViewById(R.id.amountlabel)).setText(Translation.Translate(getContext(), R.string.returned));
                } else {
                    convertView.findViewById(R.id.maxvaluelabel).setVisibility(View.GONE);
                    convertView.findViewById(R.id.maxvalue).setVisibility(View.GONE);
                }
            }
            ((TextView) convertView.findViewById(R.id.amount)).setText(answerSubItem != null ? answerSubItem.component.value.value : "0");
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Rows are replaced, not appended; null results leave the list empty.
                clear();
                if (results != null && results.values != null) {
                    addAll((List<FormSubItem>) results.values);
                }
                // No matches call notifyDataSetInvalidated instead of notifyDataSetChanged, so
                // listeners see the data as no longer valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                ArrayList<FormSubItem> allItems = new ArrayList<>(mOrig);
                ArrayList<FormSubItem> values = new ArrayList<>();
                // Lowercased with a fixed locale so FormSubItem.filter always gets lowercase
                // input.
                String prefixString = prefix.toString().toLowerCase(Locale.US);
                // An empty prefix returns every original item.
                if (prefixString.isEmpty()) {
                    LogInstrumentation.i("prefix is null or 0", "prefix is null or 0");
                    // no prefix, add all original values to results
                    results.values = allItems;
                    results.count = allItems.size();
                } else {
                    for (FormSubItem value : allItems) {
                        if (value.filter(prefixString)) {
                            values.add(value);
                        }
                    }
                    results.count = values.size();
                    results.values = values;
                }

                return results;
            }
        };
    }

    /**
     * Takes the part before the first ';' as a numeric group id, e.g. "12;qty" gives 12. It then
     * looks in each settings block named "task" at every entry of customlayoutextradata; an entry
     * holds labels keyed "Deutsch", "English" or "Nederlands" and a "ranges" array of {from, to}.
     * The first entry whose label exists for the current translation language and whose range
     * holds the id wins, e.g. id 12 with {"English":"Crates","ranges":[{"from":10,"to":19}]} and
     * language english gives "Crates". The result is "" when the id is not a number or no range
     * matches.
     */
    public static String getGroupName(String name) {
        String targetID = null;
        if (name.contains(";")) {
            String[] ids = name.split(";");
            targetID = ids[0];
        } else {
            targetID = name;
        }

        Integer groupid = null;
        if (targetID != null) {
            try {
                // A non-numeric id, including an empty name, is reported to New Relic as a handled
                // exception and leaves groupid null, so the method returns "".
                groupid = Integer.parseInt(targetID);
            } catch (Exception e) {
                NewRelic.recordHandledException(e);
            }
            if (groupid != null) {
                for (Block block : NemoApplication.getSettings().getFinishOverviewBlocks()) {
                    if (block.getName().equalsIgnoreCase("task")) {
                        if (block.customlayoutextradata != null) {
                            for (String key : block.customlayoutextradata.keySet()) {
                                String groupLabel = null;
                                if (block.customlayoutextradata.has(key)) {
                                    JsonObject json = block.customlayoutextradata.getAsJsonObject(key);

                                    // Only these three languages are matched, so an entry with no
                                    // label for the current language is skipped even if its range
                                    // fits.
                                    if (NemoApplication.getTranslations().language.equalsIgnoreCase("deutsch") && json.has("Deutsch")) {
                                        groupLabel = json.get("Deutsch").getAsString();
                                    } else if (NemoApplication.getTranslations().language.equalsIgnoreCase("english") && json.has("English")) {
                                        groupLabel = json.get("English").getAsString();
                                    } else if (NemoApplication.getTranslations().language.equalsIgnoreCase("nederlands") && json.has("Nederlands")) {
                                        groupLabel = json.get("Nederlands").getAsString();
                                    }

                                    if (json.has("ranges") && groupLabel != null) {
                                        JsonArray jsonArray = json.getAsJsonArray("ranges");
                                        for (JsonElement element : jsonArray) {
                                            if (element.getAsJsonObject().has("from") && element.getAsJsonObject().has("to")) {
                                                int from = element.getAsJsonObject().get("from").getAsInt();
                                                int to = element.getAsJsonObject().get("to").getAsInt();

                                                // Both range ends are inclusive, so from 10 to 19
                                                // takes 10 and 19.
                                                if (groupid >= from && groupid <= to) {
                                                    return groupLabel;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        return "";
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FormSubItem formSubItem = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_group_header, parent, false);
        }

        // A missing item, component or name leaves the header text null, which a TextView shows as
        // empty.
        String groupname = null;
        if (formSubItem != null && formSubItem.component != null && formSubItem.component.name != null) {
            groupname = getGroupName(formSubItem.component.name);
        }

        ((TextView) convertView.findViewById(R.id.textview_group)).setText(groupname);

        return convertView;
    }

    /**
     * The header id is built from the group name's characters in order, so rows with the same
     * name share a header and "ab" and "ba" do not. An empty or missing name gives 0.
     */
    @Override
    public long getHeaderId(int i) {
        // getGroupName scans the settings again on every call.
        FormSubItem value = getItem(i);
        long hashCode = 0;
        if (value != null && value.component != null && value.component.name != null)
            hashCode = getGroupName(value.component.name).hashCode();
        return hashCode;
    }
}
