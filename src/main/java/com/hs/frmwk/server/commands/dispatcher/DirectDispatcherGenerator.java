/*
 * Reads a WSDL-style XML file and writes one Java dispatcher source for each operation it finds.
 * Each source is a class named DirectDispatcher plus a four-digit command id, and it implements
 * Dispatcher. The three setters must be called before generateAll, which parses the file, walks
 * every portType and its operations, and passes each operation's command id, server class names
 * and input and output parts to generateDispatcherJavaFile. That method builds the dispatch body
 * by calling the print helpers in a fixed order: declarations, transport holders, parsing of
 * received values, the proxy call, then sending of results. All helpers share one numbering:
 * in-parts are arg0 upward and out-parts continue after them, so the generated names match across
 * helpers.
 */
package com.hs.frmwk.server.commands.dispatcher;

import bsh.Interpreter;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A code generator class, accepts 3 command-line parameters, Web Service
 * Definition File and the folder for Java files wanted to be generated and
 * package name, respectively, to generate direct dispatcher Java sources.
 */
public class DirectDispatcherGenerator {

/**
 * main method.
 * 
 * @param args
 */
	 
    public static void main(String[] args) throws Exception
    {
        // With fewer than three arguments the program exits with status -1 before any field is
        // set; any extra arguments are ignored.
        if (args.length < 3) {
            System.err.println("You have to provide WSDL path and Generation Directory!");
            System.err.println("Usage: java DirectDispatcher.Generator wsdlpath generation_dir package");
            System.exit(-1);
        }

        System.out.println("wsdlpath: " + args[0]);
        System.out.println("gendir: " + args[1]);
        System.out.println("pacakge: " + args[2]);

        DirectDispatcherGenerator gen = new DirectDispatcherGenerator();
        gen.setWsdlPath(args[0]);
        gen.setGenerationDirPath(args[1]);
        gen.setPackageName(args[2]);
        // Any exception during generation, such as an unreadable file or an invalid argument
        // order, prints its trace and exits with status -1. Files already written for earlier
        // operations stay on disk.
        try {
            gen.generateAll();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        System.exit(0);
    }

    /**
     * Pads ids below 10000 to four digits, so 7 becomes "0007" and 42 becomes "0042", while 12345
     * prints in full. The same format builds both the file name and the class name, so the two
     * always match.
     */
    protected NumberFormat commandIdFormat = new DecimalFormat("0000");

    protected String wsdlPath = null;
    protected String generationDirPath = null;
    /**
     * Built from the converted path by setGenerationDirPath and used by getDispatcherFile, so that
     * setter must run before generateAll.
     */
    protected File generationDir = null;
    protected String packageName = null;

    public void setWsdlPath(String wsdlPath) {
        this.wsdlPath = wsdlPath;
    }

    public void setGenerationDirPath(String generationDirPath) {
        // Turns forward slashes into the platform separator: "gen/src" becomes "gen\src" on
        // Windows and is unchanged where the separator is already '/'.
        this.generationDirPath = replace(generationDirPath, '/', File.separatorChar);
        generationDir = new File(this.generationDirPath);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Generate direct dispatcher Java source files.
     */
    public void generateAll() throws Exception
    {
        Element root = _getWsdlRoot();

        Element portTypes[] = XPathUtil.selectElements(root, "portType");

        // A null result from the selection counts as no matches, so a file with no portType
        // elements writes nothing; the operation loop below treats a null result the same way.
        int portTypeCount = (portTypes == null ? 0 : portTypes.length);

        for (int i = 0; i != portTypeCount; ++i) {
            Element portType = portTypes[i];

            // These three hrmi attributes are read once per portType and shared by all of its
            // operations.
            String proxyRoleName = portType.getAttribute("hrmi:role");
            String proxyInterfaceName = portType.getAttribute("hrmi:server-interface");
            String proxyName = portType.getAttribute("hrmi:server");

            Element ops[] = XPathUtil.selectElements(portType, "operation");
            int opCount = (ops == null ? 0 : ops.length);

            for (int j = 0; j != opCount; ++j) {
                Element op = ops[j];

                String methodName = op.getAttribute("name");
                // A value of 0 is taken to mean the attribute is not a plain integer. The text is
                // then evaluated as a BeanShell expression, so "100 + 5" gives 105. If evaluation
                // throws, or the result is not an Integer, the exception is thrown on and no
                // dispatcher is written for it.
                int commandId = op.getIntAttribute("hrmi:command");
                if (commandId == 0) {
                	String expr = op.getAttribute("hrmi:command");
                	Interpreter interpreter = new Interpreter();
                	Integer ret = (Integer) interpreter.eval(expr);
                	commandId = ret.intValue();
				}
                // Parts keep their document order, and that order fixes both the argN numbering
                // and the argument order of the generated proxy call.
                Element inParams[] = XPathUtil.selectElements(op, "input/part");
                Element outParams[] = XPathUtil.selectElements(op, "output/part");

                generateDispatcherJavaFile(
                    commandId, proxyRoleName, proxyName, proxyInterfaceName, methodName,
                    inParams, outParams);

            }
        }
    }

    public Element _getWsdlRoot() throws Exception
    {
        Parser p = new ParserImpl();

        // The input path gets the same slash conversion as the output directory before it is
        // opened.
        String wsdlFilePath = replace(wsdlPath, '/', File.separatorChar);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(wsdlFilePath));
        // The stream is closed in finally, so a parse failure still releases the file handle while
        // the exception goes on to generateAll.
        try {
            p.parse(bis);
        } finally {
            bis.close();
        }

        return p.getDocumentElement();
    }

    /**
     * Check if file arguments are of valid order.
     */
    public void _checkValidArgOrder(Element[] params) throws InvalidArgumentOrderException
    {
        // Once a file-type param is seen the flag stays set, so every later param must also be a
        // file type. For example, types integer, file, file pass, while file, integer throws with
        // the whole array.
        boolean fileElementStarted = false;

        for (int i = 0; i < params.length; i++) {
            Element param = params[i];

            String type = param.getAttribute("type");
            if (!"hrmi:file".equals(type)
                && !"hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)
                && !"hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
                if (fileElementStarted == true)
                    throw new InvalidArgumentOrderException(params);
            }
            else
                fileElementStarted = true;
        }
    }

    /**
     * Generate direct dispatcher Java source file.
     */
    protected void generateDispatcherJavaFile(int commandId, String proxyRoleName, String proxyName,
        String proxyInterfaceName, String methodName, Element inParams[], Element outParams[])
        throws Exception
    {
        // File in-params add no holder below, so a plain in-param after one would be read from a
        // shifted index.
        _checkValidArgOrder(inParams);

        // Two operations with the same command id map to the same file name, so the later one
        // overwrites the earlier one.
        File dispFile = getDispatcherFile(commandId);

        FileWriter fw = new FileWriter(dispFile);
        PrintWriter pw = new PrintWriter(fw);

        pw.println("package " + packageName + ";");
        pw.println("");
        pw.println("import java.io.File;");
        pw.println("import java.util.List;");
        pw.println("import com.hs.frmwk.hnet.*;");
        pw.println("import com.hs.frmwk.hrmi.*;");
        pw.println("import com.hs.frmwk.hnet.transport.HNetTransport;");
        pw.println("import com.hs.frmwk.server.commands.CommandService;");
        pw.println("import com.hs.frmwk.server.commands.Dispatcher;");
        pw.println("");
        pw.println("public class DirectDispatcher" + commandIdFormat.format(commandId) + " implements Dispatcher {");
        pw.println("");
        pw.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectDispatcher" + commandIdFormat.format(commandId) + ".class);");
        pw.println("");
        pw.println("    public DirectDispatcher" + commandIdFormat.format(commandId) + " () {");
        pw.println("    }");
        pw.println("");
        pw.println("    private Object proxyObject;");
        pw.println("");
        pw.println("    public void setServiceProxyObject(Object proxyObject) {");
        pw.println("        this.proxyObject = proxyObject;");
        pw.println("    }");
        pw.println("");
        pw.println("    public Object getServiceProxyObject() {");
        pw.println("        return this.proxyObject;");
        pw.println("    }");
        pw.println("");
        pw.println("    public void dispatch(final HNetTransport trans, final CommandService service, byte commandMark) {");
        pw.println("        long t1 = 0L, t2 = 0L;");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t1 = System.currentTimeMillis();");
        pw.println("            logger.info(\"STARTS DISPATCHING: #" + commandIdFormat.format(commandId) + "\");");
        pw.println("        }");
        pw.println("");
        pw.println("        // argument definitions...");
        printInArgDefinitions(pw, inParams);
        printOutArgDefinitions(pw, inParams, outParams);

        pw.println("        // unmarshalling in-parameters...");
        // In the generated code the holders are added to the transport before receiveAll, and the
        // parsing step then reads each one back from the parameter list at the same index.
        printInParamAdditions(pw, inParams);

        pw.println("        trans.receiveAll(true);");
        pw.println("        List params = trans.getParamList();");

        printInArgParsings(pw, inParams);

        // The generated code clears the received parameters after the in-args have been copied out
        // and before the out-params are added for sending.
        pw.println("        trans.clearParams();");
        pw.println("        // calling proxy method...");
        // With an interface name the proxy variable is typed as that interface, otherwise as the
        // server class. In both cases, when no object has been injected, it falls back to a new
        // instance of the server class made with its no-arg constructor.
        if (proxyInterfaceName != null) {
            pw.println("        " + proxyInterfaceName + " proxy = null;");
        	pw.println("        if (proxyObject != null)");
        	pw.println("            proxy = ("+proxyInterfaceName+") proxyObject;");
        	pw.println("        else");
        	pw.println("            proxy = new " + proxyName + "();");
        }
        else {
            pw.println("        " + proxyName + " proxy = null;");
        	pw.println("        if (proxyObject != null)");
        	pw.println("            proxy = ("+proxyName+") proxyObject;");
        	pw.println("        else");
        	pw.println("            proxy = new " + proxyName + "();");
        }
        // The generated cast needs the injected object, or else the new server instance, to
        // implement HNetTransportAware; if it doesn't, dispatch fails with a ClassCastException at
        // run time.
        pw.println("        if (proxyObject != null)");
        pw.println("            ((HNetTransportAware) proxyObject).setTransport(trans);");
        pw.println("        else");
        pw.println("            ((HNetTransportAware) proxy).setTransport(trans);");
        printProxyInvoking(pw, methodName, inParams, outParams);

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
        // The PrintWriter is closed first so its buffered text is flushed into the FileWriter
        // before that is closed as well.
        pw.close();
        fw.close();
    }

    protected File getDispatcherFile(int commandId)
    {
        // Creates the directory and any missing parents. The boolean from mkdirs is not checked,
        // so a failure shows up only when the FileWriter cannot open the file.
        if (!generationDir.exists() || !generationDir.isDirectory())
            generationDir.mkdirs();

        return new File(generationDir, "DirectDispatcher" + commandIdFormat.format(commandId) + ".java");
    }

    /**
     * Writes one local declaration per in-part, named after its position. Primitive types are
     * declared with no value because the parsing step assigns them after receiveAll. Array,
     * string, file and object types are created here because the transport or the proxy uses the
     * object itself.
     */
    protected void printInArgDefinitions(PrintWriter pw, Element[] inParams)
    {
        int inParamCount = (inParams == null ? 0 : inParams.length);

        for (int i = 0; i != inParamCount; ++i) {
            Element param = inParams[i];
            String type = param.getAttribute("type");
            String defaultExpr = param.getAttribute("default");
            pw.print("        ");
            if ("xsd:byte".equals(type)) {
                pw.println("byte arg" + i + ";");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("char arg" + i + ";");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("boolean arg" + i + ";");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("short arg" + i + ";");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("int arg" + i + ";");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("long arg" + i + ";");
            }
            else if ("hrmi:[B".equals(type)) {
                // The array is sized from hrmi:length, so a length of 16 gives new byte[16].
                pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
            }
            else if ("hrmi:bytearray".equals(type)) {
                pw.println("ByteArrayHolder arg" + i + " = new ByteArrayHolder();");
            }
            else if ("hrmi:string".equals(type)) {
                // A positive hrmi:length selects a StringBuffer with that capacity, which the
                // parsing step later fills by append. Otherwise a plain String is declared and
                // later assigned.
                if (param.getIntAttribute("hrmi:length") > 0)
                    pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
                else
                    pw.println("String arg" + i + " = null;");
            }
            else if ("hrmi:file".equals(type)
                     || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // A default attribute is copied as-is as the initializer expression, so it must be
                // valid Java inside the generated class. The file is then linked to the transport
                // streams and marked multicast when the command mark equals MULTICAST_MARK.
                pw.println("HNetFile arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFile();"));
                pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
                pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
                pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else if ("hrmi:filearray".equals(type)) {
                pw.println("HNetFileArrayList arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFileArrayList();"));
                pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else if ("hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
                pw.println("HNetFileArrayList arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFileArrayList();"));
                pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            }
            else {
                // Any other type is used as a class name after the prefix. For example,
                // "hrmi:com.hs.frmwk.hnet.ReturnCode" declares a com.hs.frmwk.hnet.ReturnCode made
                // with its no-arg constructor, unless a default expression is given.
                pw.println(
                    getHrmiClassName(type) + " arg" + i
                    + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new " + getHrmiClassName(type) + "();")
                );
            }
        }
    }

    /**
     * Out-args are numbered after the in-args, so with two in-parts and one out-part the out-part
     * is arg2. Primitive types become Holder objects because the proxy writes its results into the
     * object it is passed.
     */
    protected void printOutArgDefinitions(PrintWriter pw, Element[] inParams, Element[] outParams)
    {
        int inParamCount = (inParams == null ? 0 : inParams.length);
        int outParamCount = (outParams == null ? 0 : outParams.length);

        for (int i = inParamCount; i != inParamCount + outParamCount; ++i) {
            Element param = outParams[i - inParamCount];
            String type = param.getAttribute("type");

            pw.print("        ");
            if ("xsd:byte".equals(type)) {
                pw.println("ByteHolder arg" + i + " = new ByteHolder();");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("CharHolder arg" + i + " = new CharHolder();");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("BooleanHolder arg" + i + " = new BooleanHolder();");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("ShortHolder arg" + i + " = new ShortHolder();");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("IntHolder arg" + i + " = new IntHolder();");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("LongHolder arg" + i + " = new LongHolder();");
            }
            else if ("hrmi:[B".equals(type)) {
            	pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
            }
            else if ("hrmi:bytearray".equals(type)) {
                pw.println("ByteArrayHolder arg" + i + " = new ByteArrayHolder();");
            }
            else if ("hrmi:string".equals(type)) {
                if (param.getIntAttribute("hrmi:length") > 0)
                    pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
                else
                    pw.println("StringHolder arg" + i + " = new StringHolder();");
            }
            else if ("hrmi:file".equals(type)
                     || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // Unlike in-params, out file params ignore any default expression and set no
                // multicast flag.
                pw.println("HNetFile arg" + i + " = new HNetFile();");
                pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
                pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
            }
            else if ("hrmi:filearray".equals(type)) {
                pw.println("HNetFileArrayList arg" + i + " = new HNetFileArrayList();");
            }
            else {
                // As with in-params, the type name after the prefix is used, but no default
                // expression is read here.
                pw.println(getHrmiClassName(type) + " arg" + i + " = new " + getHrmiClassName(type) + "();");
            }
        }
    }

    /**
     * Writes the trans.add calls that tell the transport what to receive, one per in-part in
     * order. Primitive and string types get a fresh holder whose value the parsing step reads
     * back. Byte-array and object types add the declared argument itself, or a holder wrapping it.
     */
    protected void printInParamAdditions(PrintWriter pw, Element[] inParams)
    {
        int inParamCount = (inParams == null ? 0 : inParams.length);

        for (int i = 0; i != inParamCount; ++i) {
            String type = inParams[i].getAttribute("type");

            if ("xsd:byte".equals(type)) {
                pw.println("        trans.add(new ByteHolder());");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("        trans.add(new CharHolder());");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("        trans.add(new BooleanHolder());");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("        trans.add(new ShortHolder());");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("        trans.add(new IntHolder());");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("        trans.add(new LongHolder());");
            }
            else if ("hrmi:[B".equals(type)) {
            	pw.println("        trans.add(new ByteArrayHolder(arg"+i+"));");
            }
            else if ("hrmi:bytearray".equals(type)) {
                pw.println("        trans.add(arg"+i+");");
            }            
            else if ("hrmi:string".equals(type)) {
                // A positive hrmi:length goes to the StringHolder constructor, so 32 gives new
                // StringHolder(32).
                if (inParams[i].getIntAttribute("hrmi:length") > 0)
                    pw.println("        trans.add(new StringHolder("+inParams[i].getIntAttribute("hrmi:length")+"));");
                else
                    pw.println("        trans.add(new StringHolder());");
            }
            else if ("hrmi:file".equals(type)
            		 || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)
                     || "hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)
                     || "hrmi:com.hs.frmwk.hnet.HNetMarshalArrayList".equals(type)) {
                // Do nothing...
                ;
            }
            else
                pw.println("        trans.add(arg"+i+");");
        }
    }

    /**
     * Only primitive and string in-parts need a copy step: each reads the holder at the same index
     * i from the received parameter list. The other types were added as the argument objects
     * themselves, so no assignment is written for them.
     */
    protected void printInArgParsings(PrintWriter pw, Element[] inParams)
    {
        int inParamCount = (inParams == null ? 0 : inParams.length);

        for (int i = 0; i != inParamCount; ++i) {
            String type = inParams[i].getAttribute("type");
            if ("xsd:byte".equals(type)) {
                pw.println("        arg" + i + " = ((ByteHolder) params.get(" + i + ")).getValue();");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                pw.println("        arg" + i + " = ((CharHolder) params.get(" + i + ")).getValue();");
            }
            else if ("xsd:boolean".equals(type)) {
                pw.println("        arg" + i + " = ((BooleanHolder) params.get(" + i + ")).getValue();");
            }
            else if ("xsd:short".equals(type)) {
                pw.println("        arg" + i + " = ((ShortHolder) params.get(" + i + ")).getValue();");
            }
            else if ("xsd:integer".equals(type)) {
                pw.println("        arg" + i + " = ((IntHolder) params.get(" + i + ")).getValue();");
            }
            else if ("xsd:long".equals(type)) {
                pw.println("        arg" + i + " = ((LongHolder) params.get(" + i + ")).getValue();");
            }        
            else if ("hrmi:string".equals(type)) {
                if (inParams[i].getIntAttribute("hrmi:length") > 0)
                    pw.println("        arg" + i + ".append(((StringHolder) params.get(" + i + ")).getValue());");
                else
                    pw.println("        arg" + i + " = ((StringHolder) params.get(" + i + ")).getValue();");
            }
        }
    }

    /**
     * Writes a single call to the proxy method that passes every argument in order. For method foo
     * with one in-part and one out-part it writes "proxy.foo ( arg0 ,arg1);".
     */
    protected void printProxyInvoking(PrintWriter pw, String methodName,
                                      Element[] inParams, Element[] outParams)
    {
        pw.print("        proxy." + methodName + " ( ");

        int paramCount = (inParams == null ? 0 : inParams.length) + (outParams == null ? 0 : outParams.length);
        // In-parts are copied before out-parts so that index i in allParams matches the name argi
        // used by the declaration helpers.
        Element[] allParams = new Element[paramCount];

        int j = 0;
        if (inParams != null) {
            for (int i = 0; i < inParams.length; i++)
                allParams[j++] = inParams[i];
        }
        if (outParams != null) {
            for (int i = 0; i < outParams.length; i++)
                allParams[j++] = outParams[i];
        }

        for (int i = 0; i != paramCount; ++i) {
            if (0 != i)
                pw.print(" ,");
            String type = allParams[i].getAttribute("type");
            // A bytearray param is declared as a ByteArrayHolder. For an in-param the proxy
            // receives its value; an out-param is passed as the holder, which the proxy fills.
            if ("hrmi:bytearray".equals(type) && null != inParams && i < inParams.length)
                pw.print("arg" + i +".getValue()");
            else
                pw.print("arg" + i);
        }

        pw.println(");");
    }

    /**
     * Writes the result-sending block, which the generated code runs only when the command mark
     * equals SYNC_COMMAND_MARK, so nothing is sent back for any other mark. canContinue starts
     * true and guards every add.
     */
    protected void printOutSendings(PrintWriter pw, Element[] inParams, Element[] outParams)
    {
        int inParamCount = (inParams == null ? 0 : inParams.length);
        int outParamCount = (outParams == null ? 0 : outParams.length);

        pw.println("        boolean canContinue = true;");
        pw.println("        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {");

        for (int i = inParamCount; i != inParamCount + outParamCount; ++i) {
            String type = outParams[i - inParamCount].getAttribute("type");
            int len = outParams[i - inParamCount].getIntAttribute("hrmi:length");
            // A positive hrmi:length wraps the buffer's text with that length, so 64 gives new
            // StringHolder(argi.toString(), 64).
            if ("hrmi:string".equals(type) && len > 0)
                pw.println("            if (canContinue) trans.add(new StringHolder(arg"+i+".toString(), " + len +"));");
            else if ("hrmi:[B".equals(type))
                pw.println("            if (canContinue) trans.add(new ByteArrayHolder(arg"+i+"));");
            else if ("hrmi:bytearray".equals(type))
                pw.println("            if (canContinue) trans.add(arg"+i+");");
            else
                pw.println("            if (canContinue) trans.add(arg"+i+");");
            // a return code may stop the remaining out-parameters from being sent
            if ("com.hs.frmwk.hnet.ReturnCode".equals(getHrmiClassName(type))) {
                // The index suffix keeps the variable names apart when one operation has several
                // return codes. The return code's own add is written before this check, so it is
                // still sent when it stops the rest. For example, with outs ReturnCode then
                // string, an rc that is neither 0 nor SUCCESS_SUCCESS under FAULT_SKIP_NEXT_PARAMS
                // sends only the return code.
                pw.println("            int rc"+i+" = arg"+i+".getValue();");
                pw.println("            int faultAction"+i+" = arg"+i+".getFaultActionOption();");
                pw.println("            if (faultAction"+i+" == ReturnCode.FAULT_SKIP_NEXT_PARAMS) {");
                pw.println("                canContinue = (0 == rc"+i+" || ReturnCode.SUCCESS_SUCCESS == rc"+i+");");
                pw.println("            }");
            }
        }
        
        // sendAll is written after the loop, so in the sync branch it runs even when canContinue
        // became false, and it sends whatever was added up to that point.
        pw.println("            trans.sendAll();");
        pw.println("        }");
    }

    protected String getHrmiClassName(String hrmiFQN)
    {
        // Keeps only the text after the first colon: "hrmi:java.util.Date" gives "java.util.Date",
        // and a type with no colon is returned unchanged.
        int offset = hrmiFQN.indexOf(':');
        return (-1 != offset ? hrmiFQN.substring(offset + 1) : hrmiFQN);
    }

    /**
     * Replaces every occurrence of find, so "a/b/c" with '/' changed to '\' gives "a\b\c". When
     * there is no match, the source string itself is returned with no copy made.
     */
    protected static String replace(String source, char find, char replace)
    {
        int offset = source.indexOf(find);
        if (-1 != offset) {
            int start = 0;
            StringBuffer sb = new StringBuffer(source);
            while (-1 != offset) {
                sb.setCharAt(offset, replace);
                start = offset + 1;
                // Searching the unchanged source is enough because only the buffer is edited, and
                // each found position in the source is the same position in the buffer.
                offset = source.indexOf(find, start);
            }
            return sb.toString();
        }
        else
            return source;
    }    
}
