/*
 * Holds a latitude and longitude pair that round-trips through text in the form
 * "latitude;longitude".
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Location implements Serializable {

    private static final long serialVersionUID = 1011144515434435903L;

    public double latitude;
    public double longitude;

    public Location() {
    }

    public Location(double latitude, double longitude) {

        this.latitude  = latitude;
        this.longitude = longitude;

    }

    public Location(String loc) {

        try {

            // Text after the first ';' is longitude and text before it latitude; "52.5;4.25" gives
            // latitude 52.5 and longitude 4.25, each parsed as a float and widened to double, so
            // precision beyond float is lost.
            this.longitude = Float.parseFloat(loc.substring(loc.indexOf(";") + 1));
            this.latitude  = Float.parseFloat(loc.substring(0, loc.indexOf(";")));

        }
        catch (Exception E) {
            // Failures are only printed; longitude is parsed first, so a bad latitude, or text
            // without ';', leaves longitude set and latitude at 0.0.
            E.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Same order and separator that the String constructor reads.
        return latitude + ";" + longitude;
    }


}
