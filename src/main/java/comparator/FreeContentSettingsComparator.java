/*
 * Orders free-content settings by ascending position, using the natural order of the value
 * getPosition returns.
 */
package comparator;

import businessobjects.MDS.FreeContentSettings;

import java.util.Comparator;

public class FreeContentSettingsComparator implements Comparator<FreeContentSettings> {

  public FreeContentSettingsComparator() {

  }

  @Override
  public int compare(FreeContentSettings a1, FreeContentSettings a2) {
    return a1.getPosition().compareTo(a2.getPosition());
  }

}
