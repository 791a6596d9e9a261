/*
 * Lists purchase outcomes, each with a string label, and maps a stored ordinal back to its state.
 */
package com.velrotor.reader.billing.utilities;

public enum PurchaseState {

    PURCHASED("PURCHASED"),
    CANCELED("CANCELED"),
    REFUNDED("REFUNDED");

    private String mLabel;
    PurchaseState(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public static PurchaseState fromOrdinal(int ordinal) {
        PurchaseState[] states = PurchaseState.values();
        // Any ordinal outside 0..2, such as -1 or 3, gives CANCELED instead of throwing.
        return ordinal >= 0 && ordinal < states.length ? states[ordinal] : CANCELED;
    }
}
