/*
 * Lists the operation kinds as constants, each paired with a lowercase string such as "clear_all"
 * or "clear_tos".
 */
package com.renvevex.libballyhooj.gss.models;

public enum StateOperation {
    UNKNOWN("unknown"),
    CREATE("create"),
    UPDATE("update"),
    ADD("add"),
    DELETE("delete"),
    CLEAR_ALL("clear_all"),
    APPEND("append"),
    CLEAR_TOS("clear_tos"),
    CLEAR_TOF("clear_tof");

    private final String stateOperation;

    StateOperation(String stateOperation) {
        this.stateOperation = stateOperation;
    }

    public String getStateOperation() {
        return stateOperation;
    }

    /**
     * Returns the paired string instead of the constant name, so CLEAR_TOF prints as "clear_tof"
     * when concatenated or logged.
     */
    @Override
    public String toString() {
        return getStateOperation();
    }
}
