/*
 * Plain holder for four login form strings, with no behaviour.
 */
package businessobjects.MDS.Settings;

public class LoginForm {
    public String name;
    public String drivername;
    public String licenseplate;
    public String group;
}
