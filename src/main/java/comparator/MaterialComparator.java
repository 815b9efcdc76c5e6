/*
 * Puts article registrations with a negative amount before those with a zero or positive amount,
 * and orders within each group by timestamp, earliest first.
 */
package comparator;

import businessobjects.Registration.ArticleRegistration;

import java.util.Comparator;

public class MaterialComparator implements Comparator<ArticleRegistration> {

  public MaterialComparator() {

  }

  @Override
  public int compare(ArticleRegistration a1, ArticleRegistration a2) {
    if ((a1.amount.signum() < 0) && (a2.amount.signum() >= 0)) {
      return -1;
    } else if ((a1.amount.signum() >= 0) && (a2.amount.signum() < 0)) {
      return 1;
    }
    return a1.timestamp.compareTo(a2.timestamp);
  }

}
