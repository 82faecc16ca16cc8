/*
 * Generates Java sources from a WSDL document. generate() parses it, walks its portType elements
 * and, for each one, calls the subclass hooks in a fixed order: interface, server interface, stub,
 * proxy. Finally it writes the .jws class itself. Before each file it moves baseDirectory with
 * useDirectoryOf, so a hook must write into baseDirectory as it stands when called. printArguments
 * is the subclass's signature writer, which generateJws reuses, and printOutParamToArgAddition is
 * a helper offered to subclass stub code.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base of the WSDL code generators. generate() reads the WSDL document and, for the portType
 * named by portTypeName or for every portType, writes the files its modes ask for. The class
 * names come from the portType's attributes:
 * <ul>
 * <li>hrmi:interface, the client interface (interface mode) that the stub implements;</li>
 * <li>hrmi:server-interface, the server interface (server interface mode), written only where
 * the attribute is set;</li>
 * <li>hrmi:stub, the client stub (stub mode);</li>
 * <li>hrmi:server, the proxy (proxy mode), the class the server calls; it implements the server
 * interface, or the client interface when the portType names none.</li>
 * </ul>
 * The subclass writes these four kinds of source; this class writes the jws mode's web-service
 * class itself. Each file goes into baseDirectory, which is the base directory path (the working
 * folder when none is given), or in hierarchy mode the folders of the class's package under it.
 */
public abstract class WsdlToJava
{
    protected String	wsdlPath = null;
    /**
     * Null means every portType is generated; otherwise only the portType with this name is.
     */
    protected String	portTypeName = null;
    protected boolean	verboseMode = false;
    /**
     * Each mode flag turns on one kind of output; any combination is allowed, and each flag is
     * checked on its own for every portType.
     */
    protected boolean	interfaceMode = false;
    protected boolean	serverInterfaceMode = false;
    protected boolean	stubMode = false;
    protected boolean	proxyMode = false;
    protected boolean	jwsMode = false;
    protected boolean	hierarchyMode = false;
    /**
     * The folder the next file is written into; generate() sets it before each file.
     */
    protected File		baseDirectory = new File(".");
    /**
     * This stays fixed after construction, and baseDirectory is recomputed from it before each
     * file, so one package's folder never carries over into the next.
     */
    private File		rootDirectory = new File(".");

    public WsdlToJava()
    {
    }

    public WsdlToJava(String	wsdlPath,
                      String	portTypeName,
                      boolean	verboseMode,
                      boolean	interfaceMode,
                      boolean	serverInterfaceMode,
                      boolean	stubMode,
                      boolean	proxyMode,
                      boolean	jwsMode,
                      String	baseDirPath,
                      boolean	hierarchyMode)
    {
        this.wsdlPath = wsdlPath;
        this.portTypeName = portTypeName;
        this.verboseMode = verboseMode;
        this.interfaceMode = interfaceMode;
        this.serverInterfaceMode = serverInterfaceMode;
        this.stubMode = stubMode;
        this.proxyMode = proxyMode;
        this.jwsMode = jwsMode;
        this.hierarchyMode = hierarchyMode;
        // A null path keeps the working folder as the root.
        if (null != baseDirPath) {
            rootDirectory = new File(baseDirPath);
        }
        baseDirectory = rootDirectory;
    }

    /**
     * Each hook writes one source into baseDirectory as set just before the call and returns the
     * written File, which generate() reports in verbose mode.
     */
    protected abstract File	generateInterface(String interfaceName, Element []operations) throws Exception;

    protected abstract File	generateServerInterface(String interfaceName, Element []operations) throws Exception;

    protected abstract File	generateStub(String interfaceName, String stubName, Element []operations) throws Exception;

    protected abstract File	generateProxy(String interfaceName, String proxyName, Element []operations) throws Exception;

    /**
     * Writes an operation's parameter list as the client interface declares it.
     */
    protected abstract void	printArguments(PrintWriter out, Element operation);

    /**
     * Parses the WSDL document and writes the files of every selected portType.
     */
    public void	generate() throws Exception
    {
        Parser				parser = new ParserImpl();
        BufferedInputStream	in = new BufferedInputStream(new FileInputStream(wsdlPath));
        try {
            parser.parse(in);
        } finally {
            in.close();
        }

        Element []	portTypes = XPathUtil.selectElements(parser.getDocumentElement(), "portType");
        // Every matching portType writes its files in the same call, so without a name filter
        // several portTypes may write into the same folders.
        for (int i = 0; i != portTypes.length; i++) {
            Element	portType = portTypes[i];
            String	name = portType.getAttribute("name");
            if (null != portTypeName && !portTypeName.equals(name)) {
                continue;
            }

            Element []	operations = XPathUtil.selectElements(portType, "operation");
            // A missing attribute reads as null, which both the server-interface test and the
            // proxy's choice of interface below depend on.
            String		interfaceName = portType.getAttribute("hrmi:interface");
            String		serverInterfaceName = portType.getAttribute("hrmi:server-interface");
            String		stubName = portType.getAttribute("hrmi:stub");
            String		proxyName = portType.getAttribute("hrmi:server");

            if (interfaceMode) {
                useDirectoryOf(interfaceName);
                reportWritten(generateInterface(interfaceName, operations));
            }
            if (serverInterfaceMode && null != serverInterfaceName) {
                useDirectoryOf(serverInterfaceName);
                reportWritten(generateServerInterface(serverInterfaceName, operations));
            }
            if (stubMode) {
                useDirectoryOf(stubName);
                reportWritten(generateStub(interfaceName, stubName, operations));
            }
            if (proxyMode) {
                useDirectoryOf(proxyName);
                reportWritten(generateProxy(null != serverInterfaceName ? serverInterfaceName : interfaceName,
                                            proxyName, operations));
            }
            if (jwsMode) {
                // The .jws class is in the default package, so it always goes to the root folder.
                // The reset is needed because the last useDirectoryOf may have moved baseDirectory
                // into a package folder.
                baseDirectory = rootDirectory;
                baseDirectory.mkdirs();
                reportWritten(generateJws(portType, stubName, operations));
            }
        }
    }

    /**
     * Writes the portType's name.jws, a class of the default package with one public method per
     * public operation, taking the client interface's parameters and calling the same method of a
     * new stub. An operation with a return element returns the stub's result as an Object.
     */
    protected File	generateJws(Element portType, String stubName, Element []operations) throws IOException
    {
        String		name = portType.getAttribute("name");
        File		file = new File(baseDirectory, name + ".jws");
        // FileWriter replaces any existing file of that name.
        PrintWriter	out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("import com.hs.frmwk.hnet.*;");
        // The imports text is copied verbatim, so it must already consist of complete import
        // statements.
        String	imports = portType.getChildText("imports");
        if (null != imports) {
            out.println(imports);
        }
        out.println("");
        out.println("public class " + name);
        out.println("{");
        for (int i = 0; i != operations.length; i++) {
            Element	e = operations[i];
            String	visibility = e.getAttribute("visibility");
            // An operation with no visibility attribute counts as public.
            if (null != visibility && !"public".equals(visibility)) {
                continue;
            }
            boolean	hasReturn = null != XPathUtil.selectSingleElement(e, "return");
            // Example: an operation echo with a return element, visible input part msg, visible
            // output part reply and stub com.x.EchoStub gives "public Object echo (...)". Its body
            // is "return new com.x.EchoStub().echo(msg, reply);".
            out.print("    public " + (hasReturn ? "Object " : "void ") + e.getAttribute("name") + " (");
            printArguments(out, e);
            out.println(")");
            out.println("    {");
            // The call passes arguments by part name, so printArguments must declare the
            // parameters under those same names.
            out.print("        " + (hasReturn ? "return " : "") + "new " + stubName + "()." + e.getAttribute("name") + "(");
            // the arguments are the visible parts, inputs first, as in the signature
            Element [][]	parts = { XPathUtil.selectElements(e, "input/part"), XPathUtil.selectElements(e, "output/part") };
            // The separator stays empty until the first visible part is printed, so no comma
            // precedes it.
            String			separator = "";
            for (int j = 0; j != parts.length; j++) {
                for (int k = 0; k != parts[j].length; k++) {
                    // Only an explicit visible="false" hides a part; a missing attribute counts as
                    // visible.
                    if (!"false".equals(parts[j][k].getAttribute("visible"))) {
                        out.print(separator + parts[j][k].getAttribute("name"));
                        separator = ", ";
                    }
                }
            }
            out.println(");");
            out.println("    }");
            out.println("");
        }
        out.println("}");
        out.close();

        return file;
    }

    /**
     * Writes, for the stub, what copies received output values into arguments that the received
     * holders are not: a string with hrmi:length is appended to its StringBuffer argument, and a
     * byte array is copied into its byte [] argument. Parts follow the same when rules as
     * printOutParamAddition. The holders are found by part name, so this works after every
     * receive round.
     */
    protected void	printOutParamToArgAddition(PrintWriter out, Element [] outParts)
    {
        // A null array is treated as having no parts.
        int		outPartCount = null != outParts ? outParts.length : 0;
        for (int i = 0; i != outPartCount; i++) {
            Element	part = outParts[i];
            String	partName = part.getAttribute("name");
            String	type = part.getAttribute("type");
            String	when = part.getAttribute("when");
            if (null != when) {
                when = when.trim();
            }
            // A non-empty when expression becomes an if guard on the generated line; an absent or
            // blank one leaves the line unconditional.
            String	guard = (null != when && !"".equals(when)) ? "if (" + when + ") " : "";

            // A when that reads exactly false after trimming drops the part from the generated
            // code.
            if ("false".equals(when)) {
                continue;
            }
            // A string part without a positive hrmi:length gets no copy line, and types other than
            // string and bytearray are skipped.
            if ("hrmi:string".equals(type) && part.getIntAttribute("hrmi:length") > 0) {
                out.println("                " + guard + partName + ".append(((StringHolder) trans.getParam(\"" + partName + "\")).getValue());");
            } else if ("hrmi:bytearray".equals(type)) {
                // The copy stops at the shorter array. Ten received bytes copied into a 4-byte
                // argument copy 4; three copied into a 4-byte argument leave its last byte as it
                // was.
                out.println("                " + guard + "{ byte [] received = ((ByteArrayHolder) trans.getParam(\"" + partName + "\")).getValue(); "
                            + "System.arraycopy(received, 0, " + partName + ", 0, Math.min(received.length, " + partName + ".length)); }");
            }
        }
    }

    /**
     * Returns the package part of a qualified class name: "example.Echo" gives "example", a name
     * without a dot gives "".
     */
    protected String	getPackageName(String qualifiedName)
    {
        int	offset = qualifiedName.lastIndexOf('.');
        return -1 != offset ? qualifiedName.substring(0, offset) : "";
    }

    /**
     * Returns the class part of a qualified class name: "example.Echo" gives "Echo".
     */
    protected String	getClassName(String qualifiedName)
    {
        // Without a dot, lastIndexOf gives -1, so the substring starts at 0 and the whole name is
        // returned.
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    /**
     * Strips everything up to the first colon, so "hrmi:com.x.Foo" becomes "com.x.Foo". A name
     * without a colon is returned unchanged.
     */
    protected String	getHrmiClassName(String hrmiFQN)
    {
        // Only the first colon counts: "a:b:c" becomes "b:c".
        int	offset = hrmiFQN.indexOf(':');
        return -1 != offset ? hrmiFQN.substring(offset + 1) : hrmiFQN;
    }

    /**
     * Prints the prompt on standard output and returns the next line read, or null at the end of
     * the input.
     */
    protected static String	getLineInputWithPrompt(BufferedReader reader, String prompt) throws IOException
    {
        System.out.print(prompt);
        // The flush is needed because print ends no line, and the prompt must show before readLine
        // blocks.
        System.out.flush();
        return reader.readLine();
    }

    /**
     * Sets baseDirectory for the class: the base directory, or in hierarchy mode the folders of
     * the class's package under it, creating them when missing.
     */
    private void	useDirectoryOf(String className)
    {
        // Example: "com.x.Foo" in hierarchy mode gives root/com/x, while a class without a package
        // gives the root itself.
        baseDirectory = hierarchyMode
            ? new File(rootDirectory, getPackageName(className).replace('.', File.separatorChar))
            : rootDirectory;
        // Folders that already exist are left as they are; mkdirs creates only what is missing.
        baseDirectory.mkdirs();
    }

    /**
     * Prints the file's path in verbose mode.
     */
    private void	reportWritten(File file)
    {
        if (verboseMode) {
            System.out.println("Generated: " + file.getPath());
        }
    }
}
