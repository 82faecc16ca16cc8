/*
 * Runs a command on the caller's own thread for an InMemoryConnection, using the selector that
 * HNetServer.start() installs in this single shared instance. process() turns each connection
 * parameter into an argument with ReflectDispatcher.toArgument and gives each fixed-length string
 * output a fresh StringBuffer. It then calls the service and copies those buffers back into the
 * connection's holders.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.mem.InMemoryConnection;
import com.hs.frmwk.hrmi.HNetTransportAware;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs in-memory calls in this JVM without a socket. The server hands it its command selector;
 * when an InMemoryConnection is closed, the command selected by the connection's command id runs
 * with the parameters added to the connection: the input parts first, then the output holders,
 * which the method fills in place.
 */
public class InMemoryProcessor {
    static Logger logger = Logger.getLogger(InMemoryProcessor.class);

    private static InMemoryProcessor instance = new InMemoryProcessor();

    private CommandServiceSelector selector = null;

    public static InMemoryProcessor getInstance() {
        return instance;
    }

    public void setCommandServiceSelector(CommandServiceSelector selector) {
        this.selector = selector;
    }

    public void process(InMemoryConnection conn) {
        int commandId = conn.getCommandId();
        // Before any server has started, the selector is null, and every call fails here with
        // PROXY_INVOKE_ERROR, the same as for an unknown command id.
        CommandService service = (null == this.selector) ? null : this.selector.selectService(commandId);

        if (null == service) {
            logger.error("Cannot find service for command# " + commandId);
            throw new HNetException(HNetException.PROXY_INVOKE_ERROR);
        }

        // The parameter list must hold one entry per argument type, outputs included, because the
        // loops below read it by the same index.
        List params = conn.getParamList();
        Class[] argTypes = service.getArgTypes();
        Object[] args = new Object[argTypes.length];

        int outOffset = service.getOutParamOffset();

        // Example: types {int, StringBuffer}, offset 1, lengths {0, 20}. args[0] becomes an
        // Integer from the IntHolder, and args[1] becomes a new StringBuffer of capacity 20. Other
        // outputs reach the method as the holders themselves.
        for (int i = 0; i < argTypes.length; i++) {
            if (i >= outOffset && StringBuffer.class == argTypes[i]) {
                args[i] = new StringBuffer(service.getArgTypeLengths()[i]);
            } else {
                args[i] = ReflectDispatcher.toArgument(argTypes[i], (HNetMarshal) params.get(i));
            }
        }

        // getObject() yields a new server instance for each call.
        Object target = service.getObject();

        if (target instanceof HNetTransportAware) {
            ((HNetTransportAware) target).setTransport(conn);
        }

        service.doCommand(target, args);

        // A fixed-length string output is a StringBuffer for the method; copy it to its holder.
        for (int i = outOffset; i < argTypes.length; i++) {
            if (args[i] instanceof StringBuffer) {
                ((StringHolder) params.get(i)).setValue(args[i].toString());
            }
        }
    }
}
