/*
 * Generates Java source files from an XML description of operations, building on the WsdlToJava
 * generator. Each operation element supplies a name, a visibility, a throws clause, an optional
 * return child, and input/part and output/part children. From these the generators print a client
 * interface, a server interface, a transport-based stub and a proxy skeleton into baseDirectory.
 * Shared helpers turn xsd: and hrmi: type strings into Java types, holder types and transport add
 * calls. printInvisibleArguments also stores the return variable name on the operation element,
 * and generateStub reads it back later for the return statement, so the two calls must run in that
 * order. main takes settings from command-line flags, or prompts on standard input when no WSDL
 * path is given, and then calls generate.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Replaces the code emitters of WsdlToJava while keeping its settings and driver. The emitted
 * sources refer to BfStubBase, BfProxyBase, HNetTransport and the hnet holder classes, so those
 * must be on the classpath wherever the output is compiled.
 */
public class BizflowWsdlToJava extends WsdlToJava
{
    public BizflowWsdlToJava()
    {
    }

    /**
     * Passes every mode flag and the base directory straight to WsdlToJava. main builds an
     * instance either from parsed options or from answers typed at the prompts.
     */
    public BizflowWsdlToJava(String		wsdlPath,
                             String		portTypeName,
                             boolean	verboseMode,
                             boolean	interfaceMode,
                             boolean	serverInterfaceMode,
                             boolean	stubMode,
                             boolean	proxyMode,
                             boolean	jwsMode,
							 String		baseDirPath,
							 boolean	hierarchyMode)
    {
        super(wsdlPath, portTypeName, verboseMode, interfaceMode,
              serverInterfaceMode, stubMode, proxyMode, jwsMode, baseDirPath, hierarchyMode);
    }

    /**
     * Writes a public interface holding one abstract method per operation whose visibility is
     * public, and returns the file written.
     */
    protected File	generateInterface(String interfaceName, Element []operations) throws Exception
    {
        String		packageName = getPackageName(interfaceName);
        String		className = getClassName(interfaceName);
        // The file is placed directly under baseDirectory and named after the simple class name.
        // The package name is only printed into the source here; it is not turned into
        // subdirectories by this method.
        File		file = new File(baseDirectory, className + ".java");
        PrintWriter	out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        // Imports and javadoc are taken from the parent of the first operation, so all operations
        // are treated as siblings under one parent. With an empty operations array, operations[0]
        // throws and this catch swallows it, so the header just gets no extra imports or javadoc.
        try {
            String	imports = operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }

        out.println("");
        try {
            String	javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public interface " + className);
        out.println("{");

		for (int i = 0; i != operations.length; i++) {
    		Element	e = operations[i];
        	String	operationName = e.getAttribute("name");
        	// A missing visibility attribute counts as public. Any other value keeps the operation
        	// out of the interface entirely, yet generateStub still emits that operation using the
        	// given modifier.
        	String	visibility = null == e.getAttribute("visibility") ? "public" : e.getAttribute("visibility");
        	Element	retElem = XPathUtil.selectSingleElement(e, "return");
        	// getReturnType yields void when the operation has no return child, so such methods
        	// are declared void here and in the stub.
        	String	returnType = getReturnType(retElem);
        	String	exceptions = e.getAttribute("throws");

        	if ("public".equals(visibility)) {
        		try {
	        		String	javadoc = e.getChildText("javadoc");
	        		if (null != javadoc) {
		            	out.println(javadoc);
	        		}
	        	} catch (Exception ex) { }
        		out.print("    public " + returnType + " " + operationName + " (");
        		// The two-argument overload passes checkVisible true, so parts marked
        		// visible="false" are left out of the signature. The stub declares them as local
        		// variables instead, through printInvisibleArguments.
        		printArguments(out, e);
        		out.print(")");
        		// The throws attribute is copied verbatim, so a value such as
        		// "java.io.IOException, HNetException" must already be valid Java throws-list
        		// text.
        		if (null != exceptions) {
	        		out.print(" throws " + exceptions);
        		}
	        	out.println(";");
        	}
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     * Writes the server-side interface. It follows generateInterface except for how method
     * signatures are built.
     */
    protected File	generateServerInterface(String interfaceName, Element []operations) throws Exception
    {
        String		packageName = getPackageName(interfaceName);
        String		className = getClassName(interfaceName);
        File		file = new File(baseDirectory, className + ".java");
        PrintWriter	out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        try {
            String	imports = operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }

        out.println("");
        try {
            String	javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public interface " + className);
        out.println("{");

		for (int i = 0; i != operations.length; i++) {
    		Element	e = operations[i];
        	String	operationName = e.getAttribute("name");
        	String	visibility = null == e.getAttribute("visibility") ? "public" : e.getAttribute("visibility");
        	String	exceptions = e.getAttribute("throws");

        	if ("public".equals(visibility)) {
        		try {
	        		String	javadoc = e.getChildText("javadoc");
	        		if (null != javadoc) {
		            	out.println(javadoc);
	        		}
	        	} catch (Exception ex) { }
        		// Server methods are always void, whatever the return element says. printArguments
        		// runs with checkVisible false, so hidden parts still appear as parameters. For
        		// example, a hidden input xsd:integer id and an output xsd:integer count give
        		// "void op (int id, IntHolder count)".
        		out.print("    public void " + operationName + " (");
        		printArguments(out, e, false);
        		out.print(")");
        		if (null != exceptions) {
	        		out.print(" throws " + exceptions);
        		}
	        	out.println(";");
        	}
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     * Writes a stub class extending BfStubBase and implementing the interface. Each method either
     * pastes inline code or marshals its inputs onto a transport, sends them, and unmarshals the
     * outputs.
     */
    protected File	generateStub(String interfaceName, String stubName, Element []operations) throws Exception
    {
        String		packageName = getPackageName(stubName);
        String		className = getClassName(stubName);
        File		file = new File(baseDirectory, className + ".java");
        PrintWriter	out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");
        // The interface is imported by its full name, so the implements clause below can use only
        // the simple name that getClassName returns.
        out.println("import " + interfaceName + ";");
        try {
            String	imports = operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }

        out.println("");
        try {
            String	javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public class " + className + " extends BfStubBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");

        out.println("    public " + className + "()");
        out.println("    {");
        out.println("        super();");
        out.println("    }");
        out.println("");

		for (int i = 0; i != operations.length; i++) {
    		Element	e = operations[i];

        	String	operationName = e.getAttribute("name");
        	// The hrmi:command attribute is printed unquoted into setCommandId below, so it must
        	// be Java int expression text.
        	String	commandId = e.getAttribute("hrmi:command");
        	String	visibility = null == e.getAttribute("visibility") ? "public" : e.getAttribute("visibility");
        	Element	retElem = XPathUtil.selectSingleElement(e, "return");
        	String	returnType = getReturnType(retElem);
        	String	exceptions = e.getAttribute("throws");

    		try {
        		String	javadoc = e.getChildText("javadoc");
        		if (null != javadoc) {
	            	out.println(javadoc);
        		}
        	} catch (Exception ex) { }
        	// Unlike the interface emitters, this prints the operation's own visibility. An
        	// operation with visibility="protected" therefore becomes a protected stub method that
        	// the interface does not declare.
        	out.print("    " + visibility + " " + returnType + " " +
    			      operationName + " (");
        	printArguments(out, e);
        	out.print(")");
        	if (null != exceptions) {
	        	out.println(" throws " + exceptions);
        	}
        	out.println("    {");
            // When prototype="true", the method body is only the inline-impl text, and none of the
            // transport code is generated. If that element or its text is missing, the body is
            // empty, which compiles only for void methods.
            if ("true".equals(e.getAttribute("prototype"))) {
                Element	inlineImpl = XPathUtil.selectSingleElement(e, "inline-impl");
                if (null != inlineImpl) {
	                String	inlineCodes = inlineImpl.getText();
	                if (null != inlineCodes) {
	                    out.println("");
	                    out.println(inlineCodes);
	                }
	            }
                out.println("");
                out.println("    }");
            } else {
	        	// This must come before the validation code and the transport calls. It declares
	        	// the hidden parameters and the return variable those calls refer to, and it sets
	        	// the .return attributes that are checked at the end of this method.
	        	printInvisibleArguments(out, e);

	        	Element	validationElem = XPathUtil.selectSingleElement(e, "input/validation");
	        	// Validation text is inserted raw as Java statements. When no input/validation
	        	// element exists, an empty string is printed, leaving only a blank indented line.
	        	String	validationCode = null != validationElem ? validationElem.getText() : "";
	        	out.println("        " + validationCode);

	        	out.println("");
	        	out.println("        try {");
	        	out.println("            HNetTransport trans = createTransport();");
	        	out.println("");
	        	out.println("            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {");
	        	out.println("                throw new java.net.ProtocolException(\"Invalid transport\");");
	        	out.println("            }");
	        	out.println("");
	        	// At runtime, a commandId attribute found in TransportContext takes precedence
	        	// over the hrmi:command value fixed at generation time. Any failure while reading
	        	// it is ignored, so the fixed value is used instead.
	        	out.println("            Integer contextCommandId = null;");
	        	out.println("            try {");
	        	out.println("                contextCommandId = (Integer) TransportContext.getAttribute(\"commandId\");");
	        	out.println("            } catch (Exception ge) { }");
	        	out.println("            if (null != contextCommandId) {");
	        	out.println("                trans.setCommandId(contextCommandId.intValue());");
	        	out.println("            } else {");
	        	out.println("                trans.setCommandId(" + commandId + ");");
	        	out.println("            }");

	        	Element []	inParts = XPathUtil.selectElements(e, "input/part");
	        	int			inParamCount = null != inParts ? inParts.length : 0;
	        	// printInParamAddition is skipped when there are no input parts, so no add calls
	        	// are generated for that operation.
	        	if (inParamCount > 0) {
		        	printInParamAddition(out, inParts);
	        	}
	        	out.println("            trans.sendAll(true);");
	        	out.println("");
	        	// Acknowledgement and outputs are only read when the connection source reports
	        	// TCP. On any other connection, the generated method sends and then goes straight
	        	// to releasing the transport.
	        	out.println("            if (getConnectionSource().isViaTcp()) {");
	        	out.println("                receiveAck();");
	        	out.println("");
	        	Element		outputElem = XPathUtil.selectSingleElement(e, "output");
	        	// unmarshalEach="true" on the output element changes how outputs are read. Instead
	        	// of registering all output parts and receiving once, each part gets its own
	        	// clear, add and receive cycle.
	        	boolean		unmarshalEach = null != outputElem && "true".equals(outputElem.getAttribute("unmarshalEach"));
	        	Element []	outParts = XPathUtil.selectElements(e, "output/part");
	        	int			outParamCount = null != outParts ? outParts.length : 0;
	        	if (outParamCount > 0) {
		        	out.println("                receiveHeaders();");
		        	if (!unmarshalEach) {
		        		out.println("                trans.clearParams();");
			        	printOutParamAddition(out, outParts);
			        	out.println("                trans.receiveAll();");
			        	printOutParamToArgAddition(out, outParts);
		        	} else {
			        	// Each part is registered alone, and receiveAll runs only if something was
			        	// actually added. A part whose when guard is false at runtime therefore
			        	// adds nothing, and no receive is attempted for it. For example, two
			        	// output parts give two clearParams/add/receive blocks, followed by one
			        	// copy step for both.
			        	for (int k = 0; k < outParts.length; k++) {
		        			out.println("                trans.clearParams();");
			        		printOutParamAddition(out, new Element [] { outParts[k] });
			        		out.println("                if (trans.getParamCount() > 0) trans.receiveAll();");
			        	}
			        	printOutParamToArgAddition(out, outParts);
		        	}
	        	}
	        	out.println("            }");
	        	// Any exception inside the transport block is handed to handleException from
	        	// BfStubBase. The finally clause releases the transport on every path, including
	        	// the error path.
	        	out.println("        } catch (Exception e) {");
	        	out.println("            handleException(e);");
	        	out.println("        } finally {");
	        	out.println("            releaseTransport();");
	        	out.println("        }");

	        	validationElem = XPathUtil.selectSingleElement(e, "output/validation");
	        	validationCode = null != validationElem ? validationElem.getText() : "";
	        	out.println("        " + validationCode);

		        out.println("");
		        // These attributes exist only if printInvisibleArguments found a return element on
		        // this operation. The key is prefixed with the runtime class name, so a subclass
		        // reads and writes its own keys consistently.
		        if (e.getAttribute(getClass().getName() + ".return") != null) {
		        	if (null != e.getAttribute(getClass().getName() + ".return.expr")) {
		        		// Example: a return element with name="result" and expr="res.getValue()"
		        		// produces "result = res.getValue();" followed by "return result;".
		        		// Without expr, only the return statement is printed, returning the
		        		// declared local with its default value.
		        		out.println("        " + e.getAttribute(getClass().getName() + ".return") + " = " + e.getAttribute(getClass().getName() + ".return.expr") + ";");
		        		out.println("");
		        	}
		        	out.println("        return " + e.getAttribute(getClass().getName() + ".return") + ";");
		        }
	        	out.println("    }");
	        	out.println("");
            }
		}

		out.println("}");
        out.close();

        return file;
    }

    /**
     * Writes a skeleton class extending BfProxyBase with empty void methods. Unlike the other
     * emitters, it prints no imports or javadoc taken from the operation parent.
     */
    protected File	generateProxy(String interfaceName, String proxyName, Element []operations) throws Exception
    {
        String		packageName = getPackageName(proxyName);
        String		className = getClassName(proxyName);
        File		file = new File(baseDirectory, className + ".java");
        PrintWriter	out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import " + interfaceName + ";");
        out.println("");
        out.println("public class " + className + " extends BfProxyBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");
        // The generated proxy gets a log4j Logger keyed by its own class, so the generated code
        // needs log4j on the classpath.
        out.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(" + className + ".class);");

		for (int i = 0; i != operations.length; i++) {
    		Element	e = operations[i];
        	String	operationName = e.getAttribute("name");

    		// Every operation is emitted regardless of visibility, and every part is included,
    		// just as the server interface does. This keeps the proxy's void methods matching the
    		// server interface signatures.
    		out.print("    public void " + operationName + " (");
        	printArguments(out, e, false);
        	out.println(")");
        	out.println("    {");
	    	out.println("        // Add codes here!!");
        	out.println("    }");
        	out.println("");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     * Maps the type attribute of a return element to a Java type name, and returns void when the
     * element is absent.
     */
    protected static String	getReturnType(Element retElem)
    {
    	String	returnType = "void";

    	if (null != retElem) {
            String	type = retElem.getAttribute("type");
            // Types with the xsd: prefix map to Java primitives or String where named. Any other
            // xsd: type keeps its local name, so "xsd:float" becomes "float" through substring(4).
            if (type.startsWith("xsd:")) {
                if (type.equals("xsd:unsignedByte")) {
                    returnType = "char";
                } else if ("xsd:integer".equals(type)) {
                    returnType = "int";
                } else if (type.equals("xsd:string")) {
                    returnType = "String";
                } else {
                    returnType = type.substring(4);
                }
            } else if (type.startsWith("hrmi:")) {
                if (type.equals("hrmi:com.hs.frmwk.hnet.BooleanHolder")) {
                    returnType = "boolean";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.ByteHolder")) {
                    returnType = "byte";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.CharHolder")) {
                    returnType = "char";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.IntHolder")) {
                    returnType = "int";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.LongHolder")) {
                    returnType = "long";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.ShortHolder")) {
                    returnType = "short";
                } else if (type.equals("hrmi:string")) {
                    returnType = "String";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.StringHolder")) {
                    returnType = "String";
                } else if (type.equals("hrmi:bytearray")) {
                    returnType = "byte []";
                } else if (type.equals("hrmi:file")) {
                    returnType = "HNetFile";
                } else if (type.equals("hrmi:filearray")) {
                    returnType = "HNetFileArrayList";
                } else {
                    returnType = type.substring(5);
                }
            } else {
                // Only the xsd: and hrmi: prefixes are accepted. Any other type string stops
                // generation with this exception.
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }

        return returnType;
    }

    /**
     * Prints the operation's parameter list with parts marked visible="false" left out.
     */
    protected void	printArguments(PrintWriter out, Element element)
    {
    	printArguments(out, element, true);
    }

    /**
     * Prints the comma-separated parameter list: input parts first, then output parts, in document
     * order. With checkVisible false, hidden parts are included as well.
     */
    protected void	printArguments(PrintWriter out, Element element, boolean checkVisible)
    {
        Element []	inParts = XPathUtil.selectElements(element, "input/part");
        Element []	outParts = XPathUtil.selectElements(element, "output/part");
        int			inPartCount = null != inParts ? inParts.length : 0;
        int			outPartCount = null != outParts ? outParts.length : 0;
        // This flag decides whether a separator is printed before each parameter. Skipped hidden
        // parts never clear it, so the list never starts with a comma.
        boolean		isFirstParameter = true;

        for (int i = 0; i != inPartCount; i++) {
            Element	part = inParts[i];
            if (!checkVisible || !"false".equals(part.getAttribute("visible"))) {
	            String	partName = part.getAttribute("name");
	            String	type = part.getAttribute("type");
	            int		length = part.getIntAttribute("hrmi:length");

	            if (!isFirstParameter) {
	                out.print(", ");
	            } else {
	                isFirstParameter = false;
	            }
	            if ("xsd:byte".equals(type)) {
	                out.print("byte " + partName);
	            } else if ("xsd:unsignedByte".equals(type)) {
	                out.print("char " + partName);
	            } else if ("xsd:boolean".equals(type)) {
	                out.print("boolean " + partName);
	            } else if ("xsd:short".equals(type)) {
	                out.print("short " + partName);
	            } else if ("xsd:integer".equals(type)) {
	                out.print("int " + partName);
	            } else if ("xsd:long".equals(type)) {
	                out.print("long " + partName);
	            } else if ("hrmi:string".equals(type)) {
	            	// An hrmi:length attribute greater than zero turns a string part into a
	            	// StringBuffer. For example, hrmi:length="32" prints "StringBuffer name",
	            	// while no length prints "String name".
	            	if (length > 0)
	                	out.print("StringBuffer " + partName);
	                else
	                	out.print("String " + partName);
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.print("byte [] " + partName);
	            } else if ("hrmi:file".equals(type)) {
	                out.print("HNetFile " + partName);
	            } else if ("hrmi:filearray".equals(type)) {
	                out.print("HNetFileArrayList " + partName);
	            } else {
	                // Types with no fixed mapping are resolved through getHrmiClassName and passed
	                // through unchanged as the parameter type.
	                out.print("" + getHrmiClassName(type) + " " + partName);
	            }
            }
        }
        // Output parts use holder types in place of the plain values used for inputs. An
        // xsd:integer output total, for instance, prints "IntHolder total", while the same type as
        // an input prints "int total".
        for (int i = 0; i != outPartCount; i++) {
            Element	part = outParts[i];
            if (!checkVisible || !"false".equals(part.getAttribute("visible"))) {
	            if (!isFirstParameter) {
	                out.print(", ");
	            }
	            else {
	                isFirstParameter = false;
	            }
	            String	partName = part.getAttribute("name");
	            String	type = part.getAttribute("type");
	            int		length = part.getIntAttribute("hrmi:length");
	            if ("xsd:byte".equals(type)) {
	                out.print("ByteHolder " + partName);
	            } else if ("xsd:unsignedByte".equals(type)) {
	                out.print("CharHolder " + partName);
	            } else if ("xsd:boolean".equals(type)) {
	                out.print("BooleanHolder " + partName);
	            } else if ("xsd:short".equals(type)) {
	                out.print("ShortHolder " + partName);
	            } else if ("xsd:integer".equals(type)) {
	                out.print("IntHolder " + partName);
	            } else if ("xsd:long".equals(type)) {
	                out.print("LongHolder " + partName);
	            } else if ("hrmi:string".equals(type)) {
	            	if (length > 0)
	                	out.print("StringBuffer " + partName);
	                else
	                	out.print("StringHolder " + partName);
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.print("byte [] " + partName);
	            } else if ("hrmi:file".equals(type)) {
	                out.print("HNetFile " + partName);
	            } else if ("hrmi:filearray".equals(type)) {
	                out.print("HNetFileArrayList " + partName);
	            } else {
	                out.print("" + getHrmiClassName(type) + " " + partName);
	            }
            }
        }
    }

    /**
     * Emits local variable declarations at the top of a stub method: one for the return value, and
     * one for each input or output part marked visible="false". These locals take the place of the
     * parameters that printArguments hid.
     */
    protected void	printInvisibleArguments(PrintWriter out, Element element)
    {
    	Element		retElem = XPathUtil.selectSingleElement(element, "return");
        Element []	inParts = XPathUtil.selectElements(element, "input/part");
        Element []	outParts = XPathUtil.selectElements(element, "output/part");
        int			inPartCount = null != inParts ? inParts.length : 0;
        int			outPartCount = null != outParts ? outParts.length : 0;

        // The return local uses the name, type and default attributes of the return element. With
        // default="0" on an xsd:integer named count, the line printed is "int count = 0;".
        if (null != retElem) {
            String	var = retElem.getAttribute("name");
            String	type = retElem.getAttribute("type");
            String	defValue = retElem.getAttribute("default");
            String	expr = retElem.getAttribute("expr");
            if ("xsd:byte".equals(type)) {
                out.println("        byte " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:unsignedByte".equals(type)) {
                out.println("        char " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:boolean".equals(type)) {
                out.println("        boolean " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:short".equals(type)) {
                out.println("        short " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:integer".equals(type)) {
                out.println("        int " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:long".equals(type)) {
                out.println("        long " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:string".equals(type)) {
                out.println("        String " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:string".equals(type)) {
                out.println("        String " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("        byte [] " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:filearray".equals(type)) {
                out.println("        HNetFileArrayList " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if (type.startsWith("xsd:")) {
                out.println("        " + type.substring(4) + " " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else {
                out.println("        " + type.substring(5) + " " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            }
            // remembered on the operation so that generateStub can emit the return statement
            if (null != expr) {
                element.setAttribute(getClass().getName() + ".return.expr", expr);
            }
            // The return variable name is recorded on the operation element itself. generateStub
            // reads it to print the return statement, and the value remains on that element
            // afterwards.
            element.setAttribute(getClass().getName() + ".return", var);
    	}
        // Only parts explicitly marked visible="false" are declared here. All others already exist
        // as method parameters.
        for (int i = 0; i != inPartCount; i++) {
            Element	part = inParts[i];
            if ("false".equals(part.getAttribute("visible"))) {
	            String	partName = part.getAttribute("name");
	            String	type = part.getAttribute("type");
	            int		length = part.getIntAttribute("hrmi:length");
	            String	defaultExpr = part.getAttribute("default");
	            if ("xsd:byte".equals(type)) {
	                out.println("        byte " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:unsignedByte".equals(type)) {
	                out.println("        char " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:boolean".equals(type)) {
	                out.println("        boolean " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:short".equals(type)) {
	                out.println("        short " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:integer".equals(type)) {
	                out.println("        int " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:long".equals(type)) {
	                out.println("        long " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:string".equals(type)) {
	            	if (length > 0)
	                	out.println("        StringBuffer " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	                else
	                	out.println("        String " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.println("byte [] " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:file".equals(type)) {
	                out.println("        HNetFile " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:filearray".equals(type)) {
	                out.println("        HNetFileArrayList " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else {
	                out.println("        " + getHrmiClassName(type) + " " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            }
            }
        }
        // Hidden output parts are declared with the same holder types printArguments uses for
        // visible output parts, so the later add and copy code works the same way for both.
        for (int i = 0; i != outPartCount; i++) {
            Element	part = outParts[i];
            if ("false".equals(part.getAttribute("visible"))) {
	            String	partName = part.getAttribute("name");
	            String	type = part.getAttribute("type");
	            int		length = part.getIntAttribute("hrmi:length");
	            String	defaultExpr = part.getAttribute("default");
	            if ("xsd:byte".equals(type)) {
	                out.println("        ByteHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:unsignedByte".equals(type)) {
	                out.println("        CharHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:boolean".equals(type)) {
	                out.println("        BooleanHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:short".equals(type)) {
	                out.println("        ShortHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:integer".equals(type)) {
	                out.println("        IntHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("xsd:long".equals(type)) {
	                out.println("        LongHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:string".equals(type)) {
	            	if (length > 0)
	                	out.println("        StringBuffer " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	                else
		                out.println("        StringHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.println("        byte [] " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:file".equals(type)) {
	                out.println("        HNetFile " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else if ("hrmi:filearray".equals(type)) {
	                out.println("        HNetFileArrayList " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            } else {
	                out.println("        " + getHrmiClassName(type) + " " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
	            }
            }
        }
    }

    /**
     * Prints the trans.add calls that marshal input parts, in two passes. Plain values go first in
     * document order, and file parts follow after a blank line.
     */
    protected void	printInParamAddition(PrintWriter out, Element [] inParts)
    {
    	List	filePartList	= new ArrayList();
        int		inPartCount		= null != inParts ? inParts.length : 0;

        for (int i = 0; i != inPartCount; i++) {
            Element	part = inParts[i];
            String	partName = part.getAttribute("name");
            String	type = part.getAttribute("type");
            int		length = part.getIntAttribute("hrmi:length");
			String	when = part.getAttribute("when");
			if (null != when) {
				when = when.trim();
			}

			// The when attribute is trimmed and then checked. "false" drops the part entirely,
			// including from the file pass. Any other non-empty text becomes a runtime guard such
			// as "if (count > 0) " in front of the add call.
			if (!"false".equals(when)) {
				out.print("            ");
				// No guard is printed for file arrays in this pass because nothing is added for
				// them here. Their guard is printed in the second pass instead.
				if (! ("hrmi:filearray".equals(type))) {
					if (null != when && !"".equals(when)) {
						out.print("if (" + when + ") ");
					}
				}
				if ("xsd:byte".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new ByteHolder(" + partName + "));");
	            } else if ("xsd:unsignedByte".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new CharHolder(" + partName + "));");
	            } else if ("xsd:boolean".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new BooleanHolder(" + partName + ", 4));");
	            } else if ("xsd:short".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new ShortHolder(" + partName + "));");
	            } else if ("xsd:integer".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new IntHolder(" + partName + "));");
	            } else if ("xsd:long".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new LongHolder(" + partName + "));");
	            } else if ("hrmi:string".equals(type)) {
	                if (length > 0) {
	                    // A length-limited string parameter is a StringBuffer, so it is converted
	                    // with toString, and the length is passed to the holder. For example,
	                    // length 32 prints "new StringHolder(name.toString(), 32, true)".
	                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + partName + ".toString(), " + length + ", true));");
	                } else {
	                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + partName + ", true));");
	                }
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new ByteArrayHolder(" + partName + ", true));");
	            } else if ("hrmi:file".equals(type)) {
	                // A single file first sends an integer indicator, 1 when the HNetFile is a
	                // file and 0 otherwise, under the name "fileIndicator_" plus the part name.
	                // The file itself is queued for the second pass.
	                out.println("trans.add(\"fileIndicator_" + partName + "\", new IntHolder(" +
		       		        partName + ".isFile() ? 1 : 0));");
	                filePartList.add(part);
	            } else if ("hrmi:filearray".equals(type)) {
	                filePartList.add(part);
	            } else {
	                getHrmiClassName(type);
	                out.println("trans.add(\"" + partName + "\", " + partName + ");");
	            }
            }
        }
        // The second pass adds file parts after every other input. Each file is added only when it
        // is actually a file, and a file array only when it has existing files.
        out.println();
    	Iterator	it = filePartList.iterator();
        while (it.hasNext()) {
	        Element		part = (Element) it.next();
            String		partName = part.getAttribute("name");
            String		type = part.getAttribute("type");
        	String		when = part.getAttribute("when");
			if (null != when) {
				when = when.trim();
			}
			out.print("            ");
			// In this pass the when guard wraps the statement in braces. For example, a part doc
			// with when="flag" prints "if (flag) {if (doc.isFile()) trans.add("doc", doc);}".
			if (null != when && !"".equals(when)) {
				out.print("if (" + when + ") {");
			}
    		if ("hrmi:file".equals(type)) {
    			out.print("if (" + partName + ".isFile()) ");
    			out.print("trans.add(\"" + partName +
				    	"\", " + partName + ");");
    		} else if ("hrmi:filearray".equals(type)) {
    			// Before a file array is added, files that do not exist are removed, and
    			// setItemCountMarshaled(true) is called on the list.
    			out.print("if (" + partName + ".getExistingFileCount() > 0) { ");
    			out.print(partName + ".removeNonExistingFiles(); ");
    			out.print(partName + ".setItemCountMarshaled(true); ");
    			out.print("trans.add(\"" + partName +
				    		"\", " + partName + ");");
    			out.print(" }");
    		}
			if (null != when && !"".equals(when)) {
				out.print("}");
			}
			out.println();
        }
    }

    /**
     * Prints the trans.add calls that register output parts before a receive. The when guards
     * follow the same rules as for inputs: "false" skips the part, and other text becomes an if
     * guard.
     */
    protected void	printOutParamAddition(PrintWriter out, Element [] outParts)
    {
        int		outPartCount = null != outParts ? outParts.length : 0;
        for (int i = 0; i != outPartCount; i++) {
            Element	part = outParts[i];
            String	partName = part.getAttribute("name");
            String	type = part.getAttribute("type");
            int		length = part.getIntAttribute("hrmi:length");
			String	when = part.getAttribute("when");
			if (null != when) {
				when = when.trim();
			}

			if (!"false".equals(when)) {
				out.print("                ");
				if (null != when && !"".equals(when)) {
					out.print("if (" + when + ") ");
				}
	            if ("hrmi:string".equals(type)) {
	                if (length > 0) {
	                    // A length-limited string output registers a new StringHolder of that
	                    // length instead of the caller's StringBuffer, so the received text lands
	                    // in the new holder, not in the argument.
	                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + length + ", true));");
	                } else {
	                    // Other string outputs, and most other types, register the argument object
	                    // itself under the part name.
	                    out.println("trans.add(\"" + partName + "\", " + partName + ");");
	                }
	            } else if ("hrmi:bytearray".equals(type)) {
	                out.println("trans.add(\"" + partName + "\", new ByteArrayHolder(" + partName + ", true));");
	            } else {
	                getHrmiClassName(type);
	                out.println("trans.add(\"" + partName + "\", " + partName + ");");
	            }
            }
        }
    }

    /**
     * Prints the command syntax and one example invocation to standard error.
     */
    protected static void printUsage()
    {
        System.err.println("");
        System.err.println("usage: bfwsdl2java " + 
    		"[{-h,--help}] [{-w,--wsdl} wsdl_path] [{-t,--type} port_type_name] "
    		+ "[{-v,--verbose}] [{-i,--interface}] [{-s,--stub}] [{-p,--proxy}] "
    		+ "[{-b,--basedir} base_dir] [{-a,--hierarchy]");
        System.err.println("");
        System.err.println("For example,");
        System.err.println("\tbfwsdl2java -w services.wsdl -i -s -v");
        System.err.println("");
        System.err.println("\tThe above command will generate interfaces and stubs with verbose message.");
        System.err.println("");
    }

	/**
	 * Parses the command-line options. If -w gives a WSDL path, it generates with the flags given.
	 * Without a path, it asks for every setting interactively. In every path it ends by calling
	 * System.exit.
	 */
	public static void main(String[] args) throws Exception
	{
        CmdLineParser 	parser = new CmdLineParser();
        CmdLineParser.Option	help			= parser.addBooleanOption('h', "help");
        CmdLineParser.Option	wsdl 			= parser.addStringOption('w', "wsdl");
        CmdLineParser.Option	portType		= parser.addStringOption('t', "type");
        CmdLineParser.Option	verbose			= parser.addBooleanOption('v', "verbose");
        CmdLineParser.Option	interfc			= parser.addBooleanOption('i', "interface");
        CmdLineParser.Option	serverInterfc   = parser.addBooleanOption('I', "serverinterface");
        CmdLineParser.Option	stub			= parser.addBooleanOption('s', "stub");
        CmdLineParser.Option	proxy			= parser.addBooleanOption('p', "proxy");
        CmdLineParser.Option	jws				= parser.addBooleanOption('j', "jws");
        CmdLineParser.Option	basedir			= parser.addStringOption('b', "basedir");
        CmdLineParser.Option	hierarchy		= parser.addBooleanOption('a', "hierarchy");

        parser.parse(args);

        Boolean					helpMode = (Boolean) parser.getOptionValue(help);
        String					wsdlPath = (String) parser.getOptionValue(wsdl);
        String					portTypeName = (String) parser.getOptionValue(portType);
        Boolean					verboseMode = (Boolean) parser.getOptionValue(verbose);
        Boolean					interfaceMode = (Boolean) parser.getOptionValue(interfc);
        Boolean					serverInterfaceMode = (Boolean) parser.getOptionValue(serverInterfc);
        Boolean					stubMode = (Boolean) parser.getOptionValue(stub);
        Boolean					proxyMode = (Boolean) parser.getOptionValue(proxy);
        Boolean					jwsMode = (Boolean) parser.getOptionValue(jws);
        String					baseDirPath = (String) parser.getOptionValue(basedir);
        Boolean					hierarchyMode = (Boolean) parser.getOptionValue(hierarchy);

        // Help takes priority over all other options. When -h is present, usage is printed and the
        // program exits with status 0 without generating anything.
        if (null != helpMode && helpMode.booleanValue() == true) {
            printUsage();
            System.exit(0);
        } else if (null == wsdlPath) {
			System.out.println("---------");
			System.out.println("WSDL2JAVA");
			System.out.println("---------");
            System.out.println("You didn't set any valid parameters.");
            System.out.println("If you want to see help, just add `-h' option.");
            System.out.println("");
            System.out.println("WSDL2JAVA is going to gather information about what you want.");
            System.out.println("");

    		// Interactive mode reads one line per question from standard input, in the fixed order
    		// of the prompts below.
    		BufferedReader	reader = new BufferedReader(new InputStreamReader(System.in));
    		String			wsdlPathIn = getLineInputWithPrompt(reader, "Enter the WSDL document path: ");
    		String			portTypeNameIn = getLineInputWithPrompt(reader, "Enter the portType name [ALL]: ");
    		// An empty answer for the port type becomes null, which the prompt presents as ALL.
    		if ("".equals(portTypeNameIn)) {
    			portTypeNameIn = null;
    		}
    		// Every yes/no question defaults to yes. Only the answer "no", in any letter case,
    		// turns a mode off; an empty line or any other text leaves it on.
    		boolean			interfaceModeIn = !"no".equalsIgnoreCase(
    			getLineInputWithPrompt(reader, "Are you want to generate interface code(s)? [YES|no]: "));
    		boolean			serverInterfaceModeIn = !"no".equalsIgnoreCase(
    			getLineInputWithPrompt(reader, "Are you want to generate server interface code(s)? [YES|no]: "));
    		boolean			stubModeIn = !"no".equalsIgnoreCase(
    			getLineInputWithPrompt(reader, "Are you want to generate stub code(s)? [YES|no]: "));
    		boolean			proxyModeIn = !"no".equalsIgnoreCase(
    			getLineInputWithPrompt(reader, "Are you want to generate proxy code(s)? [YES|no]: "));
    		boolean			jwsModeIn = !"no".equalsIgnoreCase(
    			getLineInputWithPrompt(reader, "Are you want to generate jws code(s)? [YES|no]: "));
    		String			baseDirIn = getLineInputWithPrompt(reader, "Enter the base directory path where source files are generated [.]: ");
    		if ("".equals(baseDirIn)) {
    			baseDirIn = ".";
    		}
            // A missing or empty WSDL path ends the program with exit status -1 before anything is
            // generated.
            if (null == wsdlPathIn || "".equals(wsdlPathIn)) {
    			System.out.println("");
    			System.out.println("Please confirm your options!");
            	System.exit(-1);
            } else {
	            // Interactive runs always use verbose false and hierarchy false, since no prompt
	            // asks about them.
	            BizflowWsdlToJava	wtj = new BizflowWsdlToJava(wsdlPathIn, portTypeNameIn, false, interfaceModeIn,
	            		serverInterfaceModeIn,stubModeIn, proxyModeIn, jwsModeIn, baseDirIn, false);
	            wtj.generate();

	            System.exit(0);
        	}
        } else {
            // Boolean options that were not given come back from the parser as null, so each is
            // tested for null before unboxing, and an absent flag means false. An absent basedir
            // or type is passed on as null.
            BizflowWsdlToJava	wtj = new BizflowWsdlToJava(wsdlPath, portTypeName,
                (null != verboseMode && verboseMode.booleanValue()),
                (null != interfaceMode && interfaceMode.booleanValue()),
                (null != serverInterfaceMode && serverInterfaceMode.booleanValue()),
                (null != stubMode && stubMode.booleanValue()),
                (null != proxyMode && proxyMode.booleanValue()),
                (null != jwsMode && jwsMode.booleanValue()),
				baseDirPath,
				(null != hierarchyMode && hierarchyMode.booleanValue()));
            wtj.generate();

	        System.exit(0);
        }
	}
}
