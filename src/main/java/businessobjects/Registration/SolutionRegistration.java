/*
 * A solution code entry with an optional quantity. It is shown as a table row whose layout depends
 * on whether the settings make solution codes quantifiable.
 */
package businessobjects.Registration;

import android.content.Context;
import android.widget.TableRow;
import android.widget.TextView;

import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SolutionRegistration extends BaseCodeRegistration 
{
	private static final long serialVersionUID = 5412779805555937253L;
	public static String getSyncPath() {return "solutions";}
	
	/**
	 * Defaults to 1. getQuantity also reports 1 when the field has been set to null, so callers
	 * never see null.
	 */
	private BigDecimal quantity = new BigDecimal(1);
	
	public SolutionRegistration(UUID id)
	{
		super(id);
	}
	
	public SolutionRegistration(Date date)
	{
		super(date);
		if (NemoApplication.getSettings().isSolutioncodesQuantifyable()) 
		{
			this.setQuantity(new BigDecimal(1));
		}
	}
	
	public BigDecimal getQuantity() { return this.quantity != null ? this.quantity : new BigDecimal(1); }
	public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
	
	public Date getTimestamp() {return timestamp;}
	public void setTimestamp(Date timestamp) {this.timestamp = timestamp;}
	
	@Override
	public TableRow getTableRow(final Context context, Block block)
	{
		TableRow r=new TableRow(context);
		r.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		
		boolean quantifyable=NemoApplication.getSettings().isSolutioncodesQuantifyable();
		int leftPadding = 0;
		if (quantifyable) 
		{
			Utils.Views.addText(context, r, getQuantity()!=null?getQuantity().toString():"");
			// When a quantity cell leads the row, the text gets 15 dp of left padding, converted
			// to pixels; otherwise the text starts flush at 0.
			leftPadding = (int) Utils.Views.getDpPixels(context, 15f);
		}
		
		// Joins the code description and the free text with a space; an absent code gives an empty
		// description.
		final TextView tv=Utils.Views.addText(context, r, Utils.join(" "
				,(this.code!=null?this.code.getDescription():"")
				,this.text
				));
		
		tv.setPadding(leftPadding, 0, 0, 0);
        // Zero width with weight 1.0 gives the text cell whatever width the quantity cell leaves.
        android.widget.TableRow.LayoutParams params=new android.widget.TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,1.0f);
        tv.setLayoutParams(params);
        
		return r;
	}
}
