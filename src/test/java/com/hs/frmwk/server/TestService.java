/*
 * Implements the Test portType of ServerTestSupport.WSDL as a ProxyBase. The server calls each
 * method for its command number, with the input parts first and the output holders after them.
 * Each method fills the holders with a value the tests can predict from the inputs. async only
 * stores its text in a static field that a test thread polls.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.*;
import com.hs.frmwk.hrmi.ProxyBase;

import java.io.File;
import java.io.FileWriter;

/** The server class of the test WSDL (ServerTestSupport.WSDL). */
public class TestService extends ProxyBase {
    /**
     * Written on a server thread and read by the polling test thread; volatile makes the write
     * visible there.
     */
    static volatile String lastAsync = null;

    public void primitives(byte b, char c, boolean z, short s, int i, long l, ByteHolder ob,
            CharHolder oc, BooleanHolder oz, ShortHolder os, IntHolder oi, LongHolder ol) {
        // Each number is raised by one and the boolean flipped, so each output is easy to predict
        // from its input.
        ob.setValue((byte) (b + 1));
        oc.setValue((char) (c + 1));
        oz.setValue(!z);
        os.setValue((short) (s + 1));
        oi.setValue(i + 1);
        ol.setValue(l + 1);
    }

    /**
     * The fixed-length string parts arrive as StringBuffer; the output one is filled by appending.
     */
    public void texts(String free, StringBuffer fixed, byte[] bytes, Prop p, ObjectHolder o,
            StringHolder outFree, StringBuffer outFixed, ByteArrayHolder outBytes, Prop outP, ObjectHolder outO) {
        outFree.setValue(free + "!");
        outFixed.append(fixed.toString().trim()).append('?');
        outBytes.setValue(new byte[] { (byte) bytes.length });
        outP.set("k", p.get("k") + "2");
        outO.setValue(new Integer(((Integer) o.getValue()).intValue() * 2));
    }

    /** Receives a file after the name and sends back its content with the name in front. */
    public void files(String name, HNetFile in, ReturnCode rc, HNetFile out) {
        // The incoming file is read from its stream before its stored File is opened.
        in.unmarshal(in.getInputStream());
        try {
            File f = File.createTempFile("reply", ".txt");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write(name + ":" + new String(java.nio.file.Files.readAllBytes(((File) in.getFileStore().getStorage()).toPath())));
            w.close();
            out.setFile(f);
        } catch (java.io.IOException e) {
            // An I/O failure is passed to the caller as HNetException with code 999.
            throw new HNetException(999, e);
        }
        // init(true) sets the code that callAll expects as 0.
        rc.init(true);
    }

    /** A failed return code that skips the parts after it. */
    public void fail(int code, ReturnCode rc, IntHolder after) {
        // The code is set first; for a failing code such as 5, callAll shows that after arrives
        // unchanged even though it is set to 7 here.
        rc.setValue(code);
        after.setValue(7);
    }

    public void async(String text) {
        lastAsync = text;
    }
}
