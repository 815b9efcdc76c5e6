/*
 * Builds the answer form for one task's action elements. Each row shows the element's description,
 * its last recorded value, one input control picked by the element type (text, score, integer,
 * memo, check or select) and an optional photo attachment. The answer list and the photos array
 * line up with the elements by position. Each position gets one ActionElementWatcher, which writes
 * typed text, toggles, selections, score clicks and picked photos back into the answer at that
 * position. Callers read the results through getAnswers and getPhotos. inputValid supplies the
 * range and mask checks that the watcher shows as errors on the row's label.
 */
package adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.ActionElementValueType;
import businessobjects.MAS.MasActionElementType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.PhotoPickedListener;
import businessobjects.Registration.ActionAnswerRegistration;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.GlideApp;
import helpers.GlideRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import views.ClearEditText;
import views.IconTextView;
import views.MultiSpinner;
import views.ScoreView;

public class ActionElementAdapter extends ArrayAdapter<MasActionElementType> {

    private static final String TAG = "ActionElementAdapter";
    private final LayoutInflater inflater;
    /**
     * Holds one watcher per position. Each is created the first time its position is drawn and
     * reused on later draws, so a row keeps writing to the same answer.
     */
    private final List<ActionElementWatcher> mViewWatchers;
    /**
     * The caller's list, edited in place. Index i holds the answer for element i, so both lists
     * must have the same order.
     */
    private final List<ActionAnswerRegistration> mAnswers;
    private final Activity ctx;
    /**
     * Attached documents by position. An entry is null while that answer has no attached file, or
     * when its file code finds no stored document.
     */
    private final DmsDocument[] photos;
    private final Task mTask;

    public List<ActionAnswerRegistration> getAnswers() {
        return mAnswers;
    }

    public DmsDocument[] getPhotos() {
        return photos;
    }

    public ActionElementAdapter(Activity context, Task mTask, List<MasActionElementType> objects, List<ActionAnswerRegistration> answerlist) {
        super(context, R.layout.spinner_item,objects);
        ctx=context;
        this.mTask=mTask;
        inflater=(LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mAnswers=answerlist;
        photos = new DmsDocument[mAnswers.size()];
        int i = 0;
        mViewWatchers = new ArrayList<>();
        // i advances for null answers too, so every photo slot stays aligned with its answer's
        // position.
        for (ActionAnswerRegistration answer : answerlist) {
            if (answer!=null) {
                DmsDocument document = NemoApplication.dbHelper.getDocumentByExternalCode(answer.actionanswerattachedfileexternalcode);
                if (document != null)
                    photos[i] = document;
            }
            i++;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MasActionElementType item = getItem(position);
        ActionElementWatcher watcher = mViewWatchers.size()>position ? mViewWatchers.get(position) : null;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_action_element, parent, false);
        }
        TextView textViewItem = convertView.findViewById(R.id.textview_action_element_description);
        if (watcher ==null) {
            watcher = new ActionElementWatcher(position, item,textViewItem);
            mViewWatchers.add(position, watcher);
        }

        // A row whose element or element type is missing is returned with only its label view
        // looked up, and nothing is bound.
        if (item==null || item.getType()==null) return convertView;

        //Reuse watcher to prevent leaks, do not recreate a new one
        setValueView(convertView.findViewById(R.id.action_element_value), item, position, watcher);

        // Only when both description and info text are non-empty is the label underlined,
        // link-coloured and clickable. A click then opens the info dialog through the watcher.
        if (item.actionelementdescription != null && !item.actionelementdescription.isEmpty() && item.actionelementinfo!=null && !item.actionelementinfo.isEmpty()) {
            textViewItem.setOnClickListener(watcher);
            SpannableString spannableString = new SpannableString(item.actionelementdescription);
            spannableString.setSpan(new UnderlineSpan(),0,item.actionelementdescription.length(),0);
            textViewItem.setText(spannableString);
            textViewItem.setTextColor(ContextCompat.getColor(getContext(),R.color.linkblue));
        }
        else {
            textViewItem.setText(item.actionelementdescription);
        }

        // For check elements the last value is shown as a translated yes only when it is "1" (any
        // case). Null or any other value shows no.
        if (item.getType().equals("check")) {
            if (item.actionelementlastvalue!=null && item.actionelementlastvalue.equalsIgnoreCase("1")) {
                TextView textView = convertView.findViewById(R.id.textview_action_element_lastvalue);
                textView.setText(Translation.Translate(getContext(), R.string.yes));
            } else {
                TextView textView = convertView.findViewById(R.id.textview_action_element_lastvalue);
                textView.setText(Translation.Translate(getContext(), R.string.no));
            }
        }
        else {
            TextView textView = convertView.findViewById(R.id.textview_action_element_lastvalue);
            textView.setText(item.actionelementlastvalue);
        }

        IconTextView imageIconTextView =  convertView.findViewById(R.id.imageicontextview_action_element_attach);
        ImageButton imageButtonView = convertView.findViewById(R.id.imagebutton_action_element_attach);
        // An element with actionelementfilelink > 0 accepts attachments. With no photo yet, only
        // the attach icon is shown. Once a photo exists, the icon is hidden and the thumbnail
        // button shows the photo.
        if (item.actionelementfilelink>0) {
            imageIconTextView.setOnClickListener(watcher);
            imageButtonView.setOnClickListener(watcher);
            if (photos[position]==null) {
                imageIconTextView.setVisibility(View.VISIBLE);
            }
            else {
                imageIconTextView.setVisibility(View.GONE);
                imageButtonView.setVisibility(View.VISIBLE);
                loadBitmap(photos[position],imageButtonView);
            }
        } else {
            imageIconTextView.setVisibility(View.GONE);
            imageButtonView.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * All six value controls are hidden first, so that setValueView ends up showing only the
     * control for the current type.
     */
    private void setValueViewsInvisible(ViewGroup parent) {
        parent.findViewById(R.id.checkview_action_element_value).setVisibility(View.GONE);
        parent.findViewById(R.id.integerview_action_element_value).setVisibility(View.GONE);
        parent.findViewById(R.id.textview_action_element_value).setVisibility(View.GONE);
        parent.findViewById(R.id.memoview_action_element_value).setVisibility(View.GONE);
        parent.findViewById(R.id.scoreview_action_element_value).setVisibility(View.GONE);
        parent.findViewById(R.id.selectview_action_element_value).setVisibility(View.GONE);
    }

    /**
     * Binds the one control that matches the element type. That control is registered with the
     * watcher, disabled when actionelementisreadonly is 1, and filled from the stored answer or
     * else the element's default. At the end it is made visible, and it is disabled whenever the
     * answer is approved, even if the element is not read-only.
     */
    private void setValueView(ViewGroup parent, MasActionElementType element, int position, ActionElementWatcher watcher) {
        setValueViewsInvisible(parent);
        View valueView = null;

        if (element.getType().equals("text")) {
            valueView = parent.findViewById(R.id.textview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly!=1);
            ClearEditText cet = (ClearEditText)valueView;
            cet.addTextChangedListener(watcher);
            // Filters are reset first, so a recycled text field does not keep the mask filter of
            // the row it showed before.
            cet.setFilters(new InputFilter[] { });
            if (element.actionelementinputmask!=null && !element.actionelementinputmask.isEmpty()) {
                // With an input mask, the watcher also acts as an InputFilter that rejects any
                // keystroke after which the text can no longer match the mask.
                cet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                cet.setFilters(new InputFilter[] { watcher });
            }
            else
                cet.setInputType(InputType.TYPE_CLASS_TEXT);

            if (mAnswers.get(position)==null)
                cet.setText(element.actionelementdefaultvalue);
            else
                cet.setText(mAnswers.get(position).actionanswervalue);
        }

        // A score element is bounded by the element's max and min. It starts at the default, and a
        // stored non-empty answer then overrides it. If the stored text does not parse, the
        // exception is caught and printed, and the default value stays.
        if (element.getType().equals("integer") && element.integerIsScore()) {
            valueView = parent.findViewById(R.id.scoreview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly!=1);
            ScoreView scoreView = (ScoreView) valueView;
            scoreView.setMaxValue(element.actionelementmaxvalue);
            scoreView.setMinValue(element.actionelementminvalue);
            if (element.actionelementdefaultvalue!=null && !element.actionelementdefaultvalue.isEmpty()) {
                // A non-empty default must be numeric text here; nothing catches parseInt.
                scoreView.setValue(Integer.parseInt(element.actionelementdefaultvalue));
            }

            if (mAnswers.get(position)==null)
                mAnswers.get(position).actionanswervalue=element.actionelementdefaultvalue!=null ? element.actionelementdefaultvalue : "";
            else {
                try {
                    if ((mAnswers.get(position).actionanswervalue != null && !mAnswers.get(position).actionanswervalue.isEmpty())) {
                        ((ScoreView) valueView).setValue(Integer.parseInt(mAnswers.get(position).actionanswervalue));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each click on the score view stores its current value as the answer.
            valueView.setOnClickListener(null);
            valueView.setOnClickListener(watcher);
        }
        else if (element.getType().equals("integer")) {
            valueView = parent.findViewById(R.id.integerview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly!=1);
            ClearEditText cet = (ClearEditText)valueView;
            cet.addTextChangedListener(watcher);

            if (mAnswers.get(position)==null)
                cet.setText(element.actionelementdefaultvalue);
            else
                cet.setText(mAnswers.get(position).actionanswervalue);
        }

        if (element.getType().equals("memo")) {
            valueView = parent.findViewById(R.id.memoview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly!=1);
            ClearEditText cet = (ClearEditText)valueView;
            cet.addTextChangedListener(watcher);

            if (mAnswers.get(position)==null)
                cet.setText(element.actionelementdefaultvalue);
            else
                cet.setText(mAnswers.get(position).actionanswervalue);
        }

        if (element.getType().equals("check")) {
            valueView = parent.findViewById(R.id.checkview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly!=1);
            // The check default is "0" unless the element default is "1" (any case). A stored
            // answer that is null or empty takes this default, and the box is then checked only
            // when the answer equals "1".
            String newVal = "0";
            if (element.actionelementdefaultvalue!=null && element.actionelementdefaultvalue.equalsIgnoreCase("1")) {
                ((CheckBox) valueView).setChecked(true);
                newVal = "1";
            }
            if (mAnswers.get(position)==null)
                mAnswers.get(position).actionanswervalue = newVal;
            else {
                mAnswers.get(position).actionanswervalue=(mAnswers.get(position).actionanswervalue == null || mAnswers.get(position).actionanswervalue.isEmpty()) ? newVal : mAnswers.get(position).actionanswervalue;
                ((CheckBox) valueView).setChecked(mAnswers.get(position).actionanswervalue.equals("1"));
            }

            CheckBox cb = (CheckBox) valueView;
            // From here on, each toggle is written to the answer as "1" or "0".
            cb.setOnCheckedChangeListener(null);
            cb.setOnCheckedChangeListener(watcher);
        }

        if (element.getType().equals("select")) {
            valueView = parent.findViewById(R.id.selectview_action_element_value);
            watcher.setValueView(valueView);
            valueView.setEnabled(element.actionelementisreadonly==1 ? false : true);

            MultiSpinner spinner = (MultiSpinner) valueView;
            // The element's value list is sorted in place, so the spinner order and the indexes
            // used below refer to that sorted list.
            Collections.sort(element.actionelementvalues);
            spinner.setAdapter(new ArrayAdapter<>(ctx, R.layout.spinner_item, element.actionelementvalues));
            spinner.setOnItemSelectedListener(null);
            spinner.setOnItemSelectedListener(watcher);

            // The probe is compared to the list entries by ActionElementValueType equality. The
            // default counts only if an equal entry exists; otherwise the answer becomes "".
            ActionElementValueType valueProbe = new ActionElementValueType();
            valueProbe.actionelementvalue = element.actionelementdefaultvalue;
            ActionElementValueType matchedDefault = element.actionelementvalues.contains(valueProbe) ? valueProbe : null;

            if (mAnswers.get(position)==null) {
                mAnswers.get(position).actionanswervalue = (matchedDefault != null) ? matchedDefault.actionelementvalue : "";
                if (matchedDefault != null) {
                    int selectedIndex = element.actionelementvalues.indexOf(matchedDefault);
                    if (selectedIndex==-1)
                        spinner.setSelection(0);
                    else
                        spinner.setSelection(selectedIndex);
                }
            }
            else {
                // A stored answer selects its matching entry. For example, with sorted values A,
                // B, C and stored "B", selection is 1. A stored value not in the list falls back
                // to the first entry.
                valueProbe.actionelementvalue = mAnswers.get(position).actionanswervalue;
                int selectedIndex = element.actionelementvalues.indexOf(valueProbe);
                if (selectedIndex==-1)
                    spinner.setSelection(0);
                else
                    spinner.setSelection(selectedIndex);
            }
        }

        if (valueView!=null){
            valueView.setVisibility(View.VISIBLE);
            if (mAnswers.get(position) != null && mAnswers.get(position).getIsApproved())
                valueView.setEnabled(false);
        }
    }

    /**
     * Returns null when the input is acceptable, otherwise a translated error message. For a
     * non-score integer, min and max are inclusive: with min 1 and max 10, "12" gives the range
     * message formatted with 1 and 10, and "abc" gives the invalid-number message. Text with a
     * mask must match the whole pattern. Empty input passes both checks, and other types always
     * pass.
     */
    public String inputValid(MasActionElementType action, Pattern pattern, String inputString){
        String errorMessage = null;
        if (action.getType().equals("integer") && !action.integerIsScore()){
            if (!inputString.isEmpty()){
                try {
                    int intVal = Integer.parseInt(inputString);
                    if (intVal<action.actionelementminvalue || intVal>action.actionelementmaxvalue)
                        errorMessage = String.format(Translation.Translate(getContext(), R.string.invalid_range), action.actionelementminvalue, action.actionelementmaxvalue);
                } catch (NumberFormatException ex) {
                    LogInstrumentation.e(TAG, ex.toString());
                    errorMessage = Translation.Translate(getContext(), R.string.invalid_number);
                }
            }
        }
        if (action.getType().equals("text") && pattern != null) {
            Matcher matcher = pattern.matcher(inputString);
            if (!inputString.isEmpty() && !matcher.matches()) {
                errorMessage = Translation.Translate(getContext(), R.string.invalid_input);
            }
        }
        return errorMessage;
    }

    /**
     * Loads the document's image into the view with Glide. A copy at 0.2 of full size is shown as
     * a thumbnail while the full image loads, and disk caching is left to Glide's automatic
     * strategy.
     */
    private void loadBitmap(DmsDocument document, ImageView imageView) {
        if (imageView.getContext()==null) return;
        final GlideRequest<Drawable> thumbnailRequest = GlideApp
                .with(imageView.getContext())
                .asDrawable()
                .load(document.getLocation())
                .sizeMultiplier(0.2f);

        GlideApp.with(imageView.getContext())
                .load(document.getLocation())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(thumbnailRequest)
                .into(imageView);
    }

    /**
     * Listener for one row position. It serves as text watcher, check listener, spinner listener,
     * click handler and input filter, and every event writes to mAnswers at mPosition. mLabelView
     * shows validation errors; mValueView and mImageButton are set later, by setValueView and on
     * an attach click.
     */
    private class ActionElementWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener, InputFilter {

        private final int mPosition;
        private final MasActionElementType mActionElement;
        private Pattern mPattern;
        private final TextView mLabelView;
        private View mValueView;
        private ImageButton mImageButton;

        public ActionElementWatcher(int mPosition, MasActionElementType mActionElement, TextView mLabel) {
            this.mPosition = mPosition;
            this.mActionElement = mActionElement;
            this.mLabelView = mLabel;
            // The mask is compiled once per watcher. A mask that is not a valid regular expression
            // throws PatternSyntaxException here, while the row is being drawn.
            if (mActionElement.actionelementinputmask != null && !mActionElement.actionelementinputmask.isEmpty())
                this.mPattern = Pattern.compile(mActionElement.actionelementinputmask);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The whole current text is written on every change, so the answer always holds the
            // field's latest content.
            mAnswers.get(mPosition).actionanswervalue = s.toString();
        }

        public void setValueView(View view) {
            mValueView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is read back from the registered value view, which setValueView sets before
            // the listener is added. Any error is shown on the label, not on the field.
            String errorMessage = inputValid(mActionElement, mPattern,((ClearEditText) mValueView).getText().toString());
            mLabelView.setError(errorMessage);
            mLabelView.setError(errorMessage);
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Stores the chosen item's toString text, or "" when the adapter returns null for that
            // index.
            if (adapterView != null && i > -1) {
                // Item is valid
                Object result = adapterView.getAdapter().getItem(i);
                if (result != null) {
                    mAnswers.get(mPosition).actionanswervalue = result.toString();
                } else {
                    mAnswers.get(mPosition).actionanswervalue = "";
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Uses the same "1"/"0" encoding that the check binding in setValueView reads back.
            mAnswers.get(mPosition).actionanswervalue = b ? "1" : "0";
        }

        @Override
        public void onClick(final View v) {
            int id = v.getId();
            // The attach icon and the thumbnail button share this handler. ctx must be a
            // MainActivity, since it is cast here to start the photo picker.
            if (id == R.id.imagebutton_action_element_attach || id == R.id.imageicontextview_action_element_attach) {
                PhotoPickedListener photopickedlistener = new PhotoPickedListener(mTask._id, null, false) {
                    @Override
                    public void onPhotoPicked(List<String> photoguids) {
                        if (photoguids!=null && !photoguids.isEmpty()) {
                            // Only the first returned id is used. It is looked up together with
                            // the task id, and the answer's attached file code is updated to the
                            // found document's external code.
                            photos[mPosition] = NemoApplication.dbHelper.getDocumentByExternalCode(photoguids.get(0), mTask.getId());
                            loadBitmap(photos[mPosition], mImageButton);
                            mAnswers.get(mPosition).actionanswerattachedfileexternalcode = photos[mPosition].externalcode;
                            // A first photo replaces the icon with the thumbnail button.
                            mImageButton.setVisibility(View.VISIBLE);
                            ((View) mImageButton.getParent()).findViewById(R.id.imageicontextview_action_element_attach).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onError(String errMsg) {
                        // Picker errors are shown as a short toast with the message translated.
                        Toast.makeText(getContext(), Translation.Translate(errMsg), Toast.LENGTH_SHORT).show();
                    }
                };
                // Kept so the picker callback can load the photo into the row's button; the icon and
                // the button share one parent.
                mImageButton = ((View) v.getParent()).findViewById(R.id.imagebutton_action_element_attach);
                ((MainActivity) ctx).takePhoto(photopickedlistener);
            } else if (id == R.id.scoreview_action_element_value) {
                // A score click stores the value as decimal text, for example 4 becomes "4".
                mAnswers.get(mPosition).actionanswervalue = Integer.toString(((ScoreView) v).getValue());
            } else if (id == R.id.textview_action_element_description) {
                Dialogs.Text(v.getContext(), mActionElement.actionelementdescription , mActionElement.actionelementinfo , Translation.Translate(v.getContext(), R.string.ok));
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (mPattern != null) {
                // Builds the text that would exist after the edit: the text before dstart, the
                // inserted part and the text after dend. Typing "3" at the end of "12" gives
                // "123".
                String resultingTxt = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                if (!resultingTxt.isEmpty()) {
                    Matcher matcher = mPattern.matcher(resultingTxt);
                    // An edit is rejected (by returning "") only when the text fails to match and
                    // more input could not fix it. With the mask \d{3}, "12" is kept because the
                    // match hit the end, while "1a" is rejected. Emptying the field is always
                    // allowed.
                    if (!matcher.matches() && !matcher.hitEnd()) {
                        String errorMessage = Translation.Translate(getContext(), R.string.invalid_input);
                        mLabelView.setError(errorMessage);
                        return "";
                    }
                }
            }
            // Returning null accepts the edit unchanged and clears any earlier mask error.
            mLabelView.setError(null);
            return null;
        }
    }
}
