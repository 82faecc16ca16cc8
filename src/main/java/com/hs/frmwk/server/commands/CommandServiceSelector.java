package com.hs.frmwk.server.commands;

/**
 * Finds the command service registered for a command id.
 */
public interface CommandServiceSelector {

    /**
     * Returns the service for commandId, or null when none is registered.
     */
    public CommandService selectService(int commandId);
}
