/*
 * DefaultSettings plus a final name fixed at construction. The constructor is package-private, so
 * only code in this package can create instances.
 */
package businessobjects.MDS.Settings;

public class UserSettings extends DefaultSettings {
    private static final long serialVersionUID = -8634149450404212104L;
    final String name;

    UserSettings(String name) {
        this.name = name;
    }
}
