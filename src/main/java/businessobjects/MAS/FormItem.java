/*
 * Form item holding its group, component, sub-items, actions and values; compareTo sorts items by
 * component order.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class FormItem implements Serializable, Comparable<FormItem>
{
    private static final long serialVersionUID = -2228425394737510956L;
    private UUID _id;
    public FormGroup group;
    public FormComponent component;
    public List<FormSubItem> items;
    public UUID destination;
    public List<FormAction> actions;
    public List<FormValue> values;
    
    public UUID getId()
    {
        return _id;
    }

    @Override
    public int compareTo(FormItem another) {
        // A missing component or order counts as 0 and the difference is returned, so order 2
        // against order 5 gives -3 and sorts first.
        return (component != null && component.order != null ? component.order : 0) - (another.component != null && another.component.order != null ? another.component.order : 0);
    }

}
