/*
 * A service-level entry with a time and the current user, ordered by time and shown as one line of
 * text in a table row. The first constructor records a status against an SLA that has exactly one
 * deadline; the second records only the SLA and a reason.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Reason;
import businessobjects.MAS.SLA;
import businessobjects.MAS.SLAStatus;
import businessobjects.MDS.Reasoncode;
import businessobjects.MDS.SLAStatuscode;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SLARegistration extends MASRegistration implements Comparable<SLARegistration>
{
	private static final long serialVersionUID = 700367154461615223L;

	public SLA slacode;
	public Reason reason;
	public SLAStatus statecode;
	
	public Date timestamp;
	public Date getTimestamp() {return timestamp;}
	public void setTimestamp(Date timestamp) {this.timestamp = timestamp;}

	public static String getSyncPath() {return "slastates";};
	
	public String registeredby;
	public String text;
	
	public SLARegistration(Date timestamp, SLA slacode, SLAStatuscode state, Reasoncode reason)
	{
		_id=UUID.randomUUID();
		this.timestamp=timestamp;
		this.registeredby=Utils.username;
		
		// Any deadline count other than exactly one is only logged: slacode, statecode and reason
		// then stay null, while the id, time and user are already set. The status is copied field
		// by field into a new SLAStatus.
		if (slacode.deadlines!=null&&slacode.deadlines.size()==1)
		{
			this.slacode=slacode;
			this.statecode=new SLAStatus();
			this.statecode.internalcode=state.internalcode;
			this.statecode.externalcode=state.externalcode;
			this.statecode.description=state.description;
			if (reason!=null) setReason(reason);
		}
		else
		{
			LogInstrumentation.e("SLARegistration","SLA status registration must have 1 deadline in the sla.");
		}
	}

	public SLARegistration(Date timestamp, SLA slacode, Reasoncode reason)
	{
		_id=UUID.randomUUID();
		this.timestamp=timestamp;
		this.slacode=slacode;
		this.registeredby=Utils.username;
		setReason(reason);
	}
	
	/**
	 * Copies three code fields into a new Reason. A null reason clears any earlier one, as happens
	 * when the second constructor is given none.
	 */
	public void setReason(Reasoncode reason)
	{
		if (reason!=null)
		{
			this.reason=new businessobjects.MAS.Reason();
			this.reason.internalcode=reason.internalcode;
			this.reason.externalcode=reason.externalcode;
			this.reason.description=reason.description;
		}
		else
		{
			this.reason = null;
		}
	}

	@Override
	public int compareTo(SLARegistration another)
	{
		// Both timestamps must be non-null, since Date.compareTo throws on null; earlier
		// timestamps sort first.
		return this.timestamp.compareTo(another.timestamp);
	}
	
	@Override
	public TableRow getTableRow(final Context context, Block block)
	{
		TableRow r=new TableRow(context);
		r.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		final TextView tv=Utils.Views.addText(context, r, toString());
		tv.setPadding(0, 0, 0, 0);
        // Zero width with weight 1.0 lets the text take the row's free width.
        android.widget.TableRow.LayoutParams params=new android.widget.TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,1.0f);
        tv.setLayoutParams(params);
        
		return r;
	}

	@Override
	public String toString()
	{
		String dateTime=(Utils.join(" "
				,new SimpleDateFormat("EEE",Locale.getDefault()).format(this.timestamp)
				,Constants.DATETIME_FORMAT_DATE().format(this.timestamp)
				));
		// With a status, the text shows the first deadline and the status. statecode is set only
		// together with slacode in the first constructor, so slacode is non-null on that branch.
		// Without a status, the text shows the SLA and the reason. Both forms start with the day
		// name and the date.
		return (this.statecode!=null
					?Utils.join(" "
							,dateTime
							,(slacode.deadlines!=null?slacode.deadlines.get(0).toString():null)
							,this.statecode.toString()
							)
					:Utils.join(" "
							,dateTime
							,this.slacode.toString()
							,(this.reason!=null?this.reason.toString():null)
							)
				);		
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt)
{
	return null;
}

@Override
public String getQuery()
{
	return null;
}}
