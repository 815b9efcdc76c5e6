// STAND-IN for com.soltazo.sdk.core.barcode.data.Item of the partial com.soltazo SDK (not in this
// tree and not served). Written from its caller, ItemList; only the members it uses.
package com.soltazo.sdk.core.barcode.data;

/**
 * One element of barcode data: its application identifier and its value.
 */
public class Item {
    private String identifier;
    private String data;

    public String getIdentifier() {
        return identifier;
    }

    public String getData() {
        return data;
    }
}
