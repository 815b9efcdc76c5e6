/*
 * Answer component for a sub-item, holding its value, checked state and dirty flag.
 */
package businessobjects.MAS;

public class FormComponentAnswerSub extends FormComponentBase{
    private static final long serialVersionUID = -870307079160821060L;
    public Integer order;
    public AnswerValue value;
    public Boolean checked;
    public Boolean dirty;
    
    /**
     * Creates the AnswerValue on first use and marks the component dirty on every call, even when
     * the value is unchanged.
     */
    public void setValue(String value, String datatype)
    {
        if (this.value == null) this.value = new AnswerValue();
        dirty = true;
        this.value.value = value;
        this.value.datatype = datatype;
    }
    
    public String getValue() {
        return value != null ? value.value : null;
    }
}
