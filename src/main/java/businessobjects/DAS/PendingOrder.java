/*
 * Holds one supplier order still waiting for delivery. Pending orders sort by order id.
 */
package businessobjects.DAS;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class PendingOrder implements Comparable<PendingOrder>, Serializable {
	private static final long serialVersionUID = -3757658147889342315L;
	public BigDecimal amount;
	public String orderid;
	public Date timestamp;
	public Supplier supplier;
	public BigDecimal deliveredamount;

	@Override
	public int compareTo(PendingOrder another) {
		// The comparison ignores case, e.g. "po-2" and "PO-2" compare as equal. Both orderid
		// values must be non-null.
		return orderid.compareToIgnoreCase(another.orderid);
	}

	public void setDeliveredAmount(BigDecimal deliveredamount) {
		// Reduces amount by the given value instead of storing it, e.g. 10 with 3 delivered leaves
		// 7. The deliveredamount field is left unchanged.
		amount = amount.add((deliveredamount.multiply(new BigDecimal(-1))));
	}
}
