/*
 * Describes a command through parallel arrays: argument types and lengths share one index. The
 * out-parameter offset splits that index into inputs below it and outputs from it on. Dispatchers
 * read these arrays, take a target from getObject() and pass the built arguments to doCommand.
 */
package com.hs.frmwk.server.commands;

import java.lang.reflect.Method;

/**
 * One remote command: the server method it runs, the types and lengths of its arguments (input
 * parts first, then output parts from outParamOffset on) and, optionally, the dispatcher written
 * for it.
 */
public interface CommandService {

    public int getCommandId();

    public Method getMethod();

    public void setArgTypes(Class[] argTypes);

    public Class[] getArgTypes();

    public void setArgTypeLengths(int[] argLengths);

    public int[] getArgTypeLengths();

    public void setOutParamOffset(int outParamOffset);

    public int getOutParamOffset();

    /**
     * Returns a new instance of the server class.
     */
    public Object getObject();

    /**
     * Runs the method on obj with args.
     */
    public void doCommand(Object obj, Object[] args);

    public void setDirectDispatcher(Dispatcher dispatcher);

    public Dispatcher getDirectDispatcher();

    public String getDescription();
}
