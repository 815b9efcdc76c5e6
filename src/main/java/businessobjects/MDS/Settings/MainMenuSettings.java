/*
 * Package-private MainMenu subclass that adds only its own serialVersionUID.
 */
package businessobjects.MDS.Settings;

class MainMenuSettings extends MainMenu{
    private static final long serialVersionUID = -6813983067911334575L;
}
