/*
 * Namespace class. Its nested IMarlinObject interface lets generic types such as MarlinGetResponse
 * require that each item exposes a string id.
 */
package businessobjects.Marlin;

public class Marlin {

    public interface IMarlinObject {
        String getId();
    }
}
