package businessobjects.MDS;

import businessobjects.Utils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * How an article is packed or used: a type (for example "box"), the amount per type and its unit.
 */
public class ArticlePackaging implements Serializable {
    private static final long serialVersionUID = -6201885374514922147L;

    private String type;
    private String unit;
    private BigDecimal amount;

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Type, amount and unit joined by spaces, leaving out the missing ones, e.g. "box 12 pcs".
     */
    @Override
    public String toString() {
        return Utils.join(" ", type, amount != null ? amount.toPlainString() : null, unit);
    }
}
