/*
 * Serializable holder for one nullable flag about image registration.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

class ImageSettings implements Serializable {
    private static final long serialVersionUID = 5086370665574046407L;
    Boolean image_registration_mandatory;
}
