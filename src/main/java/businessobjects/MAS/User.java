/*
 * Represents an application user stored in the "user" table as separate columns rather than JSON,
 * keyed by username. Instances come from a cursor row, from a bare username, or from the logged-in
 * user's names held in Utils. The string getters turn null into an empty string, which lets
 * bindStatement bind every column. compareTo lists team members before others and then sorts by
 * full name, ignoring case.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class User implements MAS.IMASObject, Comparable<Object>, Serializable {
    private static final long serialVersionUID = -1533217840403004865L;
    private String username;
    private String firstname;
    private String lastname;
    private String language;
    private boolean active;
    /**
     * Marks a team member for sorting only; it is not one of the table columns.
     */
    @Exclude
    public boolean teammeber;
    @Exclude
    public boolean _deleted;

    public String getUsername() {
        if (username == null)
            return "";
        return username;
    }

    public String getFirstname() {
        if (firstname == null)
            return "";
        return firstname;
    }

    public String getLastname() {
        if (lastname == null)
            return "";
        return lastname;
    }

    public String getLanguage() {
        if (language == null)
            return "";
        return language;
    }

    /**
     * Reads the five columns written by bindStatement, so the column names here and in getQuery
     * must match.
     */
    public User(Cursor cCur) {
        this.username = NemoDbAdapter.getFieldString(cCur, "username");
        this.firstname = NemoDbAdapter.getFieldString(cCur, "firstname");
        this.lastname = NemoDbAdapter.getFieldString(cCur, "lastname");
        this.language = NemoDbAdapter.getFieldString(cCur, "language");
        this.active = NemoDbAdapter.getFieldBool(cCur, "active");
    }

    public User() {
    }

    public User(String username) {
        this.username = username;
    }

    public static User getInstance(Cursor c) {
        return new User(c);
    }

    /**
     * Copies only the username and names; language stays null and active stays false.
     */
    public static User getLoggedInUser() {
        User newItem = new User();
        newItem.username = Utils.username;
        newItem.firstname = Utils.firstname;
        newItem.lastname = Utils.lastname;

        return newItem;
    }

    @Override
    public String getQuery() {
        if (isDeleted())
            return "Delete from "+getTable()+" where username = ? ";
        else
            return "Insert or Replace into " + getTable() + " (username, firstname, lastname, language, active) values(?,?, ?, ?, ?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement insertStmt) {
        // Binds only the username for a delete and all five values for an insert, matching the
        // placeholders of getQuery under the same deleted flag.
        if (isDeleted())
            insertStmt.bindString(1, getUsername());
        else {
            insertStmt.bindString(1, getUsername());
            insertStmt.bindString(2, getFirstname());
            insertStmt.bindString(3, getLastname());
            insertStmt.bindString(4, getLanguage());
            insertStmt.bindLong(5, isActive() ? 1 : 0);
        }

        return insertStmt;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return Utils.join(" ", firstname, lastname);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The argument must be a User, or the cast fails. E.g. a team member "Zoe Z" sorts before a
     * non-member "Ann A", while two non-members compare by name.
     */
    @Override
    public int compareTo(Object another) {
        User other = (User)another;
        if (this.teammeber && !other.teammeber)
            return -1;
        else if (!this.teammeber && other.teammeber)
            return 1;

        return toString().compareToIgnoreCase(other.toString());
    }

	public static String getTable() {
		return "user";
	}

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        _deleted = isDeleted;
    }

    /**
     * Users have no UUID; username identifies the row.
     */
    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public void setId(UUID id) {

    }

    public static String getSyncPath() {
        return "user";
    }
    /**
     * Captures List<User> as a generic type so Gson can parse a list of users.
     */
    public static Type getTypeForList(){
        return new TypeToken<List<User>>(){}.getType();
    }
    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }
}
