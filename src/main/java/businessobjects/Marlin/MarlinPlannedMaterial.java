/*
 * A planned material line: an amount of an Article plus an obsolete flag that may be null.
 */
package businessobjects.Marlin;

import businessobjects.MDS.Article;

import java.io.Serializable;
import java.math.BigDecimal;

public class MarlinPlannedMaterial implements Serializable {
    private static final long serialVersionUID = 5954161590551427895L;

    public BigDecimal amount;
    public Article article;
    public Boolean obsolete;
}
