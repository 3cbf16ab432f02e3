/*
 * A single change to shared session state: a path, a StateOperation and parameters. processed and
 * successful default to false and can be set only through the second constructor. Subclasses can
 * collect extra data through appendParameters and override getParameters to serialize it.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;

import timber.log.Timber;

public class GssStateCommand {

    private String path;
    private boolean processed = false;
    private boolean successful = false;
    private StateOperation stateOperation;
    private Object parameters;

    public GssStateCommand(String path, StateOperation stateOperation, Object parameters) {
        this.path = path;
        this.stateOperation = stateOperation;
        this.parameters = parameters;
    }

    public GssStateCommand(String path, StateOperation stateOperation, Object parameters, boolean processed, boolean successful) {
        this(path, stateOperation, parameters);
        this.processed = processed;
        this.successful = successful;
    }

    /**
     * A no-op in this class; subclasses such as AddPointsToCurveCommand override it to gather
     * data.
     */
    public void appendParameters(ArrayList<?> parameters) {
        // Do nothing unless appropriate for a subclass
    }

    /**
     * Returns the stored parameters as they are; subclasses may override this to build them on
     * demand.
     */
    public Object getParameters() {
        Timber.d("getParameters in general");
        return parameters;
    }

    public String getPath() {
        return path;
    }

    public StateOperation getStateOperation() {
        return stateOperation;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // Prints the parameters field directly and not getParameters(), so a subclass that
        // overrides getParameters still shows its constructor value here.
        return "Path: " + path + "\n" +
            "StateOperation: " + stateOperation + "\n" +
            "Parameters: " + parameters + "\n";
    }
}
