/*
 * Builds a column of labeled inputs from FreeContentSettings and maps their values to and from the
 * JSON document of a FreeContent. `init` creates a spinner for each "select" setting and a text
 * field for every other setting, tagging each with the setting's name. `validateAnswers`,
 * `getFreeContent` and `setFreeContent` find the fields again by that tag, looping over the stored
 * settings. Until `init` has run with a non-empty list, the settings are null, so validation
 * passes, `getFreeContent` returns the stored content unchanged and `setFreeContent` only stores
 * its argument.
 */
package views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import businessobjects.MAS.FreeContent;
import businessobjects.MDS.FreeContentSettings;
import businessobjects.MDS.Translation;
import businessobjects.ObjectUtils;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import comparator.FreeContentSettingsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FreeContentEdit extends LinearLayout {
    protected final LayoutInflater inflater;
    /**
     * Content last passed to `setFreeContent`, or created by `getFreeContent`; its document is
     * updated whenever values are read out.
     */
    private FreeContent mFreeContent;
    /**
     * Settings in their sorted order, one per created field; this list drives every later lookup
     * by tag.
     */
    private List<FreeContentSettings> mSettings;

    public FreeContentEdit(Context context)
    {
        this(context, null);
    }

    public FreeContentEdit(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FreeContentEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.formview, this, true);
    }

    //region Functions
    public <T extends FreeContentSettings> void init(final List<T> freeContentSettings, float labelWeight, float contentWeight) {
        // A null or empty list creates no fields and leaves `mSettings` null.
        if (freeContentSettings != null && !freeContentSettings.isEmpty()) {
            createView(freeContentSettings, labelWeight, contentWeight);
        }
    }

    private <T extends FreeContentSettings> void createView(final List<T> freeContentSettings, float labelWeight, float contentWeight){
        // Sorts the caller's list in place, so the field order follows the comparator's order.
        Collections.sort(freeContentSettings, new FreeContentSettingsComparator());
        List<FreeContentSettings> settings = new ArrayList<>();
        for (FreeContentSettings setting : freeContentSettings) {
            settings.add(setting);
            String label = Translation.Translate(setting.getLabel());

            if (setting.getType().equalsIgnoreCase("select")) {
                List<String> values = setting.getOptions();
                // Puts an empty first entry into the options, so the spinner can show no value
                // chosen.
                values.add(0, "");
                // Mandatory settings get a label built from "*" and the translated label.
                LabeledMultiSpinner spinner = Utils.Views.addLabeledMultiSpinner(getContext(), this, setting.isMandatory() ? Utils.join("", "*", label):label, setting.getDefaultValue(), values);
                spinner.setTag(setting.getName());
                spinner.setLabelWeight(labelWeight);
                spinner.setContentWeight(contentWeight);
                spinner.setEnabled(setting.getEnabled());
            } else {
                EditLabeledText editLabeledText = Utils.Views.addLabeledEditText(getContext(), this, setting.isMandatory() ? Utils.join("", "*", label):label, setting.getDefaultValue());
                editLabeledText.setTag(setting.getName());
                editLabeledText.setLabelWeight(labelWeight);
                editLabeledText.setContentWeight(contentWeight);
                // Number fields get a numeric input type, and a maximum length is applied only
                // when it is positive.
                if (setting.getType().equalsIgnoreCase("number")) editLabeledText.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (setting.getMaxLength() > 0) editLabeledText.setMaxLength(setting.getMaxLength());
                editLabeledText.setEnabled(setting.getEnabled());
            }
        }
        this.mSettings = settings;
    }

    /**
     * Checks every field instead of stopping at the first failure, so each bad field shows its own
     * error; settings whose view can't be found are skipped. A mandatory spinner fails only when
     * its selected item is null. A mandatory text field fails on a null or empty value, and a
     * non-empty number field fails when it does not parse as a float.
     */
    public boolean validateAnswers() {
        boolean valid = true;
        if (mSettings != null) {
            for (FreeContentSettings setting : mSettings) {

                if (setting.getType().equalsIgnoreCase("select")) {
                    LabeledMultiSpinner spinner = findViewWithTag(setting.getName());
                    if (spinner == null) continue;
                    if (setting.isMandatory() && spinner.getSelectedItem() == null) {
                        spinner.setError(Translation.Translate(getContext(), R.string.required_field));
                        valid = false;
                    }
                } else {
                    EditLabeledText text = findViewWithTag(setting.getName());
                    if (text == null) continue;
                    if (setting.isMandatory() && (text.getValue() == null || text.getValue().isEmpty())) {
                        text.setError(Translation.Translate(getContext(), R.string.required_field));
                        valid = false;
                    }
                    // This also runs for optional fields; an empty one is left to the mandatory
                    // check above.
                    if (text.getValue() != null && !text.getValue().isEmpty() && setting.getType().equalsIgnoreCase("number")) {
                        try {
                            Float.parseFloat(text.getValue());
                        } catch (Exception e) {
                            valid = false;
                            text.setError(Translation.Translate(getContext(), R.string.invalid_number));
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Starts from the existing document, or from null, and writes each field's value under the
     * setting's name. Number text that fails to parse, for example "abc" or an empty string, is
     * only logged, so that key is not written; "12.5" is stored as the float 12.5. If the
     * resulting JSON is null, the content is left as it was.
     */
    public FreeContent getFreeContent() {
        if (mSettings != null) {
            JSONObject json = mFreeContent != null ? mFreeContent.getDocument() : null;
            for (FreeContentSettings setting : mSettings) {

                if (setting.getType().equalsIgnoreCase("select")) {
                    LabeledMultiSpinner spinner = findViewWithTag(setting.getName());
                    if (spinner != null) json = ObjectUtils.setJsonValue(setting.getName(), json, spinner.getSelectedItem());
                } else {
                    EditLabeledText text = findViewWithTag(setting.getName());
                    if (text == null) continue;
                    if (setting.getType().equalsIgnoreCase("number")) {
                        try {
                            Float f = Float.parseFloat(text.getValue());
                            json = ObjectUtils.setJsonValue(setting.getName(), json, f);
                        } catch (Exception e) {
                            LogInstrumentation.w("FreeContentEdit", "Error parsing number", e);
                        }
                    } else {
                        json = ObjectUtils.setJsonValue(setting.getName(), json, text.getValue());
                    }
                }
            }
            if (json != null) {
                if (mFreeContent == null) {
                    mFreeContent = new FreeContent();
                }
                mFreeContent.setDocument(json);
            }
        }
        return mFreeContent;
    }

    /**
     * Fills each field from the document by setting name; a null FreeContent sets every field to
     * the empty string.
     */
    public void setFreeContent(FreeContent fc) {
        mFreeContent = fc;

        if (mSettings != null) {
            for (FreeContentSettings setting : mSettings) {
                String value = mFreeContent != null ? ObjectUtils.getJsonValue(setting.getName(), mFreeContent.getDocument()) : "";
                if (setting.getType().equalsIgnoreCase("select")) {
                    LabeledMultiSpinner spinner = findViewWithTag(setting.getName());
                    if (spinner != null) {
                        spinner.setValue(value);
                    }
                } else {
                    EditLabeledText text = findViewWithTag(setting.getName());
                    if (text != null) {
                        text.setText(value);
                    }
                }
            }
        }
    }

    //endregion
}
