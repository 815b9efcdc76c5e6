/*
 * Form component base extended with an optional order number.
 */
package businessobjects.MAS;

public class FormComponentAnswer extends FormComponentBase{
    private static final long serialVersionUID = 8392873866186415292L;
    public Integer order;
}
