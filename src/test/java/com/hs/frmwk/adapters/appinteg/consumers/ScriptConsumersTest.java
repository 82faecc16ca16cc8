/*
 * Runs the Ant, BeanShell and Jython consumers on small scripts written to a temporary folder and
 * checks the codes they return. A success gives 0 or the code the script sets, a failed Ant build
 * gives 3, and a script that throws gives 5. Every call gets a context holding n = 40 and a string
 * as stuffs.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptConsumersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text to a named file in the temporary folder and returns the path the consumers take
     * as their source.
     */
    String script(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    ConsumeContext context() {
        ConsumeContext context = new DefaultConsumeContext();
        context.set("n", new Integer(40));
        return context;
    }

    @Test
    public void antRunsDefaultTargetWithStuffsProperty() throws Exception {
        AntConsumer ant = new AntConsumer();
        // The build fails when the stuffs property is "bad"; otherwise it writes the property to
        // out.txt, replacing what an earlier call wrote.
        ant.setBuildFile(script("build.xml", "<project default=\"t\"><target name=\"t\">"
                + "<fail message=\"bad\"><condition><equals arg1=\"${stuffs}\" arg2=\"bad\"/></condition></fail>"
                + "<echo file=\"" + new File(tmp.getRoot(), "out.txt").getPath() + "\" message=\"${stuffs}\"/></target></project>"));
        ant.initialize();
        assertEquals(0, ant.consume(context(), "one"));
        // The same project is reused; the property takes the new value.
        assertEquals(0, ant.consume(context(), "two"));
        Scanner out = new Scanner(new File(tmp.getRoot(), "out.txt"));
        // Only "two" is in the file, because the second echo replaced the first.
        assertEquals("two", out.nextLine());
        out.close();
        // The fail task makes the build fail, which the consumer reports as 3.
        assertEquals(3, ant.consume(context(), "bad"));
    }

    @Test
    public void bshReturnsTheCodeTheScriptSets() throws Exception {
        BshConsumer bsh = new BshConsumer();
        // 40 from the context plus "hi".length() of 2 gives 42, and consume returns the value the
        // script set.
        bsh.setSource(script("a.bsh", "returnCode.setValue(consumeContext.get(\"n\").intValue() + stuffs.length());"));
        assertEquals(42, bsh.consume(context(), "hi"));
        // Changing the source between calls makes the next consume run the new script.
        bsh.setSource(script("b.bsh", "throw new Exception(\"no\");"));
        assertEquals(5, bsh.consume(context(), "hi"));
    }

    @Test
    public void jythonReturnsTheCodeTheScriptSets() throws Exception {
        JythonConsumer py = new JythonConsumer();
        // Same sum as the BeanShell case: 40 + len('hi') = 42.
        py.setSource(script("a.py", "returnCode.setValue(consumeContext.get('n') + len(stuffs))\n"));
        assertEquals(42, py.consume(context(), "hi"));
        py.setSource(script("b.py", "raise Exception('no')\n"));
        assertEquals(5, py.consume(context(), "hi"));
    }
}
