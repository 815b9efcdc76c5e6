/*
 * Shared state for registrations: change and delete flags, a failure counter, an optional approval
 * and a default empty table row, with the SQL text and binding left to subclasses.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;

import businessobjects.Exclude;
import businessobjects.MAS.Approval;
import businessobjects.MAS.MAS;
import businessobjects.MDS.Settings.Block;

import java.io.Serializable;

public abstract class MASRegistrationBase implements Serializable,MAS.IMASObject
{
	private static final long serialVersionUID = 3214733167624527648L;

	@Exclude	
	public boolean _dirty;
	public boolean isDirty() {return _dirty;}
	public void setDirty(boolean dirty) {_dirty = dirty;}
	
	@Exclude	
	public boolean _deleted;
	@Override
	public boolean isDeleted() {return _deleted;}
	@Override
	public void setDeleted(boolean deleted) {_deleted = deleted;}
	
	public TableRow getTableRow(final Context context, Block block)
	{
		TableRow r=new TableRow(context);
		r.setLayoutParams(
				new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		return r;
	}
	
	@Exclude	
	public int _errors=0;
	/**
	 * Marks the record dirty so that it is queued again, and counts the failure.
	 * MASBulkRegistration skips the record once _errors passes the caller's maxErrors.
	 */
	public void setError()
	{
		_dirty=true;
		_errors++;
	}	
	
	public Approval approval;
	/**
	 * Returns false when there is no approval or its flag is unset.
	 */
	public boolean getIsApproved()
	{
		if (approval!=null&&approval.isapproved!=null) return approval.isapproved;
		return false;
	}
	public void setIsApproved(boolean value)
	{
		// Creates the Approval on first set, so the flag always has a holder.
		if (approval==null) approval=new Approval();
		approval.isapproved=value;
	}

	@Override
	public abstract SQLiteStatement bindStatement(SQLiteStatement stmt);

	@Override
	public abstract String getQuery();
}
