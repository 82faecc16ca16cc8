/*
 * Drives one call in four steps. It registers an input holder for each non-file input and receives
 * them in one pass, then converts them into method arguments. Next it builds the output arguments
 * and invokes the service. For a synchronous command it finally adds the outputs to the transport
 * and sends them. InMemoryProcessor uses the same toArgument, so both paths map types alike. A set
 * proxy object becomes the target of every call instead of a fresh server instance.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.HNetTransportAware;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import org.apache.log4j.Logger;

/**
 * The default dispatcher. It follows the protocol of the dispatchers that
 * DirectDispatcherGenerator writes, finding the parts by reflection on the service's argument
 * types instead: the input parts are received as holders after the total size, converted to the
 * method's argument types, the method is called with the output holders after them, and for a
 * synchronous call the output parts are sent back.
 */
public class ReflectDispatcher implements Dispatcher {
    static Logger logger = Logger.getLogger(ReflectDispatcher.class);

    private Object proxyObject = null;

    public void setServiceProxyObject(Object proxyObject) {
        this.proxyObject = proxyObject;
    }

    public Object getServiceProxyObject() {
        return this.proxyObject;
    }

    public void dispatch(HNetTransport trans, CommandService service, byte commandMark) {
        Class[] argTypes = service.getArgTypes();
        int[] argLengths = service.getArgTypeLengths();
        int outOffset = service.getOutParamOffset();
        Object[] args = new Object[argTypes.length];
        // The array is sized to the input parts only; file slots stay null, which tells the
        // conversion loop to skip them.
        HNetMarshal[] holders = new HNetMarshal[outOffset];

        if (logger.isDebugEnabled()) {
            logger.debug("ReflectDispatcher dispatches " + service);
        }

        // File parts are not received as parameters: the service reads them from the stream
        // after the other parts, so they must come last.
        for (int i = 0; i < outOffset; i++) {
            if (HNetFile.class == argTypes[i]) {
                HNetFile file = createFile(trans);
                // A file part of a multicast command is flagged as multicasted.
                file.setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);
                args[i] = file;
            } else {
                holders[i] = createInHolder(argTypes[i], argLengths[i]);
                trans.add(holders[i]);
            }
        }

        // This one pass receives every non-file input; file parts stay unread on the stream for
        // the service.
        trans.receiveAll(true);

        for (int i = 0; i < outOffset; i++) {
            if (null != holders[i]) {
                args[i] = toArgument(argTypes[i], holders[i]);
            }
        }

        // The received input holders are cleared before any output part is added, so the reply
        // built below starts from the outputs alone.
        trans.clearParams();

        for (int i = outOffset; i < argTypes.length; i++) {
            args[i] = createOutArgument(trans, argTypes[i], argLengths[i]);
        }

        // Without a proxy object, getObject() supplies a new server instance for this call.
        Object target = (null != this.proxyObject) ? this.proxyObject : service.getObject();

        if (target instanceof HNetTransportAware) {
            ((HNetTransportAware) target).setTransport(trans);
        }

        service.doCommand(target, args);

        // Asynchronous and multicast commands send nothing back.
        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {
            for (int i = outOffset; i < argTypes.length; i++) {
                if (args[i] instanceof StringBuffer) {
                    // A StringBuffer output is sent as a StringHolder of the declared length,
                    // since the buffer itself is not a holder.
                    trans.add(new StringHolder(args[i].toString(), argLengths[i]));
                } else {
                    trans.add((HNetMarshal) args[i]);
                }

                // A failed return code whose fault action says so ends the reply.
                if (args[i] instanceof ReturnCode) {
                    ReturnCode rc = (ReturnCode) args[i];

                    // Example: outputs are {ReturnCode, StringBuffer}, and the return code has the
                    // skip option and a value that is neither 0 nor SUCCESS_SUCCESS. The code
                    // itself is added, the loop breaks, and the StringBuffer is never sent.
                    if (ReturnCode.FAULT_SKIP_NEXT_PARAMS == rc.getFaultActionOption()
                            && 0 != rc.getValue() && ReturnCode.SUCCESS_SUCCESS != rc.getValue()) {
                        break;
                    }
                }
            }

            trans.sendAll();
        }
    }

    /**
     * A file part reads from and writes to the transport's streams.
     */
    private HNetFile createFile(HNetTransport trans) {
        HNetFile file = new HNetFile();
        file.setInputStream(trans.getInputStream());
        file.setOutputStream(trans.getOutputStream());

        return file;
    }

    /**
     * Primitive, byte [], String and StringBuffer types map to their holders, the StringBuffer
     * holder sized by the declared length. Any other type is created with its no-argument
     * constructor and must be an HNetMarshal, or the cast fails.
     */
    private HNetMarshal createInHolder(Class type, int length) {
        if (byte.class == type) {
            return new ByteHolder();
        } else if (char.class == type) {
            return new CharHolder();
        } else if (boolean.class == type) {
            return new BooleanHolder();
        } else if (short.class == type) {
            return new ShortHolder();
        } else if (int.class == type) {
            return new IntHolder();
        } else if (long.class == type) {
            return new LongHolder();
        } else if (byte[].class == type) {
            return new ByteArrayHolder();
        } else if (String.class == type) {
            return new StringHolder();
        } else if (StringBuffer.class == type) {
            return new StringHolder(length);
        }

        return (HNetMarshal) newInstance(type);
    }

    /**
     * Converts a received input part to the method's argument type: the value of a holder for
     * primitives, strings and byte arrays, the holder itself for any other part.
     */
    public static Object toArgument(Class type, HNetMarshal holder) {
        // Primitives come back boxed because args is an Object array. The holder must match the
        // type; otherwise the cast throws ClassCastException.
        if (byte.class == type) {
            return new Byte(((ByteHolder) holder).getValue());
        } else if (char.class == type) {
            return new Character(((CharHolder) holder).getValue());
        } else if (boolean.class == type) {
            return Boolean.valueOf(((BooleanHolder) holder).getValue());
        } else if (short.class == type) {
            return new Short(((ShortHolder) holder).getValue());
        } else if (int.class == type) {
            return new Integer(((IntHolder) holder).getValue());
        } else if (long.class == type) {
            return new Long(((LongHolder) holder).getValue());
        } else if (byte[].class == type) {
            return ((ByteArrayHolder) holder).getValue();
        } else if (String.class == type) {
            return ((StringHolder) holder).getValue();
        } else if (StringBuffer.class == type) {
            return new StringBuffer(((StringHolder) holder).getValue());
        }

        // Any other part is an HNetMarshal handed to the method as it was received.
        return holder;
    }

    /**
     * An output StringBuffer starts empty, with the declared length as its capacity. An output
     * file is tied to the transport's streams, the same as an input file.
     */
    private Object createOutArgument(HNetTransport trans, Class type, int length) {
        if (StringBuffer.class == type) {
            return new StringBuffer(length);
        } else if (HNetFile.class == type) {
            return createFile(trans);
        }

        return newInstance(type);
    }

    private Object newInstance(Class type) {
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure becomes
            // an HNetException with PROXY_INVOKE_ERROR naming the type.
            return type.newInstance();
        } catch (Exception e) {
            throw new HNetException(HNetException.PROXY_INVOKE_ERROR, "Cannot create a parameter of " + type, e);
        }
    }
}
