/*
 * A coded rate with an optional amount and VAT code; getAmount reports a missing amount as 0.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Rate extends CodeType implements Serializable {
	private static final long serialVersionUID = 6149500092361557530L;
	public Double amount;
	public VatCode vatcode;
	
	public Double getAmount() {
		return amount == null ? 0 : amount.doubleValue();
	}
}
