package com.renvevex.librcl;

/** Value describing the most likely circumstance of cancellation (other than
 * success). */
public enum CompletionStatus {
    /**
     * There is no success constant; these values only describe failures.
     */
    TIMEOUT,
    CONNECTION_FAILED,
    CONNECTION_REPLACED,
    RESPONSE_CANCELED,
    STOPPED,
}
