/*
 * Holds a named form registration whose answers are a flat list of RegisteredAnswer entries, each
 * identified by form id, repeater index and an optional parent id. A nested form's answer points
 * at a parent through a sub-item's id. Lookups accept either of two field pairs, form_id/parent_id
 * or formid/parentid. The whole object is saved as one formanswer row holding the Gson JSON, the
 * name, the comma-joined form types and the dirty flag, or that row is deleted by _id.
 * getRegisteredAnswer(Form, …) creates missing entries, so the fill, check and create methods
 * always have an answer to work on.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.widget.TableRow;

import businessobjects.Exclude;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormsRegistrationBase extends MASRegistration {
    private static final long serialVersionUID = -1812396509470288963L;

    public String name;

    public List<String> formtypes;

    /**
     * Starts as an empty list, and every lookup below iterates it directly.
     */
    public List<RegisteredAnswer> answers = new ArrayList<>();

    @Exclude
    private String unFinishedRootFormName; // Use this field for loading the object. When its not empty, there are unfinished forms.

    public static String getTable() {
        return "formanswer";
    }

    @Override
    public String getQuery() {
        if (this.isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        }
        String query = "insert or replace into " + getTable() + " (_id,json,formname,formtype,_dirty) ";
        query += " VALUES ( ?, ?, ?, ?, ?)";
        return query;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        if (this.isDeleted()) {
            statement.bindString(1, _id.toString());
            return statement;
        }

        statement.bindString(1, _id.toString());
        Gson gson = Utils.getGson(true);
        // Serialises the whole object, including every answer, into the json column that
        // FormsRegistration.getInstance reads back.
        statement.bindString(2, gson.toJson(this));
        statement.bindString(3, name);
        statement.bindString(4, TextUtils.join(",", formtypes));
        statement.bindLong(5, _dirty ? 1 : 0);
        return statement;
    }

    /**
     * Get-or-create: a missing answer is built from the form and appended to answers, so later
     * calls with the same key find it.
     */
    public RegisteredAnswer getRegisteredAnswer(Form form, int repeater, UUID parentId) {
        RegisteredAnswer answer = getRegisteredAnswer(form.getId(), repeater, parentId);

        if (answer == null) {
            answer = new RegisteredAnswer(form, repeater, parentId);
            answers.add(answer);
        }
        return answer;
    }

    /**
     * Puts each value into consecutive repeater slots starting at repeater. Once c passes
     * form.repeater it no longer grows, so all remaining values are skipped. For example, with
     * start 2, limit 3 and values a, b, c: a goes to slot 2, b to slot 3, and c is dropped.
     */
    public void saveRepeaterAnswers(Form form, int repeater, List<String> repeaterValues, UUID formParentId) {
        int c = repeater;
        for (String repeaterValue : repeaterValues) {
            if (c > form.repeater)
                continue;

            RegisteredAnswer repeaterAnswer = getRegisteredAnswer(form, c, formParentId);
            for (FormItem item : form.items) {
                // Only componentGroup items are filled; every sub-item of such an item gets the
                // same value, and missing sub-answers are created first.
                if ("componentGroup".equals(item.component.type)) {
                    AnswerItem answerItem = repeaterAnswer.getAnswerItem(item);
                    for (FormSubItem subItem : item.items) {
                        AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItem);
                        if (answerSubItem == null) {
                            answerSubItem = new AnswerSubItem(subItem);
                            answerItem.items.add(answerSubItem);
                        }
                        answerSubItem.component.setValue(repeaterValue, subItem.component.getDataType(repeaterValue));
                    }
                }
            }
            c++;
        }
    }

    /**
     * Matches either field pair with an equal repeater; a null parentId matches any parent. The
     * first match in list order is returned.
     */
    public RegisteredAnswer getRegisteredAnswer(UUID formId, int repeater, UUID parentId) {
        for (RegisteredAnswer answer : answers) {
            if ((answer.form_id != null && answer.form_id.equals(formId)) && answer.repeater == repeater &&
                    (parentId == null || parentId.equals(answer.parent_id))
                    ||
                    ((answer.formid != null && answer.formid.equals(formId)) && answer.repeater == repeater &&
                            (parentId == null || parentId.equals(answer.parentid)))
            ) {
                return answer;
            }
        }
        return null;
    }

    public int getMaxRepeater(UUID formId, UUID parentId) {
        // Starts at 1, so the result is 1 even when no answer exists. For repeaters 1 and 3 it
        // returns 3.
        int max = 1;
        for (RegisteredAnswer answer : answers) {
            if (answer.form_id != null && answer.form_id.equals(formId) && (parentId == null || parentId.equals(answer.parent_id))) {
                max = Math.max(max, answer.repeater);
            } else if (answer.formid != null && answer.formid.equals(formId) && (parentId == null || parentId.equals(answer.parentid))) {
                max = Math.max(max, answer.repeater);
            }
        }
        return max;
    }

    /**
     * Matches on form_id only. It removes the row, the child answers at the same repeater whose
     * parent is one of the row's sub-items, and the row itself, then shifts later repeaters down
     * by one. For example, deleting 2 of 1, 2, 3 turns 3 into 2.
     */
    public void deleteAnswers(UUID formId, Integer repeater) {
        RegisteredAnswer row = null;
        for (RegisteredAnswer answer : answers) {
            if (answer.form_id != null && answer.form_id.equals(formId) && answer.repeater == repeater) {
                row = answer;
                break;
            }
        }
        if (row != null) {
            for (AnswerItem item : row.items) {
                for (AnswerSubItem subItem : item.items) {
                    deleteAnswersByParent(subItem.getId(), repeater);
                }
            }
            // The row is removed before renumbering so that it is not shifted along with the later
            // rows.
            answers.remove(row);

            for (RegisteredAnswer answer : answers) {
                if (answer.form_id != null && answer.form_id.equals(formId)) {
                    if (answer.repeater > repeater) {
                        answer.repeater -= 1;
                        for (AnswerItem item : answer.items) {
                            for (AnswerSubItem subItem : item.items) {
                                // Child answers still carry the old number, so after the decrement
                                // they are found at answer.repeater + 1 and moved to the new
                                // number.
                                RegisteredAnswer subAnswer = getAnswersByParent(subItem.getId(), answer.repeater + 1);
                                if (subAnswer != null)
                                    subAnswer.repeater = answer.repeater;
                            }
                        }
                    }
                }
            }
        }
    }

    public enum UseValue {
        MINVALUE,
        MAXVALUE,
        DEFAULTVALUE
    }

    /**
     * Returns the component's current value, its max or its min as text, for example a max_value
     * of 10 gives "10". Returns null when the component is missing or the chosen value is unset.
     */
    private String getUseValue(FormSubItem subItem, UseValue value) {
        if (subItem.component != null) {
            if (value == UseValue.DEFAULTVALUE && subItem.component.getValue() != null)
                return subItem.component.getValue();
            else if (value == UseValue.MAXVALUE && subItem.component.max_value != null)
                return Integer.toString(subItem.component.max_value);
            else if (value == UseValue.MINVALUE && subItem.component.min_value != null)
                return Integer.toString(subItem.component.min_value);
        }

        return null;
    }

    public void setAnswersValue(Form form, int repeater, UUID formParentId, UseValue value) {
        // Overwrites only sub-answers that already exist and skips the rest. A null useValue is
        // written as well, which clears the stored value.
        RegisteredAnswer repeaterAnswer = getRegisteredAnswer(form, repeater, formParentId);
        if (form.items != null) {
            for (FormItem item : form.items) {
                if (item == null)
                    continue;
                AnswerItem answerItem = repeaterAnswer.getAnswerItem(item);
                if (item.items != null) {
                    for (FormSubItem subItem : item.items) {
                        if (subItem == null)
                            continue;

                        AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItem);
                        if (answerSubItem != null) {
                            String useValue = getUseValue(subItem, value);
                            answerSubItem.component.setValue(useValue, subItem.component.getDataType(useValue));
                        }
                    }
                }
            }
        }
    }

    public boolean allAnswersHaveValue(Form form, int repeater, UUID formParentId, UseValue value) {
        // The lookup may create and add a missing RegisteredAnswer, so this check can change
        // answers.
        RegisteredAnswer repeaterAnswer = getRegisteredAnswer(form, repeater, formParentId);
        if (form.items != null) {
            for (FormItem item : form.items) {
                if (item == null)
                    continue;
                AnswerItem answerItem = repeaterAnswer.getAnswerItem(item);
                if (item.items != null) {
                    for (FormSubItem subItem : item.items) {
                        if (subItem == null)
                            continue;

                        AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItem);
                        if (answerSubItem != null) {
                            String useValue = getUseValue(subItem, value);
                            // Together, these three checks return false when only one side is null
                            // or when the strings differ. Both being null counts as a match, and
                            // sub-items without an answer are ignored.
                            if (useValue == null && answerSubItem.component.getValue() != null)
                                return false;
                            if (useValue != null && answerSubItem.component.getValue() == null)
                                return false;
                            if (answerSubItem.component.getValue() != null) {
                                if (!answerSubItem.component.getValue().equals(useValue))
                                    return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds only missing sub-answers, seeding each one with the chosen value when that value is
     * non-null. Sub-answers that already exist are left untouched.
     */
    public void createAnswers(Form form, int repeater, UUID formParentId, UseValue value) {
        RegisteredAnswer repeaterAnswer = getRegisteredAnswer(form, repeater, formParentId);
        if (form.items != null) {
            for (FormItem item : form.items) {
                if (item == null)
                    continue;
                AnswerItem answerItem = repeaterAnswer.getAnswerItem(item);
                if (item.items != null) {
                    for (FormSubItem subItem : item.items) {
                        if (subItem == null)
                            continue;
                        AnswerSubItem answerSubItem = answerItem.getAnswerSubItem(subItem);
                        if (answerSubItem == null) {
                            answerSubItem = new AnswerSubItem(subItem);
                            answerItem.items.add(answerSubItem);

                            String useValue = getUseValue(subItem, value);
                            if (useValue != null) {
                                answerSubItem.component.setValue(useValue, subItem.component.getDataType(useValue));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the whole list without stopping, so the last matching answer decides the result. A
     * null parent gives null.
     */
    public UUID getFormIdByParentId(UUID parent) {
        UUID formId = null;
        if (parent != null) {
            for (RegisteredAnswer answer : answers) {
                if (answer.parent_id != null && answer.parent_id.equals(parent))
                    formId = answer.form_id;
                else if (answer.parentid != null && answer.parentid.equals(parent))
                    formId = answer.formid;
            }
        }
        return formId;
    }

    /**
     * Always returns a new list, which is empty when nothing matches, including when parent is
     * null.
     */
    public List<RegisteredAnswer> getAnswersByParent(UUID parent) {
        List<RegisteredAnswer> subAnswers = new ArrayList<>();
        for (RegisteredAnswer answer : answers) {
            if (answer.parent_id != null && answer.parent_id.equals(parent))
                subAnswers.add(answer);
            else if (answer.parentid != null && answer.parentid.equals(parent))
                subAnswers.add(answer);
        }
        return subAnswers;
    }

    /**
     * Returns the first child with the given parent and repeater, or null.
     */
    public RegisteredAnswer getAnswersByParent(UUID parent, int repeater) {
        for (RegisteredAnswer answer : answers) {
            if (answer.parent_id != null && answer.parent_id.equals(parent) && answer.repeater == repeater)
                return answer;
            else if (answer.parentid != null && answer.parentid.equals(parent) && answer.repeater == repeater)
                return answer;
        }
        return null;
    }

    /**
     * Removes at most one answer, the first one getAnswersByParent finds.
     */
    public void deleteAnswersByParent(UUID parent, int repeater) {
        RegisteredAnswer subAnswer = getAnswersByParent(parent, repeater);
        if (subAnswer != null)
            answers.remove(subAnswer);
    }

    /**
     * Takes the first answer flagged mainform, preferring form_id and falling back to formid even
     * when that is null.
     */
    public UUID getMainFormId() {
        if (answers != null) {
            for (RegisteredAnswer answer : answers)
                if (answer.mainform)
                    if (answer.form_id != null)
                        return answer.form_id;
                    else
                        return answer.formid;
        }
        return null;
    }

    /**
     * The form may match either form_id or formid. The parent may match either parent field, and a
     * null parentId matches all.
     */
    public List<RegisteredAnswer> getRegisteredAnswers(UUID formId, UUID parentId) {
        List<RegisteredAnswer> registeredAnswers = new ArrayList<>();
        for (RegisteredAnswer answer : this.answers) {
            if (((answer.form_id != null && answer.form_id.equals(formId)) || (answer.formid != null && answer.formid.equals(formId)))
                    && (parentId == null || parentId.equals(answer.parent_id) || parentId.equals(answer.parentid)))
                registeredAnswers.add(answer);
        }
        return registeredAnswers;
    }

    public String getUnFinished() {
        return unFinishedRootFormName;
    }

    public void setUnFinished(String unFinishedRootFormName) {
        this.unFinishedRootFormName = unFinishedRootFormName;
    }

    @Override
    public TableRow getTableRow(Context context, Block block) {
        return null;
    }
}
