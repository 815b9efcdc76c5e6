// STAND-IN for com.soltazo.sdk.core.ConversionConfig of the partial com.soltazo SDK (not in this
// tree and not served). Written from its caller, UnitConverter; only the member it uses.
package com.soltazo.sdk.core;

/**
 * How UnitConverter.convertUnits proceeds: with mode 0 it returns the first conversion that
 * applies.
 */
public class ConversionConfig {
    public static int mode;
}
