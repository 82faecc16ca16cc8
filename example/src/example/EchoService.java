package example;

import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

/**
 * The server class of echo.wsdl: each public method is one command.
 */
public class EchoService {

    public void echo(String text, StringHolder reply, ReturnCode returnCode) {
        reply.setValue(text);
        returnCode.init(true);
    }

    public void add(int a, int b, IntHolder sum) {
        sum.setValue(a + b);
    }
}
