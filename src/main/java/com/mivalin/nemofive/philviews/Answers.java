/*
 * Builds a read-only list of a registration's recorded answers inside the inflated form_answers
 * layout. The constructor starts at the main form, and addFormAnswersToView walks the form
 * hierarchy recursively. For each form instance it adds a header, then group headers and one row
 * per sub-item. From there it goes down into child forms linked to a sub-item, summary lists
 * linked to an item, further repeated instances, and finally a chained next form. Every row is
 * appended to mAnswerView in walk order, so the on-screen order is the recursion order, and rows
 * belonging to a child form are indented 15dp through setSubMargin.
 */
package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import helpers.GlideApp;
import helpers.GlideRequest;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import workers.BitmapDownloadTask;

public class Answers extends LinearLayout {

    protected final LayoutInflater inflater;
    /**
     * Source of every answer and of the links between forms, queried by form id, repeater index
     * and parent id.
     */
    private final FormsRegistration mAnswers;
    private final LinearLayout mAnswerView;
    /**
     * Attached to each picture row; when null, picture rows get no click listener.
     */
    private final View.OnClickListener mImageClick;

    public Answers(Context context, ViewGroup parent, FormsRegistration answers, View.OnClickListener imageClick) {
        super(context, null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_answers, this, true);

        // Must be resolved before addAnswerToView runs, because every row is appended to this
        // container; mAnswers and mImageClick are likewise assigned first because the walk reads
        // both.
        mAnswerView = findViewById(R.id.formitem_answers);
        mAnswers = answers;
        mImageClick = imageClick;

        addAnswerToView(inflater);
    }

    private void addAnswerToView(LayoutInflater inflater) {
        //Check the hierarchy
        addFormAnswersToView(inflater, mAnswers.getMainFormId(), null, 1, false);
    }

    /**
     * Draws one instance of formId and recurses from it. When renewRepeater is true, the header
     * gets no "n/max" label, the walk does not move on to the next instance, and the chained form
     * is still appended. Child forms are entered with renewRepeater true whenever their parent
     * repeats, so each parent instance draws only its matching child instance. Example: a parent
     * with 2 instances draws child instance 1 under parent 1 and child instance 2 under parent 2.
     * If no answer exists for this form, instance and parent, nothing is added and the recursion
     * stops.
     */
    private void addFormAnswersToView(LayoutInflater inflater, UUID formId, UUID parent, int repeater, boolean renewRepeater) {
        RegisteredAnswer answer = mAnswers.getRegisteredAnswer(formId, repeater, parent);
        int maxRepeater = mAnswers.getMaxRepeater(formId, parent);
        if (answer != null) {
            // Example: maxRepeater 3 and repeater 2 pass "2/3" as the header's repeater label; a
            // single instance, or a child walked with renewRepeater, gets null.
            if (maxRepeater > 1 && !renewRepeater) {
                addHeaderView(answer, parent != null, repeater + "/" + maxRepeater);
            } else {
                addHeaderView(answer, parent != null, null);
            }
            List<AnswerItem> items = answer.items;
            // Sorts the answer's own list in place using the items' natural order, so the model
            // object's list is reordered too.
            Collections.sort(items);
            for (AnswerItem item : items){
                if (item.component.type.equals("componentGroup")) {
                    // The group header is skipped only when its title equals the form header's
                    // name, ignoring case, so the same title is not shown twice; if any of these
                    // values is null, the header is added.
                    if (answer.component==null || answer.component.name==null || item.group==null || !answer.component.name.equalsIgnoreCase(item.group.title)) {
                        addGroupHeaderView(inflater, item, parent != null);
                    }
                    List<AnswerSubItem> subItems = item.items;
                    Collections.sort(subItems);
                    for (AnswerSubItem subItem : subItems) {
                        addSubItemView(inflater, subItem, parent != null);

                        // A sub-item links to a child form by its internalcode, or by its id when
                        // internalcode is null; the same key is passed on as the child's parent
                        // id.
                        UUID nextForm = mAnswers.getFormIdByParentId(subItem.internalcode!=null?subItem.internalcode:subItem.getId());
                        if (nextForm != null) {
                            // Keeps the current repeater index so the child instance matches this
                            // parent instance.
                            addFormAnswersToView(inflater, nextForm, subItem.internalcode!=null?subItem.internalcode:subItem.getId(), repeater, maxRepeater>1);
                        }
                    }
                }
                if (item.component.type.equals("componentSummary")) {
                    // Summary items list the registered answers whose parent is this item, each
                    // drawn indented with its own header.
                    List<RegisteredAnswer> summary = mAnswers.getAnswersByParent(item.getId());
                    if (summary!=null && !summary.isEmpty()) {
                        Collections.sort(summary);
                        int position = 0;
                        for (RegisteredAnswer sum : summary) {
                            position++;
                            // Example: three summary answers are labelled "1/3", "2/3" and "3/3";
                            // a single answer gets no label.
                            if (summary.size() > 1) {
                                addHeaderView(sum, true, position + "/" + summary.size());
                            } else {
                                addHeaderView(sum, true, null);
                            }

                            List<AnswerItem> summaryItems = sum.items;
                            Collections.sort(summaryItems);
                            for (AnswerItem sumItem : summaryItems) {
                                if (sumItem.component.type.equals("componentGroup")) {
                                    // Unlike the main items, summary group headers are always
                                    // added, and summary sub-items are not followed into child
                                    // forms.
                                    addGroupHeaderView(inflater, sumItem, true);
                                    List<AnswerSubItem> subItems = sumItem.items;
                                    Collections.sort(subItems);
                                    for (AnswerSubItem sumSubItem : subItems) {
                                        addSubItemView(inflater, sumSubItem, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Draws the next instance after this one, so instances 1..max appear one after another
            // before any chained form.
            if (maxRepeater > repeater && !renewRepeater) {
                addFormAnswersToView(inflater, formId, parent, repeater+1, false);
            }

            // The chained form is looked up by this answer's form_id, falling back to formid when
            // form_id is null.
            UUID nextParentId = answer.form_id!=null?answer.form_id:answer.formid;
            UUID nextFormId = mAnswers.getFormIdByParentId(nextParentId);
            // Only the last instance drawn here appends the chained form, so it appears once.
            if (nextFormId != null && (maxRepeater <= repeater || renewRepeater)) {
                // Starts the chained form at instance 1 with renewRepeater false, so it draws all
                // of its own instances.
                addFormAnswersToView(inflater, nextFormId, nextParentId!=null?nextParentId:null, 1, false);
            }
        }
    }

    private void setSubMargin(View view) {
        // The cast holds because rows are inflated with mAnswerView, a LinearLayout, as root, and
        // GroupHeader sets LinearLayout params itself.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.setMargins((int) Utils.Views.getDpPixels(getContext(), 15), 0, 0, 0);
        view.setLayoutParams(params);
    }

    private void addHeaderView(RegisteredAnswer answer, boolean sub, String repeater) {
        // Answers without a component get no header, and neither do the child rows that follow it.
        if (answer != null && answer.component!=null && getContext() != null) {
            View view = new GroupHeader(getContext(), answer, repeater);
            if (sub) setSubMargin(view);
            mAnswerView.addView(view);
        }
    }

    private void addGroupHeaderView(LayoutInflater inflater, AnswerItem answer, boolean sub) {
        if (answer.group != null && answer.group.title != null) {
            // Inflated against mAnswerView without attaching, so it receives that parent's layout
            // params before being added explicitly.
            View view = inflater.inflate(R.layout.form_item_group, mAnswerView, false);
            TextView textLabel = view.findViewById(R.id.formitem_textlabel);
            textLabel.setText(answer.group.title);
            if (sub) setSubMargin(view);
            mAnswerView.addView(view);
        }
    }

    private void addSubItemView(LayoutInflater inflater, AnswerSubItem answer, boolean sub) {
        // A sub-item with no component, type or value adds nothing at all, including no label.
        if (answer.component != null && answer.component.type != null && answer.component.getValue() != null) {
            // Stays null for any type not matched below; the type strings are distinct, so at most
            // one branch sets it.
            View view = null;
            if (answer.component.type.equalsIgnoreCase("inputDate")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);

                try {
                    Date date = null;
                    if (answer.component.getValue().contains("/Date(")) {
                        // Cuts off the six leading characters and the two trailing ones. Example:
                        // "/Date(1500000000000)/" becomes "1500000000000", read as milliseconds
                        // since the epoch.
                        String tmp = answer.component.getValue().substring(6, answer.component.getValue().length() - 2);
                        date = new Date(Long.parseLong(tmp));
                    } else {
                        // Values without the marker are parsed with the XML UTC pattern from
                        // Constants.
                        date = Constants.DATE_XML_UTC().parse(answer.component.getValue());
                    }
                    if (date != null) {
                        TextView tv = view.findViewById(R.id.formitem_value);
                        tv.setText(Constants.DATE_FORMAT_DATE().format(date));
                    }
                } catch (Exception e) {
                    // The row was already inflated, so on a parse failure it is still added with
                    // its label but an empty value.
                    LogInstrumentation.w("Date format ", e.toString());
                }
            }
            if (answer.component.type.equalsIgnoreCase("inputDrawing")) {
                view = inflater.inflate(R.layout.answer_item_image, mAnswerView, false);
                String strPhoto = answer.component.getValue();
                // Drops everything up to the first comma. Example: "data:image/png;base64,AAAA"
                // leaves "AAAA" for base64 decoding.
                if (strPhoto.contains(",")) {
                    strPhoto = strPhoto.substring(strPhoto.indexOf(",")+1);
                }
                Bitmap imgphoto = Utils.Image.decodeBase64(strPhoto);

                ImageView img = view.findViewById(R.id.formitem_image);
                img.setImageBitmap(imgphoto);
            }
            if (answer.component.type.equalsIgnoreCase("inputNumber")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);

                // Stored numbers are read in US format and shown in the device locale without
                // grouping. Example: "1234.5" shows as "1234,5" under a German default locale.
                NumberFormat numberFormatValue = NumberFormat.getNumberInstance(Locale.US);
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                if (!answer.component.getValue().isEmpty()) {
                    try {
                        Number valueNumber = numberFormatValue.parse(answer.component.getValue());

                        numberFormat.setGroupingUsed(false);
                        String formatted = numberFormat.format(valueNumber);

                        TextView tv = view.findViewById(R.id.formitem_value);
                        tv.setText(formatted);
                    } catch (Exception e) {
                        LogInstrumentation.w("InputNumber initAnswer ", e.toString());
                    }
                }
            }
            if (answer.component.type.equalsIgnoreCase("inputCurrency")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);

                if (!answer.component.getValue().isEmpty()) {
                    try {
                        // Example: "12.5" shows as "12.50". The "0.00" pattern rounds half-even,
                        // so "3.145" shows as "3.14", and its decimal separator follows the
                        // default locale.
                        BigDecimal valueNumber = new BigDecimal(answer.component.getValue());

                        DecimalFormat numberFormat = new DecimalFormat("0.00");
                        numberFormat.setGroupingUsed(false);
                        String formatted = numberFormat.format(valueNumber);

                        TextView tv = view.findViewById(R.id.formitem_value);
                        tv.setText(formatted);
                    } catch (Exception e) {
                        LogInstrumentation.w("InputNumber initAnswer ", e.toString());
                    }
                }
            }

            if (answer.component.type.equalsIgnoreCase("inputPicture")) {
                view = inflater.inflate(R.layout.answer_item_image, mAnswerView, false);
                // The value is a document external code. A locally stored document is loaded by
                // Glide with a 20%-size thumbnail first; otherwise BitmapDownloadTask fetches it
                // by code at a 200dp target size.
                DmsDocument dms= NemoApplication.dbHelper.getDocumentByExternalCode(answer.component.getValue());

                ImageView img = view.findViewById(R.id.formitem_image);
                if (dms != null) {
                    // Both branches tag the image with the external code.
                    img.setTag(dms.externalcode);
                    GlideRequest<Drawable> thumbnailRequest = GlideApp.with(img.getContext())
                            .asDrawable()
                            .load(dms.getLocation())
                            .sizeMultiplier(0.2f);

                    GlideApp.with(img.getContext())
                            .load(dms.getLocation())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .thumbnail(thumbnailRequest)
                            .into(img);
                } else {
                    img.setTag(answer.component.getValue());
                    BitmapDownloadTask task = new BitmapDownloadTask(null, null, img, (int)Utils.Views.getDpPixels(getContext(), 200));
                    task.getDocument(answer.component.getValue());
                }

                if (mImageClick != null) {
                    img.setOnClickListener(mImageClick);
                }
            }

            if (answer.component.type.equalsIgnoreCase("inputEmail")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("inputText")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("inputTextarea")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("selectCheck")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                // Multiple selections are stored pipe-separated. Example: "Red|Blue" shows as
                // "Red, Blue".
                tv.setText(answer.component.getValue().replace("|", ", "));
            }
            if (answer.component.type.equalsIgnoreCase("selectChoice")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("selectCombo")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("querySearch")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("selectRadio")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("queryCombo")) {
                view = inflater.inflate(R.layout.answer_item_text, mAnswerView, false);
                TextView tv = view.findViewById(R.id.formitem_value);
                tv.setText(answer.component.getValue());
            }
            if (answer.component.type.equalsIgnoreCase("textLabel")) {
                view = inflater.inflate(R.layout.answer_item_label, mAnswerView, false);
                TextView textLabel = view.findViewById(R.id.formitem_textlabel);
                textLabel.setText(answer.component.getValue());
            }
            if (view != null) {
                if (answer.component != null && answer.component.label != null) {
                    // Layouts without a formitem_label view, such as the one a textLabel row may
                    // use, simply get no caption.
                    View label = view.findViewById(R.id.formitem_label);
                    if (label != null) {
                        ((TextView) label).setText(answer.component.label);
                    }
                }

                // Only rows drawn inside a child form, or a summary, are indented.
                if (sub) setSubMargin(view);
                mAnswerView.addView(view);
            }
        }
    }
}
