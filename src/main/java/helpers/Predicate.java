/*
 * Filters a collection into a new ArrayList holding each element the predicate accepts, in
 * iteration order. The input collection is left unchanged.
 */
package helpers;

import java.util.ArrayList;
import java.util.Collection;

public class Predicate {

    public interface IPredicate<T> { boolean apply(T item); }

    public static<T> Collection<T> filter(Collection<T> col, IPredicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element: col) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
