package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

/**
 * Receives GSS call state changes. It is also told when the loaded state is invalid and must be
 * reloaded.
 */
public interface GssStateListener
{
    /**
     * Determines if state is valid to process a command
     * @return booleans indicating whether the state is in a valid state to process a command or not.
     */
    boolean canProcessCommands();

    /**
     * This method is called when there has been an error trying to load the state and must be reloaded.
     */
    void handleInvalidState();

    /**
     * This method is called when the state of a call changes.
     */
    void handleStateChange(String callId, String participantId, String sessionType, GssStateCommand stateCommand, int revision);
}
