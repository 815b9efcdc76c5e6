/*
 * A generic response whose rows are bounded to IMarlinObject, so every row exposes getId.
 */
package businessobjects.Marlin;

import java.util.List;

public class MarlinGetResponse<T extends Marlin.IMarlinObject> extends MarlinResponse {

    public List<T> rows;
}
