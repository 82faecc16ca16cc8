/*
 * Implemented by generated dispatchers and by ReflectDispatcher. Once a proxy object is set, it
 * replaces the per-call server instance as the target of every dispatched call.
 */
package com.hs.frmwk.server.commands;

import com.hs.frmwk.hnet.transport.HNetTransport;

/**
 * Receives a command's input parts from the transport, runs the command and, for a synchronous
 * call, sends its output parts back.
 */
public interface Dispatcher {

    /**
     * @param trans transport whose command id has already been read
     * @param service the command to run; generated dispatchers know their command and take null
     * @param commandMark HNetConstants.SYNC_COMMAND_MARK, ASYNC_COMMAND_MARK or MULTICAST_MARK
     */
    public void dispatch(HNetTransport trans, CommandService service, byte commandMark);

    /**
     * Sets the object the dispatcher calls instead of a new server instance.
     */
    public void setServiceProxyObject(Object proxyObject);

    public Object getServiceProxyObject();
}
