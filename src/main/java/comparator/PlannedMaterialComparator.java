/*
 * Orders planned materials by their article, using ArticleComparator with the order key given at
 * construction; a null material or article ties with everything.
 */
package comparator;

import businessobjects.MAS.PlannedMaterial;

import java.util.Comparator;

public class PlannedMaterialComparator implements Comparator<PlannedMaterial> {

	private final String mOrderBy;

	public PlannedMaterialComparator(String aOrderBy) {
		mOrderBy = aOrderBy;
	}

	@Override
	public int compare(PlannedMaterial a1, PlannedMaterial a2) {
		if ((a1 == null) || (a2 == null) || (a1.article == null) || (a2.article == null)) {
			return 0;
		}
		return new ArticleComparator(mOrderBy).compare(a1.article, a2.article);
	}
}
