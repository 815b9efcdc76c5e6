/*
 * Receives an allocation result as a success flag plus the parsed MarlinAllocationResponse.
 */
package com.mivalin.nemofive.net;

import businessobjects.Marlin.MarlinAllocationResponse;

public abstract class MarlinAllocCallback {
    public abstract void onComplete(boolean success, MarlinAllocationResponse response);
} // end class MarlinAllocCallback
