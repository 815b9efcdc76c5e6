/*
 * Orders tasks by their distance from the location captured at construction, nearest first; a null
 * task counts as distance 0 and so sorts among the nearest.
 */
package comparator;

import businessobjects.MAS.Location;
import businessobjects.MAS.MinimalTask;

import java.util.Comparator;

public class DistanceComparator implements Comparator<MinimalTask> {

  private final Location mCurrentLocation;

  public DistanceComparator(Location aCurrentLocation) {
    mCurrentLocation = aCurrentLocation;
  }

  @Override
  public int compare(MinimalTask a1, MinimalTask a2) {
    float d1 = (a1 != null) ? a1.calculateDistance(mCurrentLocation) : 0;
    float d2 = (a2 != null) ? a2.calculateDistance(mCurrentLocation) : 0;
    // Direct comparisons return only -1, 0 or 1; a NaN distance fails both tests and compares
    // equal to everything.
    if (d1 > d2) {
      return 1;
    } else if (d1 < d2) {
      return -1;
    } else {
      return 0;
    }
  }

}
