/*
 * Serializable title and description pair, attached to a FormItem as its group.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class FormGroup implements Serializable
    {
    private static final long serialVersionUID = 1861382208754763898L;
    public String title;
    public String description;
}
