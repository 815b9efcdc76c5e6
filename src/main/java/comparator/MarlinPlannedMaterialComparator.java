/*
 * Orders planned materials by their article, passing its order key to ArticleComparator; a null
 * material or article compares equal to anything.
 */
package comparator;

import businessobjects.Marlin.MarlinPlannedMaterial;

import java.util.Comparator;

public class MarlinPlannedMaterialComparator implements Comparator<MarlinPlannedMaterial> {

	private final String mOrderBy;

	public MarlinPlannedMaterialComparator(String aOrderBy) {
		mOrderBy = aOrderBy;
	}

	@Override
	public int compare(MarlinPlannedMaterial a1, MarlinPlannedMaterial a2) {
		if ((a1 == null) || (a2 == null) || (a1.article == null) || (a2.article == null)) {
			return 0;
		}
		// A new ArticleComparator is built for each comparison.
		return new ArticleComparator(mOrderBy).compare(a1.article, a2.article);
	}
}
