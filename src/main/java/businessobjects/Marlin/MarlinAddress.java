/*
 * Address record with public fields and bean-style accessors. getInstance fills an address from a
 * database cursor row, taking only the street and city. toLocationName and getStreetAddress build
 * display text from the same parts but handle missing parts differently. getNraddition and
 * setNraddition expose the appendix field under another name.
 */
package businessobjects.Marlin;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import businessobjects.MAS.Location;

import java.io.Serializable;

public class MarlinAddress  implements Serializable{
    private static final long serialVersionUID = -2365975287702820573L;

    public String addressid;
    public String appendix;
    public String city;
    public String complexname;
    public String country;
    public Location coordinate;
    public String district;
    public String externalcode;
    public Integer housenumber;
    public String name;
    public String state;
    public String street;
    public String zipcode;

    /**
     * Reads only the "address" column, stored as street, and the "city" column. Every other field,
     * including housenumber, stays null.
     */
    public static MarlinAddress getInstance(Cursor cursor) {
        MarlinAddress address = new MarlinAddress();
        address.setStreet(NemoDbAdapter.getFieldString(cursor, "address"));
        address.setCity(NemoDbAdapter.getFieldString(cursor, "city"));
        return address;
    }

    /**
     * String concatenation writes absent parts as the text null. An address read through
     * getInstance, which has no house number, therefore gives "Main null, Springfield". The
     * appendix is not included.
     */
    public String toLocationName(){
        return getStreet() + " " + getNr() + ", " + getCity();
    }

    public String getExternalcode() {
        return externalcode;
    }

    public void setExternalcode(String externalcode) {
        this.externalcode = externalcode;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns housenumber unchanged, which may be null.
     */
    public Integer getNr() {
        return housenumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    /**
     * Skips each null part. The space follows the street only, so the number and appendix run
     * together. Street "Main", number 12 and appendix "A" give "Main 12A". With no street, the
     * result is "12A", and with all three null it is an empty string.
     */
    public String getStreetAddress() {
        StringBuilder sb = new StringBuilder();
        sb.append(street != null ? street + " " : "").append(housenumber != null ? housenumber : "").append(appendix != null ? appendix : "");
        return sb.toString();
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The house-number addition is stored in the appendix field, so this getter and its setter
     * read and write appendix.
     */
    public String getNraddition() {
        return appendix;
    }

    public void setNraddition(String nraddition) {
        this.appendix = nraddition;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Unlike the other getters, this one returns an empty string rather than null when no country
     * is set.
     */
    public String getCountry() {
        return country == null ? "" : country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
