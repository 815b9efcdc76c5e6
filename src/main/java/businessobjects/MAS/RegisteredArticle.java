/*
 * Describes an article as it was registered: external code, description, barcode and price, along
 * with its article group and classes.
 */
package businessobjects.MAS;

import businessobjects.MDS.ArticleClass;
import businessobjects.MDS.ArticleGroup;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class RegisteredArticle implements Serializable {
	private static final long serialVersionUID = -6738517705587819410L;
	
	public String externalcode;
	public String description;
	public String barcode;
	public BigDecimal price;
	public ArticleGroup group;
	public List<ArticleClass> classes;
	
}
