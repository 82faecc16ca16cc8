/*
 * Writes the Java source of one dispatcher class for each command id, and `main` runs it from the
 * command line. The generated class reads a two-int header from an `HNetTransport` and declares
 * locals for the in- and out-parameters. It then receives the in-parameters, calls a proxy method
 * and sends back a 4-byte fault code. For synchronous commands it also marshals the out-parameters
 * behind a size, compress-option and protocol header. `generateDispatcherJavaFile` calls the print
 * helpers in a fixed order. Each helper names variables after the parameter's "name" attribute, so
 * the code emitted later refers to locals declared by code emitted earlier. `commandIdFormat` is
 * shared so the class name and the file name always agree.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Generates a dispatcher file from a descriptor.
 */
public class DirectBfDispatcherGenerator extends DirectDispatcherGenerator {
    /**
     * Needs the descriptor path, the output directory and the target package, in that order. It
     * exits with -1 if fewer than three arguments are given or if generation throws, and with 0 on
     * success.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("You have to provide WSDL path and Generation Directory!");
            System.err.println("Usage: java DirectBfDispatcher.Generator wsdlpath generation_dir package");
            System.exit(-1);
        }

        System.out.println("wsdlpath: " + args[0]);
        System.out.println("gendir: " + args[1]);
        System.out.println("pacakge: " + args[2]);
        
        // The three setters must run before `generateAll`, since generation reads the path,
        // directory and package they store.
        DirectBfDispatcherGenerator gen = new DirectBfDispatcherGenerator();
        gen.setWsdlPath(args[0]);
        gen.setGenerationDirPath(args[1]);
        gen.setPackageName(args[2]);

        try {
            gen.generateAll();
        } 
        catch(Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        System.exit(0);
    }


    /**
     * Pads command ids to five digits, so 42 becomes "00042" and the class is named
     * `DirectBfDispatcher00042`. Ids over 99999 keep all their digits.
     */
    protected NumberFormat commandIdFormat = new DecimalFormat("00000");

    /**
     * Emits the whole class for one command. The in- and out-parameter elements carry "name",
     * "type", optional "default", "when" and "hrmi:length" attributes. Either array may be null,
     * which every helper treats as zero parameters.
     */
    protected void generateDispatcherJavaFile(
        int commandId, String proxyRoleName, String proxyName, String proxyInterfaceName,
        String methodName, Element[] inParams, Element[] outParams) 
        throws Exception
    {
        File dispFile = getDispatcherFile(commandId);
        // `FileWriter` truncates an existing file, so regenerating a command id replaces its
        // earlier dispatcher source.
        FileWriter fw = new FileWriter(dispFile);
        PrintWriter pw = new PrintWriter(fw);
        pw.println("package " + packageName + ";");
        pw.println("");
        pw.println("import java.io.File;");
        pw.println("import java.util.List;");
        pw.println("import com.hs.frmwk.hnet.*;");
        pw.println("import com.hs.frmwk.hnet.util.*;");
        pw.println("import com.hs.frmwk.hnet.transport.*;");
        pw.println("import com.hs.frmwk.hrmi.*;");
        pw.println("import com.hs.frmwk.server.commands.CommandService;");
        pw.println("import com.hs.frmwk.server.commands.Dispatcher;");
        pw.println("import com.hs.bf.hwsa.*;");
        pw.println("import com.hs.bf.hwsa.hnet.*;");
        pw.println("");

        // The class implements `HNetMarshalFactory`, and `getInstance` hands out new
        // `HNetFile(true)` objects. Generated `HNetFileArrayList(this)` locals receive the
        // dispatcher itself as that factory.
        pw.println("public class DirectBfDispatcher" + commandIdFormat.format(commandId) + " implements Dispatcher, HNetMarshalFactory {");
        pw.println("");
        pw.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectBfDispatcher" + commandIdFormat.format(commandId) + ".class);");
        pw.println("");
        // Holds an externally supplied proxy. When it is null, the generated dispatch code builds
        // a new proxy instance on each call.
        pw.println("    private Object proxyObject;");
        pw.println("");

        pw.println("    public DirectBfDispatcher" + commandIdFormat.format(commandId) + " () {");
        pw.println("    }");
        pw.println("");

        pw.println("    public void setServiceProxyObject(Object proxyObject) {");
        pw.println("        this.proxyObject = proxyObject;");
        pw.println("    }");
        pw.println("");

        pw.println("    public Object getServiceProxyObject() {");
        pw.println("        return this.proxyObject;");
        pw.println("    }");
        pw.println("");

        pw.println("    public HNetMarshal getInstance() {");
        pw.println("        return new HNetFile(true);");
        pw.println("    }");
        pw.println("");

        // `commandMark` decides two things in the generated body: whether file parameters are
        // flagged as multicast, and whether out-parameters are sent at all.
        pw.println("    public void dispatch(final HNetTransport trans, final CommandService service, byte commandMark) {");
        // `t1` is set only when info logging is on. The timing in the log lines is meaningful only
        // in that case.
        pw.println("        long t1 = 0L, t2 = 0L;");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t1 = System.currentTimeMillis();");
        pw.println("            logger.info(\"STARTS DISPATCHING: #" + commandIdFormat.format(commandId) + "\");");
        pw.println("        }");
        pw.println("");

        // The request starts with two 4-byte ints, the total byte count and then the compress
        // option. Both are read into the same buffer, so the first must be converted before the
        // second receive overwrites it.
        pw.println("        byte [] dispHeaderBytes = new byte[4];");
        pw.println("        trans.receive(dispHeaderBytes, 0, 4);");
        pw.println("        int dispReceivedTotalBytes = NumberUtils.toDecimalNumber(dispHeaderBytes);");
        pw.println("        if (logger.isDebugEnabled()) logger.debug(\"dispReceivedTotalBytes: \" + dispReceivedTotalBytes);");
        pw.println("        trans.receive(dispHeaderBytes, 0, 4);");
        pw.println("        int dispHeaderReceivedCompressOption = NumberUtils.toDecimalNumber(dispHeaderBytes);");
        pw.println("        if (logger.isDebugEnabled()) logger.debug(\"dispHeaderReceivedCompressOption: \" + dispHeaderReceivedCompressOption);");
        pw.println("");
        // The received compress option is applied to the transport before any parameter is read.
        // The compress value additionally sets the "forceToCompress" context attribute.
        pw.println("        trans.setCompressOption(dispHeaderReceivedCompressOption);");
        pw.println("        if (HNetConstants.COMPRESS_OPTION_COMPRESS == dispHeaderReceivedCompressOption) {");
        pw.println("            TransportContext.setAttribute(\"forceToCompress\", new Boolean(true));");
        pw.println("}");
        pw.println("");

        pw.println("        // argument definitions...");
        // Both declaration blocks come before the receive code because the receive statements
        // assign into these locals. Out-parameters are declared here too, so the proxy call can
        // pass them.
        printInArgDefinitions(pw, inParams); printOutArgDefinitions(pw, inParams, outParams);

        pw.println("        // unmarshalling in-parameters...");
        printInParamAdditions(pw, inParams);

        // Params are cleared only after every in-parameter has been received.
        pw.println("        trans.clearParams();");
        pw.println("        // calling proxy method...");
        // With an interface name, the local is typed as the interface but still falls back to `new
        // proxyName()`. Without one, the concrete class is used for both the type and the
        // fallback.
        if (null != proxyInterfaceName) {
            pw.println("        " + proxyInterfaceName + " proxy = null;");
            pw.println("        if (proxyObject != null)");
            pw.println("            proxy = (" + proxyInterfaceName + ") proxyObject;");
            pw.println("        else");
            pw.println("            proxy = new " + proxyName + "();");
        }
        else {
            pw.println("        " + proxyName + " proxy = null;");
            pw.println("        if (proxyObject != null)");
            pw.println("            proxy = (" + proxyName + ") proxyObject;");
            pw.println("        else");
            pw.println("            proxy = new " + proxyName + "();");
        }
        // Whichever object will serve the call gets the transport, through a cast to
        // `HNetTransportAware`. The proxy class must therefore implement that interface.
        pw.println("        if (proxyObject != null)");
        pw.println("            ((HNetTransportAware) proxyObject).setTransport(trans);");
        pw.println("        else");
        pw.println("            ((HNetTransportAware) proxy).setTransport(trans);");
        pw.println("");

        pw.println("        try {");
        printProxyInvoking(pw, methodName, inParams, outParams);
        
        // On success the client gets a 4-byte code. It is the fault code of an
        // "ignorableHNetException" stored in `TransportContext` if one is present, otherwise 0. In
        // both cases out-parameters follow.
        pw.println("            if (TransportContext.getAttribute(\"ignorableHNetException\") != null) {");
        pw.println("                HNetException ignorableHNetException = (HNetException) TransportContext.getAttribute(\"ignorableHNetException\");");
        pw.println("                trans.send(NumberUtils.toBase256Number(ignorableHNetException.getFaultCode(), 4), 0, 4);");
        pw.println("            } else {");
        pw.println("                trans.send(NumberUtils.toBase256Number(0, 4), 0, 4);");
        pw.println("            }");
        // An `HNetException` from the proxy sends only its fault code and returns, so no
        // out-parameters are emitted after a failure.
        pw.println("        } catch (HNetException hne) {");
        pw.println("            t2 = System.currentTimeMillis();");
        pw.println("            logger.info(\"END DISPATCHING: #" + commandIdFormat.format(commandId) + " Error: \" + hne.getFaultCode() + \" (laps: \" + (t2 - t1) + \" ms)\");");
        pw.println("            trans.send(NumberUtils.toBase256Number(hne.getFaultCode(), 4), 0, 4);");
        pw.println("            return;");
        pw.println("        }");
        pw.println("");

        pw.println("        // sending out-parameters...");
        pw.println("");
        printOutSendings(pw, inParams, outParams);

        pw.println("");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t2 = System.currentTimeMillis();");
        pw.println("            logger.info(\"END DISPATCHING: #" + commandIdFormat.format(commandId) + " (laps: \" + (t2 - t1) + \" ms)\");");
        pw.println("        }");
        pw.println("    }");
        pw.println("}");

        pw.close(); fw.close();
    }
    
    /**
     * Creates the generation directory on demand and names the file after the padded id, e.g.
     * "DirectBfDispatcher00042.java" for id 42.
     */
    protected File getDispatcherFile(int commandId) {
        if (!generationDir.exists() || !generationDir.isDirectory()) {
            generationDir.mkdirs();
        }
        return new File(generationDir, "DirectBfDispatcher" + commandIdFormat.format(commandId) + ".java");
    }

    /**
     * Declares one local per in-parameter, chosen by the "type" attribute. The xsd primitive types
     * start at zero and ignore "default". File, file-array and other class types use the "default"
     * expression when present, else a constructor.
     */
    protected void printInArgDefinitions(PrintWriter pw, Element[] inParams) {
        int inParamCount = (null == inParams)? 0 : inParams.length;
        for(int i = 0; i != inParamCount; i ++) {
            Element param = inParams[i];
            String name = param.getAttribute("name");
            String varName = name;
            String type = param.getAttribute("type");
            String defaultExpr  = param.getAttribute("default");
            pw.print("        ");
            if ("xsd:byte".equals(type)) {
                pw.println("byte " + varName + " = (byte) 0;");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("char " + varName + " = (char) 0;");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("boolean " + varName + " = false;");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("short " + varName + " = (short) 0;");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("int " + varName + " = 0;");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("long " + varName + " = 0L;");
            }
            else if ("hrmi:[B".equals(type)) {
                // A fixed-size byte array of "hrmi:length" bytes. The receive code wraps it in a
                // `ByteArrayHolder` and then replaces it with the holder's value.
                pw.println("byte [] " + varName  + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
            }
            else if (("hrmi:bytearray").equals(type)) {
                pw.println("ByteArrayHolder " + varName + " = new ByteArrayHolder();");
            }
            else if ("hrmi:string".equals(type)) {
                // A positive "hrmi:length" gives a `StringBuffer` with that capacity, which the
                // receive code appends to. Otherwise a plain `String` is declared and assigned
                // directly.
                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer " + varName + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
                }
                else {
                    pw.println("String " + varName + " = null;");
                }
            }
            else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // For file in-parameters only an int indicator named "fileIndicator_<name>" is
                // received over the wire. The `HNetFile` itself is bound to the transport's input
                // and output streams so the proxy can stream through it.
                pw.println("IntHolder fileIndicator_" + name + " = new IntHolder();");
                pw.println("        HNetFile " + name + 
                    ((null != defaultExpr)? " = " + defaultExpr + ";" : " = new HNetFile(true);"));
                pw.println("        " + varName + ".setInputStream(trans.getInputStream());");
                pw.println("        " + varName + ".setOutputStream(trans.getOutputStream());");
                // The file is marked multicast only when `commandMark` equals `MULTICAST_MARK`.
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else if ("hrmi:filearray".equals(type)) {
                pw.println("HNetFileArrayList " + varName + 
                    ((null != defaultExpr)? " = " + defaultExpr + ";" : " = new HNetFileArrayList(this);"));
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else if ("hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
                pw.println("HNetFileArrayList " + varName + 
                    ((null != defaultExpr)? " = " + defaultExpr + ";" : " = new HNetFileArrayList(this);"));
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else {
                // Any other type is resolved through `getHrmiClassName` and constructed with no
                // arguments unless a "default" expression is given.
                pw.println(getHrmiClassName(type) + " " + varName + 
                    ((null != defaultExpr)? " = " + defaultExpr + ";" : (" = new " + getHrmiClassName(type) + "();")));
            }
        } /* for */
    } /* printInArgDefinitions() */

    /**
     * The loop index runs from the in-parameter count rather than zero, so it matches each
     * out-parameter's position in the combined list. With 2 in and 3 out, `i` runs 2 to 4 and
     * reads `outParams[0]` to `outParams[2]`.
     */
    protected void printOutArgDefinitions(PrintWriter pw, Element[] inParams, Element[] outParams) {
        int inParamCount = (null == inParams)? 0 : inParams.length;
        int outParamCount = (null == outParams)? 0 : outParams.length;
        for(int i = inParamCount; i != inParamCount + outParamCount; i ++) {
            Element param = outParams[i - inParamCount];
            String name = param.getAttribute("name");
            String varName = name;
            String type = param.getAttribute("type");
            String defaultExpr  = param.getAttribute("default");
            pw.print("        ");
            // Primitive out-parameters become mutable holders so the proxy can set their values
            // for sending afterwards. A "default" expression replaces the holder constructor.
            if ("xsd:byte".equals(type)) {
                pw.println("ByteHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new ByteHolder()" : defaultExpr) + ";");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("CharHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new CharHolder()" : defaultExpr) + ";");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("BooleanHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new BooleanHolder()" : defaultExpr) + ";");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("ShortHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new ShortHolder()" : defaultExpr) + ";");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("IntHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new IntHolder()" : defaultExpr) + ";");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("LongHolder " + varName + " = " + 
                    ((null == defaultExpr)? "new LongHolder()" : defaultExpr) + ";");
            }
            else if ("hrmi:[B".equals(type)) {
                pw.println("byte [] " + varName + " = " + 
                    ((null == defaultExpr)? 
                        ("new byte[" + param.getIntAttribute("hrmi:length") + "]") : defaultExpr)
                    + ";");
            }
            else if ("hrmi:string".equals(type)) {
                // As with in-parameters, a positive "hrmi:length" selects a sized `StringBuffer`.
                // Otherwise a `StringHolder(true)` is used and later sent as-is.
                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer " + varName + " = " + 
                        ((null == defaultExpr)? 
                            ("new StringBuffer(" + param.getIntAttribute("hrmi:length") + ")") : defaultExpr)
                        + ";");
                }
                else {
                    pw.println("StringHolder " + varName + " = " + 
                        ((null == defaultExpr)? "new StringHolder(true)" : defaultExpr) + ";");
                }
            }
            else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // Out-files use `new HNetFile()` rather than the factory form, and are tied to the
                // transport streams like in-files. They are not marked multicast.
                pw.println("HNetFile " + varName + " = " + 
                    ((null == defaultExpr)? "new HNetFile()" : defaultExpr) + ";");
                pw.println("        " + varName + ".setInputStream(trans.getInputStream());");
                pw.println("        " + varName + ".setOutputStream(trans.getOutputStream());");
            }
            else if ("hrmi:filearray".equals(type)) {
                pw.println("HNetFileArrayList " + varName + " = " + 
                    ((null == defaultExpr)? "new HNetFileArrayList()" : defaultExpr) + ";");
            }
            else {
                pw.println(getHrmiClassName(type) + " " + varName + " = " + 
                    ((null == defaultExpr)? ("new " + getHrmiClassName(type) + "()") : defaultExpr) + ";");
            }
        } /* for */
    } /* printOutArgDefinitions() */

    /**
     * Emits one receive per in-parameter, in declaration order. A "when" attribute is pasted
     * verbatim as a Java condition around the receive, so the parameter is read only when that
     * expression is true at run time.
     */
    protected void printInParamAdditions(PrintWriter pw, Element[] inParams) {
        int inParamCount = (null == inParams)? 0 : inParams.length;
        for(int i = 0; i != inParamCount; i ++) {
            String name = inParams[i].getAttribute("name");
            String varName = name;
            String type = inParams[i].getAttribute("type");
            String when = inParams[i].getAttribute("when");
            if (null != when) {
                pw.println("        if (" + when + ") {");
            }
            
            if ("xsd:byte".equals(type)) {
                // Primitive values are received into a temporary holder and then copied out with
                // `trans.getParam(0)` into the typed local declared earlier.
                pw.println("            trans.receive(\"" + name + "\", new ByteHolder());");
                pw.println("            " + varName + " = ((ByteHolder) trans.getParam(0)).getValue();");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("            trans.receive(\"" + name  + "\", new CharHolder());");
                pw.println("            " + varName + " = ((CharHolder) trans.getParam(0)).getValue();");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("            trans.receive(\"" + name  + "\", new BooleanHolder());");
                pw.println("            " + varName + " = ((BooleanHolder) trans.getParam(0)).getValue();");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new ShortHolder());");
                pw.println("            " + varName + " = ((ShortHolder) trans.getParam(0)).getValue();");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("            trans.receive(\"" + name  + "\", new IntHolder());");
                pw.println("            " + varName + " = ((IntHolder) trans.getParam(0)).getValue();");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new LongHolder());");
                pw.println("            " + varName + " = ((LongHolder) trans.getParam(0)).getValue();");
            }
            else if ("hrmi:[B".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new ByteArrayHolder(" + varName + "));");
                pw.println("            " + varName + " = ((ByteArrayHolder) trans.getParam(0)).getValue();");
            }
            else if ("hrmi:bytearray".equals(type)) {
                // The `ByteArrayHolder` declared for this type receives the data directly. No copy
                // is needed, and the proxy call later passes its `getValue()`.
                pw.println("            trans.receive(\"" + name + "\", " + varName + ");");
            }
            else if ("hrmi:string".equals(type)) {
                if (inParams[i].getIntAttribute("hrmi:length") > 0) {
                    pw.println("            trans.receive(\"" + name + "\", new StringHolder(" + inParams[i].getIntAttribute("hrmi:length") + ", true));");
                    pw.println("            " + varName + ".append(((StringHolder) trans.getParam(0)).getValue());");
                }
                else { // store into String instead of StringBuffer
                    pw.println("            trans.receive(\"" + name  + "\", new StringHolder(true));");
                    pw.println("            " + varName + " = ((StringHolder) trans.getParam(0)).getValue();");
                }
            }
            else if ("hrmi:filearray".equals(type) || type.indexOf("HNetFileArrayList") >= 0 || type.indexOf("HNetMarshalArrayList") >= 0) {
                ; // nothing to receive here
            }
            else if ("hrmi:file".equals(type) || type.indexOf("HNetFile") >= 0) {
                // Only the indicator int is read here. It goes into the `IntHolder` declared as
                // "fileIndicator_<name>".
                pw.println("            trans.receive(\"fileIndicator_" + name + "\", fileIndicator_" + varName + ");");
            }
            else { // general case
                // Class-typed parameters are received straight into the instance created by
                // `printInArgDefinitions`.
                pw.println("            trans.receive(\"" + name + "\", " + varName + ");");
            }

            if (null != when) {
                pw.println("        }");
            }
        } /* for */
    } /* printInParamAdditions() */

    protected void printInArgParsings(PrintWriter pw, Element[] inParams) {
        ;
    }

    /**
     * Passes the in-parameters and then the out-parameters in declaration order, separated by "
     * ,". For in "a" and out "b" on method "m" it prints `proxy.m ( a ,b);`. Byte-array holders
     * are unwrapped with `getValue()`.
     */
    protected void printProxyInvoking(PrintWriter pw, String methodName, Element[] inParams, Element[] outParams) {
        pw.print("            proxy." + methodName + " ( ");
        
        int paramCount = ((null == inParams)? 0 : inParams.length) + ((null == outParams)? 0 : outParams.length);
        Element[] allParams = new Element[paramCount];
        int j = 0;
        if (null != inParams) {
            for(int i = 0; i < inParams.length; i ++) { allParams[j ++] = inParams[i]; }
        }
        if (null != outParams) {
            for(int i = 0; i < outParams.length; i ++) { allParams[j ++] = outParams[i]; }
        }
        
        for(int i = 0; i != paramCount; i ++) {
            if (0 != i) pw.print(" ,");
            String name = allParams[i].getAttribute("name");
            String varName = name;
            String type = allParams[i].getAttribute("type");
            if (("hrmi:bytearray").equals(type)) {
                pw.print("" + varName + ".getValue()");
            }
            else {
                pw.print("" + varName);
            }
        }
        pw.println(");");
    }

    /**
     * All out-parameter code is wrapped in a check for `SYNC_COMMAND_MARK`, so other commands get
     * only the fault code. Each parameter is added to the transport only while `canContinue` is
     * true, and everything is flushed at the end with `sendAll`.
     */
    protected void printOutSendings(PrintWriter pw, Element[] inParams, Element[] outParams) {
        int inParamCount = (null == inParams)? 0 : inParams.length;
        int outParamCount = (null == outParams)? 0 : outParams.length;

        pw.println("        boolean canContinue = true;");
        pw.println("        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {");
        // As in `printOutArgDefinitions`, `i` is the position in the combined list. With two
        // in-parameters, the first out-parameter's return-code locals are named "rc2" and
        // "faultAction2".
        for(int i = inParamCount; i != inParamCount + outParamCount; i ++) {
            String name = outParams[i - inParamCount].getAttribute("name");
            String varName = name;
            String type = outParams[i - inParamCount].getAttribute("type");
            String when = outParams[i - inParamCount].getAttribute("when");
            if (null != when) {
                // A "when" condition mentioning `getReceivedAckValue` is dropped, so that
                // parameter is sent unconditionally. Other conditions wrap its add and return-code
                // code.
                if (when.indexOf("getReceivedAckValue") >= 0) when = null;
            }
            int len = outParams[i - inParamCount].getIntAttribute("hrmi:length");
            pw.print("            ");
            if (null != when) {
                pw.println("if (" + when + ") {");
            }
            
            // Only sized strings are rewrapped into a `StringHolder` of that length. Unsized ones
            // are already `StringHolder` locals and go through the general branch.
            if ("hrmi:string".equals(type) && len > 0) {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", new StringHolder(" + varName + ".toString(), " + len + ", true));");
            }
            else if ("hrmi:[B".equals(type)) {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", new ByteArrayHolder(" + varName + "));");
            }
            else if ("hrmi:bytearray".equals(type)) {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", new ByteArrayHolder(" + varName + "));");
            }
            else if ("hrmi:file".equals(type)) {
                // A file is added only when it has a file store. Only the exact "hrmi:file" type
                // gets this check, while the `HNetFile` class type falls to the general add.
                pw.println("    if (canContinue && (" + varName + ".getFileStore() != null)) trans.add(\"" + name + "\", " + varName + ");");
            }
            else {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", " + varName + ");");
            }

            /* a failed ReturnCode may stop the following params from being sent */
            if ("com.hs.frmwk.hnet.ReturnCode".equals(getHrmiClassName(type))) {
                pw.println("    int rc" + i + " = " + varName + ".getValue();");
                pw.println("                int faultAction" + i + " = " + varName + ".getFaultActionOption();");
                pw.println("                if (faultAction" + i + " == ReturnCode.FAULT_SKIP_NEXT_PARAMS) {");
                pw.println("                    canContinue = (0 == rc" + i + " || ReturnCode.SUCCESS_SUCCESS == rc" + i + ");");
                pw.println("                }");
            } /* if */
            
            if (null != when) {
                pw.println("            }");
            }
        } /* for */

        // The reply header is written straight to the output stream before `sendAll`, so it
        // precedes the added parameters. Its size is the transport total plus 4 plus the protocol
        // string's byte length; a total of 100 with a 10-byte protocol string gives 114.
        pw.println("            StringHolder protocolString = new StringHolder(BfProtocolUtils.getProtocolString(trans), true);");
        pw.println("            new IntHolder(trans.getTotalSize() + 4 + protocolString.getByteLength()).marshal(trans.getOutputStream());");
        pw.println("            new IntHolder(dispHeaderReceivedCompressOption).marshal(trans.getOutputStream());");
        pw.println("            protocolString.marshal(trans.getOutputStream());");
        // `sendAll` runs with the compress option set to `NOT_APPLICABLE`. The received option is
        // restored afterwards.
        pw.println("            trans.setCompressOption(HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE);");
        pw.println("            trans.sendAll();");
        pw.println("            trans.setCompressOption(dispHeaderReceivedCompressOption);");

        pw.println("        }");
    } /* printOutSendings() */

} /* class DirectBfDispatcherGenerator */
