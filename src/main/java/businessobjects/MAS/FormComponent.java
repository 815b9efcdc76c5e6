/*
 * Form component with an order, a required flag, range and size settings and an optional answer
 * value; getValue returns null when no AnswerValue is present.
 */
package businessobjects.MAS;

public class FormComponent extends FormComponentBase {
    private static final long serialVersionUID = 8644327976672407702L;
    public Integer order;
    public Boolean required;
    public AnswerValue value;
    public Integer min_value;
    public Integer max_value;
    public Integer width;
    public Integer height;

    public String getValue() {
        return value != null ? value.value : null;
    }

}
