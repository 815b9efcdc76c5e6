/*
 * Copies the fields of an MDS Article into a serializable value that the logistics records
 * (transactions, pending orders, not-delivered entries) can embed. Code, barcode, price and
 * description are fixed once copied. Group, packaging, usage and comments can still be changed
 * afterwards.
 */
package businessobjects.DAS;

import businessobjects.MDS.Article;
import businessobjects.MDS.ArticleGroup;
import businessobjects.MDS.ArticlePackaging;

import java.io.Serializable;
import java.math.BigDecimal;

public class LogisticsArticle implements Serializable {
	
	private static final long serialVersionUID = 8582346518148930372L;
	public final String externalcode;
	public final String barcode;
	public final BigDecimal price;
	public final String description;
	public String comments;
	private ArticleGroup group;
	private ArticlePackaging packaging;
	private ArticlePackaging usage;
	
	public LogisticsArticle(Article article){
		externalcode = article.externalcode;
		barcode = article.barcode;
		price = article.price;
		description = article.description;
		// The group is kept only when its name or its external code is set. A group with both null
		// is dropped and left as null.
		if(!(article.getGroup().getName()==null && article.getGroup().getExternalcode()==null)) 
			group = article.getGroup(); 
		packaging = article.getPackaging();
		usage = article.getUsage();
		comments = article.comments;
	}
	
	public ArticlePackaging getPackaging() {
		return packaging;
	}

	public void setPackaging(ArticlePackaging packaging) {
		this.packaging = packaging;
	}

	public ArticleGroup getGroup() {
		// Never returns null. A missing group comes back as a new empty ArticleGroup, so callers
		// can chain getName() without checking.
		return group==null? new ArticleGroup() : group;
	}

	public void setGroup(ArticleGroup group) {
		this.group = group;
	}

	public ArticlePackaging getUsage() {
		return usage;
	}

	public void setUsage(ArticlePackaging usage) {
		this.usage = usage;
	}
		
	
}
