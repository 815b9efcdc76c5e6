/*
 * Displays a form item's registered answers as a table: an optional header of column labels, one
 * clickable row per registered answer with a cell per sub-item, and, when any numeric or currency
 * value parses, a separator and a totals row. The constructor builds the header, then looks for a
 * summary, import-file or webservice action; only when one exists does it load the answers and
 * wire the add icon. setAnswers can be called again later to rebuild the answer rows, separator
 * and totals from a fresh registration, while the header stays in place. Clicks on the add icon or
 * on a row are passed to the action listener with a repeater number.
 */
package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import helpers.GlideApp;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import views.DiscloseImageView;
import views.FormView;

public class GroupSummary extends LinearLayout {

    protected final LayoutInflater inflater;
    private final FormItem mFormItem;
    private final TableLayout mTableLayout;
    private final FormAction mFormAction;
    /**
     * Views this class added for answers: answer rows, the separator and the totals row. The
     * header is not kept here, so it survives every rebuild in setAnswers.
     */
    private final List<ViewGroup> mRows = new ArrayList<>();
    /**
     * Repeater of the last answer with items after sorting, or 0 when there is none; the add icon
     * requests this value plus one.
     */
    private int mChildRepeater;
    private final FormView.OnActionListener mActionListener;

    public GroupSummary(Context context, FormItem formItem, FormsRegistration formRegistration, FormView.OnActionListener actionListener) {

        super(context);

        mFormItem = formItem;
        mActionListener = actionListener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_summary, this, true);
        setOrientation(LinearLayout.VERTICAL);

        mTableLayout = findViewById(R.id.table_answers);

        // A null header means no sub-item is a summaryColumn, so no empty header row is added.
        View header = createHeader();
        if (header != null) {
            mTableLayout.addView(header);
        }

        // Without a matching action the table stays header-only and the add icon gets no listener;
        // setAnswers checks the same field, so later calls do nothing either.
        mFormAction = getActionAdd();
        if (mFormAction != null) {
            setAnswers(formRegistration);
            DiscloseImageView actionView = findViewById(R.id.discloseimage_add);
            // The same listener serves the rows; it tells the add icon apart by its
            // DiscloseImageView type.
            actionView.setOnClickListener(onClick);
        }

    }

    public void setAnswers(FormsRegistration formRegistration) {


        if(mFormAction != null) {

            // Rows from an earlier call are removed first, so calling setAnswers again does not
            // duplicate them.
            for (ViewGroup row : mRows) {
                mTableLayout.removeView(row);
            }
            mRows.clear();

            // Answers are looked up by the action's destination together with this form item's id.
            List<RegisteredAnswer> registeredAnswers =  formRegistration.getRegisteredAnswers(mFormAction.destination,  mFormItem.getId());

            // Computed before the rows are built, so the add icon always offers the next repeater
            // after the current answers.
            mChildRepeater = getMaxChildRepeater(registeredAnswers);

            // createRows sorts the answer list in place before the totals pass, and the totals are
            // added after the answer rows so they appear last.
            createRows(registeredAnswers);
            createTotalRow(registeredAnswers);
        }
    }

    public UUID getFormItemId() {
        if (mFormItem != null) {
            return mFormItem.getId();
        }
        return null;
    }

    /**
     * Returns the first action, in list order, whose component type is one of the three handled
     * kinds; null when the list is null, empty or has no such action.
     */
    private FormAction getActionAdd() {
        if (mFormItem.actions != null && !mFormItem.actions.isEmpty()) {
            for (FormAction action : mFormItem.actions) {
                if (action.component.type.equals("actionSummary") ||
                        action.component.type.equals("actionImportfile") ||
                        action.component.type.equals("actionWebservice")) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Answers whose items are null or empty are left out. The rest are sorted by
     * RegisteredAnswer's natural order, and the repeater of the last one is returned. A null,
     * empty or item-less list gives 0, so the add icon then requests repeater 1.
     */
    private int getMaxChildRepeater(List<RegisteredAnswer> registeredAnswers) {
        List<RegisteredAnswer> sortedAnswers = new ArrayList<>();
        if(registeredAnswers != null && !registeredAnswers.isEmpty()) {
            for (RegisteredAnswer registeredAnswer : registeredAnswers) {
                if(registeredAnswer.items != null && !registeredAnswer.items.isEmpty()) {
                    sortedAnswers.add(registeredAnswer);
                }
            }
            if(!sortedAnswers.isEmpty()){
                Collections.sort(sortedAnswers);
                return sortedAnswers.get(sortedAnswers.size()-1).repeater;
            }
        }
        return 0;
    }

    /**
     * mFormItem.items is sorted in place here; createRows and createTotalRow sort it the same way,
     * so their cells follow this column order.
     */
    private View createHeader() {

        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.form_item_summary_header, mTableLayout, false);

        if(mFormItem.items != null) {
            Collections.sort(mFormItem.items);
            for (FormSubItem subItem : mFormItem.items) {

                // Only summaryColumn sub-items get a header cell, whereas answer and totals rows
                // get one cell per sub-item.
                if(subItem.component.type.equals("summaryColumn")) {
                    TextView view = new TextView(this.getContext());

                    TypedValue tv = new TypedValue();
                    getContext().getTheme().resolveAttribute(R.attr.textLabel, tv, true);
                    // The Context-taking setTextAppearance is used below API 23; from Marshmallow
                    // on, the single-argument form is used.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        view.setTextAppearance(getContext(), tv.resourceId) ;
                    }else {
                        view.setTextAppearance(tv.resourceId) ;
                    }

                    String label = subItem.component.label;
                    if (label != null) {
                        // The label may hold HTML; toString drops the styling spans and keeps only
                        // the plain text. The deprecated overload is used below API 24.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            //noinspection deprecation
                            view.setText(Html.fromHtml(label).toString());
                        } else {
                            view.setText(Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY).toString());
                        }

                    } else {
                        view.setText("");
                    }

                    row.addView(view);
                }
            }
        }
        return (row.getChildCount() > 0) ? row : null;
    }

    /**
     * Returns the component type of the first sub-item with this name, found by scanning every
     * answer's items in order, or null when no answer has one. The totals row uses it to decide
     * whether a column is shown as currency.
     */
    private String getComponentType(List<RegisteredAnswer> registeredAnswers, String subItemName){
        for(RegisteredAnswer answer : registeredAnswers){
            if(answer.items == null){
                continue;
            }
            for(AnswerItem answerItem : answer.items){
                AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItemName);
                if(answerSubItem != null){
                    return answerSubItem.component.type;
                }

            }
        }

        return null;
    }

    /**
     * Sums each numeric or currency column across all answers. Only when at least one value parses
     * does it add a separator and a totals row, and that row has no click listener or tag.
     */
    private void createTotalRow(List<RegisteredAnswer> registeredAnswers) {

        // One slot per form sub-item, matching the sorted column index. When items is null the
        // size is 1, but the summing loop below never runs in that case.
        BigDecimal[] values = new BigDecimal[mFormItem.items != null? mFormItem.items.size() : 1];
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setGroupingUsed(false);

        boolean ok = false;
        if(registeredAnswers != null && !registeredAnswers.isEmpty()) {
            if (mFormItem.items != null) {
                // The columns are sorted again so that index i matches the column order used by
                // createRows.
                Collections.sort(mFormItem.items);
                for (RegisteredAnswer registeredAnswer : registeredAnswers) {
                    if(registeredAnswer.items != null && !registeredAnswer.items.isEmpty()) {
                        for (int i = 0; i < mFormItem.items.size(); i++) {
                            AnswerSubItem subItem = getAnswerSubByName(registeredAnswer, mFormItem.items.get(i).component.name);
                            if(subItem != null){
                                String answerValue = subItem.component.getValue();
                                // Only inputNumber and inputCurrency sub-items with a non-null
                                // value count toward a total. Text, date and picture columns keep
                                // a null slot and show an empty cell.
                                if((subItem.component.type.equals("inputNumber") ||
                                        subItem.component.type.equals("inputCurrency")) &&
                                        (answerValue != null)){
                                    try {
                                        // A value that cannot be parsed throws, is logged and is
                                        // skipped, and the rest of the column still sums. For
                                        // example "2.5", "abc" and "3" total 5.5.
                                        BigDecimal answer = new BigDecimal(answerValue);
                                        if (values[i] == null) {
                                            values[i] = new BigDecimal(0);
                                        }
                                        values[i] = values[i].add(answer);
                                        // Set at the first value that parses; if it stays false,
                                        // no separator or totals row is created.
                                        ok = true;
                                    } catch (Exception e) {
                                        LogInstrumentation.w("GroupSummary createRows", e.getMessage() != null? e.getMessage() : "unknown error");
                                    }
                                }
                            }
                        }
                    }
                }

                if (ok) {

                    LinearLayout separator = new LinearLayout(this.getContext());
                    // A 1dp line between the answer rows and the totals. It is kept in mRows so
                    // the next setAnswers removes it too.
                    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.Views.getDpPixels(this.getContext(), 1));
                    separator.setLayoutParams(params);
                    separator.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.light_grey_pca));
                    mRows.add(separator);
                    mTableLayout.addView(separator);

                    // The totals row is built from the same layout as the answer rows so that its
                    // cells line up with theirs.
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.form_item_summary_row, mTableLayout, false);

                    for (int i = 0; i < mFormItem.items.size(); i++) {

                        // Columns with no numeric total still get an empty cell, which keeps the
                        // later cells under their headers.
                        String value = "";
                        if (values[i] != null) {
                            try {
                                String answerType = getComponentType(registeredAnswers, mFormItem.items.get(i).component.name);
                                // The type of the first matching answer decides the format. A
                                // currency total of 5.5 becomes the translated currency symbol, a
                                // space, and "5.50". Other totals use the default-locale number
                                // format without grouping, so 12345.5 prints as "12345.5" (with a
                                // comma as the decimal separator in some locales).
                                if(answerType != null && answerType.equals("inputCurrency")){
                                    DecimalFormat currencyFormatter = new DecimalFormat("0.00");
                                    currencyFormatter.setGroupingUsed(false);
                                    value = Utils.join(" ", Translation.Translate(this.getContext(), R.string.currency_symbol), currencyFormatter.format(values[i]));
                                }else{
                                    value = formatter.format(values[i]);
                                }
                            } catch (Exception e) {
                                LogInstrumentation.w("GroupSummary createRows", e.getMessage() != null? e.getMessage() : "unknown error");
                            }
                        }

                        row.addView(getTextView(value));
                    }
                    mRows.add(row);
                    mTableLayout.addView(row);
                }
            }
        }
    }

    /**
     * Sorts the answers and the columns in place, then builds one row per answer with one cell per
     * form sub-item. Each row is tagged with its answer's repeater and made clickable. An answer
     * with no items produces a row without cells, and such a row is not added.
     */
    private void createRows(List<RegisteredAnswer> registeredAnswers) {

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setGroupingUsed(false);

        if(registeredAnswers != null && !registeredAnswers.isEmpty()) {
            if (mFormItem.items != null) {

                Collections.sort(registeredAnswers);
                Collections.sort(mFormItem.items);

                for (RegisteredAnswer registeredAnswer : registeredAnswers) {

                    View view;
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.form_item_summary_row, mTableLayout, false);
                    // The tag carries the repeater that onClick passes to the action listener when
                    // the row is tapped.
                    row.setTag(registeredAnswer.repeater);

                    // click event for answer
                    row.setOnClickListener(onClick);

                    if(registeredAnswer.items != null && !registeredAnswer.items.isEmpty()) {

                        for (FormSubItem formSubItem : mFormItem.items) {

                            AnswerSubItem subItem = getAnswerSubByName(registeredAnswer, formSubItem.component.name);
                            // A sub-item missing from this answer still gets an empty cell in the
                            // else branch, so the columns stay aligned.
                            if (subItem != null) {

                                String value = subItem.component.getValue();

                                switch (subItem.component.type) {
                                    // The value is a document's external code, resolved through
                                    // the local document database. A null value leaves document
                                    // null, and getThumbnail then shows the broken-link image.
                                    case "inputPicture": {

                                        DmsDocument document = null;
                                        if (value != null)
                                            document = NemoApplication.dbHelper.getDocumentByExternalCode(value);

                                        view = getThumbnail(document);
                                        break;
                                    }
                                    case "inputNumber":
                                    case "inputCurrency":
                                        // Numbers are shown in the default-locale format without
                                        // grouping. Currency is shown with two decimals after the
                                        // translated symbol, so "1234.5" becomes the symbol
                                        // followed by " 1234.50". If the value does not parse, the
                                        // raw text is shown unchanged.
                                        if (value != null) {
                                            try {
                                                BigDecimal answer = new BigDecimal(value);
                                                if (subItem.component.type.equals("inputNumber")) {
                                                    value = formatter.format(answer);
                                                } else {
                                                    DecimalFormat currencyFormatter = new DecimalFormat("0.00");
                                                    currencyFormatter.setGroupingUsed(false);
                                                    value = Utils.join(" ", Translation.Translate(this.getContext(), R.string.currency_symbol), currencyFormatter.format(answer));
                                                }
                                            } catch (Exception e) {
                                                LogInstrumentation.w("GroupSummary createRows", e.getMessage() != null? e.getMessage() : "unknown error");
                                            }
                                        }
                                        view = getTextView(value);
                                        break;
                                    // Two encodings are accepted: a "/Date(millis)/" wrapper or
                                    // the XML UTC format from Constants. On any failure, including
                                    // a null value, the error is logged and the raw value is
                                    // shown; a null value becomes empty text.
                                    case "inputDate":
                                        try {

                                            Date answerDate = null;
                                            if(value.contains("/Date(")){
                                                // Drops the six characters of "/Date(" and the two
                                                // of ")/", so "/Date(1000)/" yields "1000", read as
                                                // epoch milliseconds. This assumes the marker starts
                                                // the string.
                                                String unixDateString = value.substring(6, value.length() - 2);
                                                answerDate  = new Date(Long.parseLong(unixDateString));
                                            }else{
                                                answerDate = Constants.DATE_XML_UTC().parse(value);
                                            }
                                            if(answerDate != null) {
                                                value = Constants.DATE_FORMAT_DATE().format(answerDate);
                                            }
                                        }catch (Exception e) {
                                            LogInstrumentation.w("GroupSummary", "Date format error " + e.getMessage());
                                        }
                                        view = getTextView(value);
                                        break;
                                    default:
                                        view = getTextView(value);
                                        break;
                                }
                            } else {
                                //  answer as empty text view in proper column
                                view = getTextView("");
                            }

                            row.addView(view);
                        }
                    }

                    if (row.getChildCount() > 0) {
                        mRows.add(row);
                        mTableLayout.addView(row);
                    }
                }
            }
        }
    }

    /**
     * Creates a cell styled with the theme's textBody appearance, and shows null as empty text.
     */
    private TextView getTextView(String value) {
        TextView view = new TextView(this.getContext());
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.textBody, tv, true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            view.setTextAppearance(getContext(), tv.resourceId) ;
        }else {
            view.setTextAppearance(tv.resourceId) ;
        }
        view.setText(value != null ? value : "");
        return view;
    }

    /**
     * Builds a cell image for a document. A null document gets the broken-link drawable. An image
     * document is loaded by Glide at 400 px wide and original height, with the broken-link image
     * as both placeholder and error drawable. A video document gets a bitmap thumbnail from its
     * file path. Any other document shows its type icon. The 10-unit margins are raw pixels, not
     * dp.
     */
    private ImageView getThumbnail(DmsDocument document){
        ImageView view = new ImageView(this.getContext());
        TableRow.LayoutParams imageLayout = new TableRow.LayoutParams();
        imageLayout.setMargins(10,10,10,10);
        view.setLayoutParams(imageLayout);

        if(document == null){
            view.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.broken_link));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else {
            if (document.isImage()) {
                GlideApp.with(view.getContext())
                        .load(document.getLocation())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .override(400, Target.SIZE_ORIGINAL)
                        .placeholder(R.drawable.broken_link)
                        .error(R.drawable.broken_link)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                LogInstrumentation.e("GroupSummary", "Error loading image", e);
                                NewRelic.recordHandledException(e);
                                // Returning false leaves Glide's default failure handling in
                                // place, so the error drawable is still shown after the failure is
                                // logged and reported.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(view);
            }else {
                if (document.isVideo()) {
                    // From API 29, the thumbnail is requested at 400 px wide and the view's max
                    // height. Older versions use the full-screen thumbnail kind.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        String filePath = Utils.Image.getFilePathByUri(document.getLocation());

                        Size size = new Size(400, view.getMaxHeight());
                        Bitmap thumbnail = Utils.Image.loadThumbnail( filePath, size, new CancellationSignal());

                        view.setImageBitmap(thumbnail);
                    }else{
                        String filePath = Utils.Image.getFilePathByUri(document.getLocation());
                        Bitmap thumbnailBitmap = Utils.Image.loadThumbnail(filePath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        view.setImageBitmap(thumbnailBitmap);
                    }

                }else {
                    view.setImageDrawable(document.getIconDrawable(view.getContext()));
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
        }
        return view;
    }

    /**
     * Returns the first sub-item with this name across the answer's items in order, or null when
     * the answer has no items or none match.
     */
    private AnswerSubItem getAnswerSubByName(RegisteredAnswer registeredAnswer, String name) {

        AnswerSubItem answerSubItem = null;
        if(registeredAnswer.items != null) {
            for (AnswerItem answerItem : registeredAnswer.items) {
                answerSubItem = answerItem.getAnswerSubItem(name);
                if (answerSubItem != null) {
                    break;
                }
            }
        }
        return answerSubItem;
    }

    /**
     * Makes sure the answer item holds one sub-item per form sub-item. Missing ones are created
     * from the form definition and appended; existing ones are left as they are.
     */
    public void initAnswer(AnswerItem answerItem) {
        if(mFormItem.items != null) {
            for (FormSubItem subItem : mFormItem.items) {
                AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItem);
                if(answerSubItem == null) {
                    answerSubItem = new AnswerSubItem(subItem);
                    answerItem.items.add(answerSubItem);
                }
            }
        }
    }

    /**
     * Uses the first action, in list order, of one of the three handled types. The add icon
     * requests mChildRepeater + 1 (3 becomes 4), and a row passes the repeater from its tag. The
     * separator and totals row have no listener, so only tagged rows reach the tag read.
     */
    private final OnClickListener onClick = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(mFormItem.actions != null && !mFormItem.actions.isEmpty()) {
                for (int i = 0; i < mFormItem.actions.size(); i++) {
                    if(mFormItem.actions.get(i).component.type.equals("actionSummary")){
                        //click from DiscloseImageView (add)
                        if(view instanceof DiscloseImageView) {
                            mActionListener.OnAction(mFormItem, mFormItem.actions.get(i), mChildRepeater + 1);
                        }else {
                            //click from row item
                            Integer repeater = (Integer) view.getTag();
                            mActionListener.OnAction(mFormItem, mFormItem.actions.get(i), repeater);
                        }
                        break;
                    }else if (mFormItem.actions.get(i).component.type.equals("actionImportfile") ||
                             mFormItem.actions.get(i).component.type.equals("actionWebservice")) {
                        if(view instanceof DiscloseImageView) {
                            mActionListener.OnAction(mFormItem, mFormItem.actions.get(i), mChildRepeater + 1);
                        }else {
                            //click from row item
                            Integer repeater = (Integer) view.getTag();
                            mActionListener.OnAction(mFormItem, mFormItem.actions.get(i), repeater);
                        }
                        break;
                    }
                }
            }

        }
    };

}
