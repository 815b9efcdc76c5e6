// STAND-IN for com.soltazo.sdk.core.util.PrintStats of the partial com.soltazo SDK (not in this
// tree and not served). Written from its caller, ItemList; only the member it uses.
package com.soltazo.sdk.core.util;

/**
 * Counts characters taken while ItemList.loopGuard cuts its loops short.
 */
public class PrintStats {
    public static int counter;
}
