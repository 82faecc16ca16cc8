/*
 * Server side of the echo and add commands: each method reads its in-parameters and fills the
 * holders passed for its out-parameters.
 */
package example;

import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hrmi.ProxyBase;

/**
 * The server class of echo.wsdl: each public method is one command. As a ProxyBase it is handed
 * the call's transport, which the dispatchers DirectDispatcherGenerator writes require.
 */
public class EchoService extends ProxyBase {

    public void echo(String text, StringHolder reply, ReturnCode returnCode) {
        reply.setValue(text);
        returnCode.init(true);
    }

    public void add(int a, int b, IntHolder sum) {
        // The int sum wraps on overflow.
        sum.setValue(a + b);
    }
}
