/*
 * Orders articles by the field named at construction: external code, barcode, price, or
 * description for any other key. Text fields compare ignoring case, with null read as empty. Price
 * compares numerically, with null read as zero.
 */
package comparator;

import businessobjects.MDS.Article;

import java.math.BigDecimal;
import java.util.Comparator;

public class ArticleComparator implements Comparator<Article> {

	private final String mOrderBy;

	public ArticleComparator(String aOrderBy) {
		mOrderBy = aOrderBy;
	}

	@Override
	public int compare(Article a1, Article a2) {
		String s1, s2;
		// A switch on a null String throws NullPointerException, so the order key must be
		// non-null.
		switch (mOrderBy) {
		case "externalcode":
			s1 = (a1.externalcode != null ? a1.externalcode : "");
			s2 = (a2.externalcode != null ? a2.externalcode : "");
			break;
		case "barcode":
			s1 = (a1.barcode != null ? a1.barcode : "");
			s2 = (a2.barcode != null ? a2.barcode : "");
			break;
		case "price":
			// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 tie.
			return (a1.price != null ? a1.price : new BigDecimal(0)).compareTo(a2.price != null ? a2.price : new BigDecimal(0));
		default:
			s1 = (a1.description != null ? a1.description : "");
			s2 = (a2.description != null ? a2.description : "");
			break;

		}
		return s1.compareToIgnoreCase(s2);
	}
}
