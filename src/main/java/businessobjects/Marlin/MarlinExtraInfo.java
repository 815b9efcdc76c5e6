/*
 * A named extra value. The constructor stores the value in both value and textvalue. The field
 * initializer sets datatype to 3 before the constructor body runs.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinExtraInfo implements Serializable{
    private static final long serialVersionUID = -7133654566188758189L;

    public MarlinExtraInfo(String name, String value){
        this.name = name;
        this.value = value;
        this.textvalue = value;
    }


    public int datatype = 3;
    public String name;
    public String value;
    public String textvalue;
}
