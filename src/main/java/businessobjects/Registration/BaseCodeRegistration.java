/*
 * Registration of a code with optional free text and a time stamp. It keeps its own copy of the
 * code's external code and description, shows text before the code description, and sorts by time
 * stamp, oldest first.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;

import businessobjects.MAS.CodeType;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;
import businessobjects.Utils.Views;

import java.util.Date;
import java.util.UUID;

public class BaseCodeRegistration extends MASRegistration implements Comparable<BaseCodeRegistration> {

	private static final long serialVersionUID = 250834289997569423L;
	protected CodeType code;
	protected String text;
    public Date timestamp;

	public BaseCodeRegistration(){
	}

	public BaseCodeRegistration(UUID id) {
		this._id = id;
	}

	/**
	 * Only this constructor sets both a new random id and a time stamp. The others leave the time
	 * stamp null, while compareTo needs one.
	 */
	public BaseCodeRegistration(Date timestamp) {
		_id = UUID.randomUUID();
		this.timestamp = timestamp;
	}

	/**
	 * An unset code yields a fresh, empty CodeType that is not stored, so changes made to it are
	 * lost.
	 */
	public CodeType getCode() {
		if (code == null){
			return new CodeType();
		}
		return code;
	}
	/**
	 * Copies the two fields into this object's own CodeType, so later changes to the argument do
	 * not carry over; code must be non-null.
	 */
	public void setCode(CodeType code) {
		if (this.code == null){
			this.code = new CodeType();
		}
		this.code.externalcode = code.externalcode;
		this.code.description = code.description;
	}

	public String getText(){
		return text;
	}

	public void setText(String text){
		this.text = text;
	}

	@Override
	public String toString() {
		if (text != null){
			return text;
		}
		if (code != null && code.getDescription() != null) {
			return code.getDescription();
		}
		return "";
	}

	@Override
	public TableRow getTableRow(Context appContext, Block block) {
		TableRow row = super.getTableRow(appContext, block);

		TextView t = Views.addText(appContext, row, Utils.join(" ", code != null ? code.getDescription() : "", text));
		t.setPadding(0, 0, 0, 0);
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT,1f);
		t.setLayoutParams(lp);

		return row;
	}

	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}

	@Override
	public int compareTo(@NonNull BaseCodeRegistration another) {
		return timestamp.compareTo(another.timestamp);
	}
}
