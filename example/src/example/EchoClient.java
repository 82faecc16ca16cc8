/*
 * Command-line client that calls the server's echo and add commands over TCP in the manner of a
 * stub. Each call runs the same sequence: create a transport, check that the peer is an HNet
 * server, set the command id and send the in-parameters, then rebuild the parameter list with the
 * holders for the reply and receive into them. The transport is released in finally whether the
 * call succeeded or failed. main must set the connection source and the exception action on the
 * client before it makes any call.
 */
package example;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ServerConstants;

/**
 * Calls the example server as a stub does: usage: EchoClient host port text.
 */
public class EchoClient extends StubBase {

    public String echo(String text) {
        StringHolder reply = new StringHolder();
        ReturnCode returnCode = new ReturnCode();

        try {
            HNetTransport trans = createTransport();
            // The server check runs before anything is sent, so a peer that is not an HNet server
            // gets no command at all.
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
                throw new HNetException(1, "Not an HNet server");
            }
            trans.setCommandId(1001);
            trans.add(new StringHolder(text));
            trans.sendAll(true);
            trans.clearParams();
            // The out-holders are added in the order the server method declares them: reply, then
            // returnCode.
            trans.add(reply);
            trans.add(returnCode);
            trans.receiveAll();
        } catch (Exception e) {
            handleException(e);
        } finally {
            releaseTransport();
        }

        // If handleException returns instead of throwing, this is whatever the holder held before
        // the call.
        return reply.getValue();
    }

    public int add(int a, int b) {
        IntHolder sum = new IntHolder();

        try {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
                throw new HNetException(1, "Not an HNet server");
            }
            trans.setCommandId(1002);
            trans.add(new IntHolder(a));
            trans.add(new IntHolder(b));
            trans.sendAll(true);
            trans.clearParams();
            trans.add(sum);
            trans.receiveAll();
        } catch (Exception e) {
            handleException(e);
        } finally {
            releaseTransport();
        }

        return sum.getValue();
    }

    public static void main(String[] args) {
        EchoClient client = new EchoClient();
        // args[0] is the host and args[1] the port; a missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        client.setConnectionSource(new TcpConnectionSource(args[0], Integer.parseInt(args[1])));
        client.setActionOnException(HANDLE_EXCEPTION_THROW);

        System.out.println("echo: " + client.echo(args[2]));
        // Against a server that sums as EchoService does, this prints "add: 2 + 3 = 5".
        System.out.println("add: 2 + 3 = " + client.add(2, 3));
    }
}
