/*
 * Models a postal address with contact details, plus helpers that render it as text, derive a
 * lookup key and build a MongoDB-style JSON query. toString, getStreetAddress and toLocationName
 * each join a different subset of the fields. getAddressForHistory prefers the external code and
 * otherwise builds a lowercase key from zipcode, street, number and addition. getMongoQuery turns
 * each non-null field into a filter on the nested customer address path. getLocation and
 * getCountry return a fresh empty object instead of null.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import com.newrelic.agent.android.NewRelic;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Address implements Serializable {
	private static final long serialVersionUID = -8314627915932193442L;
	public Integer nr;
	public String bagnumber;
	public String externalcode;
	public String zipcode;
	public String city;
	public String name;
	public String street;
	public String nraddition;
	public String complexname;
	public String district;
	public String state;
	public Country country;
	public Location location;
	public List<Contactperson> contactpersons;
	public String website;
	public String email;
	public String mobile;
	public String mobile2;
	public String phone;
	public String fax;

	@Override
	public String toString() {
		// Builds a name line, then the street directly followed by the number, then zipcode and
		// city; e.g. name "Depot", street "Main", nr 12, zipcode "1234 AB", city "Town" gives
		// "Depot\nMain12\n1234 AB Town". A missing nr still ends the street line with a line
		// break.
		String str = "";

		str += name != null ? name + "\n" : "";
		str += street != null ? street : "";
		str += nr != null ? nr + "\n" : "\n";
		str += zipcode != null ? zipcode + " " : "";
		str += city != null ? city : "";
		return str;
	}

	public Location getLocation() {
		// A new empty Location is created on each call while location is null and is not assigned
		// back, so changes to it are not kept on this address.
		return location != null ? location : new Location();
	}

	/**
	 * Fills only street and city, from the cursor's "address" and "city" columns; every other
	 * field stays null.
	 */
	public static Address getInstance(Cursor cursor) {
		Address a = new Address();
		a.street = NemoDbAdapter.getFieldString(cursor, "address");
		a.city = NemoDbAdapter.getFieldString(cursor, "city");
		return a;
	}

	public String getEmail() {
		if (this.email != null)
			return this.email;
		else
			return "";
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile2() {
		return this.mobile2;
	}

	public void setMobile2(String mobile2) {
		this.mobile2 = mobile2;
	}

	public String getMobile() {
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFax() {
		return this.fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getComplexname() {
		return this.complexname;
	}

	public void setComplexname(String complexname) {
		this.complexname = complexname;
	}

	public String toLocationName() {
		return this.getStreet() + " " + this.nr + ", " + this.getCity();
	}

	public String getExternalcode() {
		return externalcode;
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}

	public String getName() {
		return this.name;
	}

	public Integer getNr() {
		return nr;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {

		return this.street;
	}

	/**
	 * E.g. street "Main", nr 12, nraddition "A" gives "Main 12A"; a null street drops both the
	 * street and its trailing space.
	 */
	public String getStreetAddress() {
		String streetaddr = "";
		streetaddr += this.street != null ? this.street + " " : "";
		streetaddr += this.nr != null ? this.nr : "";
		streetaddr += this.nraddition != null ? this.nraddition : "";
		return streetaddr;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipcode() {
		return this.zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getNraddition() {
		return this.nraddition;
	}

	public void setNraddition(String nraddition) {
		this.nraddition = nraddition;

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

	public Country getCountry() {
		return this.country != null ? this.country : new Country();
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public String getBagnumber() {
		return bagnumber;
	}

	public void setBagnumber(String bagnumber) {
		this.bagnumber = bagnumber;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getAddressForHistory() {

		if (this.externalcode != null) {
			return this.externalcode;
		}

		// Zonder externalcode bouwen we zelf een sleutel uit de adresdelen.

		String key = null;

		// Spaces are removed from the zipcode and it is lowercased, so "1234 AB" becomes "1234ab";
		// with street "Main ", nr 12 and nraddition " b " the key is "1234ab;main;12;b".
		if (zipcode != null) {
			key = "";
			key += zipcode.replace(" ", "").toLowerCase();
		}

		if (street != null) {
			key += ";" + street.trim().toLowerCase();
		}

		if (nr != null) {
			key += ";" + nr;
		}

		// A blank addition adds nothing, so "" and "  " give the same key as null.
		if (nraddition != null && !nraddition.trim().isEmpty()) {
			key += ";" + nraddition.trim().toLowerCase();
		}

		return key;

	}

	/**
	 * A filter is added only for each non-null field, and isdeleted false is always added. Street
	 * and city are matched case-insensitively as literal text through Pattern.quote.
	 */
	public JSONObject getMongoQuery() {
		JSONObject query = new JSONObject();
		try {

			if (this.street != null) {
				JSONObject regexCondition = new JSONObject();
				regexCondition.put("$options", "i");
				regexCondition.put("$regex", Pattern.quote(street));
				query.put("details.customer.details.address.street", regexCondition);
			}

			if (this.zipcode != null) {
				JSONObject regexCondition = new JSONObject();
				regexCondition.put("$options", "i");
				// A zipcode of four digits and two letters, with or without one space, becomes a
				// pattern in which the space is optional. E.g. "1234AB" gives "1234 ?AB", and
				// "1234 AB" gives the same because the letters are then taken from positions 5 to
				// 7. Any other zipcode is used as a raw regex.
				if (zipcode.matches("\\d{4}[ ]?[a-zA-Z]{2}")) {
					String zipcodePattern = zipcode.substring(0, 4) + " ?" + (zipcode.length() == 6 ? zipcode.substring(4, 6) : zipcode.substring(5, 7));
					regexCondition.put("$regex", zipcodePattern);
				} else {
					regexCondition.put("$regex", zipcode);
				}
				query.put("details.customer.details.address.zipcode", regexCondition);
			}

			if (this.nr != null) {
				// The number is matched exactly, not by regex.
				query.put("details.customer.details.address.nr", nr);
			}

			if (nraddition != null && !nraddition.trim().isEmpty()) {
				JSONObject regexCondition = new JSONObject();
				regexCondition.put("$options", "i");
				regexCondition.put("$regex", nraddition.trim());
				query.put("details.customer.details.address.nraddition", regexCondition);
			}

			// Query voor de plaats moeten we case insensitive zoeken:

			if (city != null) {
				JSONObject regexCondition = new JSONObject();
				regexCondition.put("$options", "i");
				regexCondition.put("$regex", Pattern.quote(city));
				query.put("details.customer.details.address.city", regexCondition);
			}

			query.put("isdeleted", false);

			return query;

		} catch (Exception e) {
			// On a JSON error the exception is reported, and the query built up to that point is
			// still returned.
			NewRelic.recordHandledException(e);
		}

		return query;

	}

}
