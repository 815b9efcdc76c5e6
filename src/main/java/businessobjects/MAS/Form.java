/*
 * Form definition made of FormItems, each holding FormSubItems whose components may be marked
 * required. validate walks this tree against a RegisteredAnswer and looks up the matching answer
 * item and answer sub-item at each level. isPictureForm recognises a form that consists of a
 * single picture input.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Form implements Serializable{
    private static final long serialVersionUID = -6555130392782210896L;
    public Integer repeater;
    private UUID _id;
    public Boolean mainform;
    public FormComponent component;
    public List<FormItem> items;
    public UUID destination;
    
    public UUID getId()
        {
        return _id;
        }

    /**
     * Returns false as soon as a required sub-item has no answer or an empty value. Otherwise the
     * result depends only on whether an answer was given, so a null answer is never valid, even
     * for a form with nothing required.
     */
    public boolean validate(RegisteredAnswer answer)
        {
        if (items != null)
            {
            for (FormItem item : items)
                {
                AnswerItem answerItem = null;
                if (answer != null)
                    {
                    answerItem = answer.getAnswerItem(item);
                    }
                if (item.items != null)
                    {
                    for (FormSubItem subItem : item.items)
                        {
                        AnswerSubItem answerSubItem = null;
                        if (answerItem != null)
                            {
                            answerSubItem = answerItem.getAnswerSubItem(subItem);
                            }
                        if (subItem.component.required != null && subItem.component.required)
                            {
                            if (answerSubItem == null)
                                return false;
                             else {
                                 String value = answerSubItem.component.getValue();
                                 if(value == null || value.isEmpty())
                                    return false;
                             }
                            }
                        }
                    }
                }
            }
        return answer == null ? false : true;
        }
    
    @Override
    public String toString(){
        // component must be non-null; a missing name gives an empty string.
        return component.name != null ? component.name : "";    
    }
    
    /**
     * Returns the option value of the only sub-item of the only item when that component's type is
     * "inputPicture" in any letter case. Any other shape, or a missing option value, gives null.
     * The single item must have a non-null items list.
     */
    public String isPictureForm()
    {
        if (items != null && items.size() == 1)
        {
            FormItem item = items.get(0);
            if (item.items.size() == 1)
            {
                FormSubItem subItem = item.items.get(0);
                if (subItem.component.type.equalsIgnoreCase("inputPicture")){
                    if (subItem.option!=null && subItem.option.value != null) return subItem.option.value;
                }
            }
        }
        
        return null;
    }
    }
