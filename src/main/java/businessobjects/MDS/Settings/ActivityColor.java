/*
 * Serializable holder for one activity's background colour, kept as a string.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class ActivityColor implements Serializable{
    private static final long serialVersionUID = 8035699504997547247L;
    String backgroundcolor;
}
