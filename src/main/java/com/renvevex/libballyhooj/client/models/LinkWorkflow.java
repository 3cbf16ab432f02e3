/*
 * Link workflows keyed by an integer code: 0 is SEND_VIDEO_REQUEST and 1 is GET_SESSION_AUTH.
 */
package com.renvevex.libballyhooj.client.models;

public enum LinkWorkflow {
    SEND_VIDEO_REQUEST(0),
    GET_SESSION_AUTH(1);
    
    private final int workflowInt;

    LinkWorkflow(int workflowInt) {
        this.workflowInt = workflowInt;
    }

    public int getWorkflowInt() {
        return this.workflowInt;
    }

    // unknown values fall back to SEND_VIDEO_REQUEST
    public static LinkWorkflow fromInt(int workflowInt) {
        // Scans the constants in order. For example, 1 maps to GET_SESSION_AUTH, while 7 matches
        // nothing.
        for (LinkWorkflow lw : values()) {
            if (lw.getWorkflowInt() == workflowInt) {
                return lw;
            }
        }
        return SEND_VIDEO_REQUEST;
    }
}
