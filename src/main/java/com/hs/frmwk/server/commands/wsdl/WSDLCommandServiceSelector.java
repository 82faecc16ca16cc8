package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.service.HNetCommandService;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.IOUtils;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * This class impements CommandServiceSelector.
 */
public class WSDLCommandServiceSelector extends AbstractAvalonComponent implements CommandServiceSelector, Initializable, Configurable
{
	static Logger		logger					= Logger.getLogger(WSDLCommandServiceSelector.class);

	private Map			serviceMap				= null;
	private String		wsdlPath				= null;
	private boolean		useDirectDispatcher		= false;
	private String		directDispatcherClass	= null;
	private ClassLoader	cl						= null;
	
	/**
	 * key:service proxy class name | value:service proxy object
	 */
	private Map			serviceProxyObjectMap	= null;
	
	/**
	 * Creates an instance with default settings.
	 */
	public WSDLCommandServiceSelector()
	{
		// Captured from the constructing thread and used for every later class lookup.
		cl = Thread.currentThread().getContextClassLoader();
	}

	public void setServiceMap(Map serviceMap)
	{
		this.serviceMap = serviceMap;
	}

	public Map getServiceMap()
	{
		return serviceMap;
	}

	/**
	 * Sets service proxy object map
	 * 
	 * @param serviceProxyObjectMap
	 *            service proxy object map
	 */
	public void setServiceProxyObjectMap(Map serviceProxyObjectMap)
	{
		this.serviceProxyObjectMap = serviceProxyObjectMap;
	}

	/**
	 * Gets service proxy object map
	 * 
	 * @return service proxy object map
	 */
	public Map getServiceProxyObjectMap()
	{
		return serviceProxyObjectMap;
	}

	public void setWsdlPath(String wsdlPath)
	{
		this.wsdlPath = wsdlPath;
	}

	public String getWsdlPath()
	{
		return wsdlPath;
	}

	public void setUseDirectDispatcher(boolean useDirectDispatcher)
	{
		this.useDirectDispatcher = useDirectDispatcher;
	}

	public boolean getUseDirectDispatcher()
	{
		return useDirectDispatcher;
	}

	public void setDirectDispatcherClass(String directDispatcherClass)
	{
		this.directDispatcherClass = directDispatcherClass;
	}

	public String getDirectDispatcherClass()
	{
		return directDispatcherClass;
	}

	public void configure(Configuration defConfiguration) throws ConfigurationException
	{
		Configuration configuration = null;

		// Get the extern configuration file here
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));

		if (!"".equals(systemId))
		{
			// If the configuration file is external
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}

		// The inline configuration is used when there is no extern attribute or the repository
		// returns none.
		if (null == configuration)
		{
			configuration = defConfiguration;
		}

		wsdlPath = StringUtils.replaceByProperties(configuration.getChild("wsdl").getValue());
		useDirectDispatcher = configuration.getChild("useDirectDispatcher").getValueAsBoolean(false);
		directDispatcherClass = configuration.getChild("directDispatcherClass").getValue("");
	}

	public void initialize() throws Exception
	{
		Element definitions = null;
		InputStream fis = null;
		BufferedInputStream bis = null;

		try
		{
			Parser parser = new ParserImpl();

			// "zipfile!entry" selects an entry inside a zip archive
			String[] pathInfo = StringUtils.split(wsdlPath, "!");
			// "archive.zip!service.wsdl" reads entry service.wsdl from archive.zip. A path without
			// '!' is read as a plain file, and parts after the second are ignored.
			int pathInfoLen = (null == pathInfo) ? 0 : pathInfo.length;

			if (0 != pathInfoLen)
			{
				if (1 == pathInfoLen)
				{
					File wsdlFile = new File(wsdlPath);
					fis = new FileInputStream(wsdlFile);
				}

				else
				{
					File zipFile = new File(pathInfo[0]);
					fis = IOUtils.getZipEntryInputStream(zipFile, pathInfo[1], ZipFile.OPEN_READ);
				}
			}

			bis = new BufferedInputStream(fis);

			// Parses the wsdl
			parser.parse(bis);
			definitions = parser.getDocumentElement();
		}

		catch (Exception e)
		{
			// Parse and I/O failures are logged and thrown on, so the block does not start
			// without its commands.
			logger.error("Error occurred during parsing WSDL!!", e);
			throw e;
		}

		finally
		{
			// The buffered stream is closed before the underlying one; close failures are ignored.
			if (null != bis)
			{
				try
				{
					bis.close();
				}

				catch (Exception e) {}
			}

			if (null != fis)
			{
				try
				{
					fis.close();
				}

				catch (Exception e) {}
			}
		}

		if (null != definitions)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Configuring HNET Commands according to WSDL...");
			}

			constructServiceMap(definitions);
		}
	}

	/**
	 * Gets the requested service.
	 *
	 * @param commandId command ID
	 * @return the CommandService object.
	 */
	public CommandService selectService(int commandId)
	{
		// Keys are boxed command IDs as stored by constructServiceMap; an unknown ID yields null.
		return (CommandService)serviceMap.get(new Integer(commandId));
	}

	/**
	 * Construct commands by parsing WSDL file and store them in a map.
	 *
	 * @param definitions
	 *           Element representing the root element of the 'wsdl:definitions' node.
	 */
	public void constructServiceMap(Element definitions)
	{
		// A map supplied through setServiceMap is filled in place rather than replaced.
		if (null == serviceMap)
		{
			serviceMap = new HashMap();
		}

		// Obtains all PortType elements
		Element[] portTypes = XPathUtil.selectElements(definitions, "portType");

		int portTypeCount = portTypes.length;
		MessageFormat directDispatcherClassFormat = null;

		// Creates the format for sub-command name
		if (useDirectDispatcher)
		{
			// The pattern's {0} receives the command ID as an Integer, so "pkg.Disp{0}" with ID 12
			// gives "pkg.Disp12". A plain {0} is given a format without the locale's grouping, so
			// ID 1234 gives "pkg.Disp1234", not "pkg.Disp1,234".
			directDispatcherClassFormat = new MessageFormat(directDispatcherClass);
			Format[] idFormats = directDispatcherClassFormat.getFormatsByArgumentIndex();
			if (0 != idFormats.length && null == idFormats[0])
			{
				directDispatcherClassFormat.setFormatByArgumentIndex(0, new DecimalFormat("0"));
			}
		}

		for (int i = 0; i != portTypeCount; ++i)
		{
			Element portType = portTypes[i];

			String serverClassName = portType.getAttribute("hrmi:server");
			Class serverClass = null;

			// Attempts to load the class
			try
			{
				serverClass = cl.loadClass(serverClassName);
			}

			catch (Exception e)
			{
				// When the server class cannot be loaded, every operation of that portType is
				// skipped.
				logger.warn("Cannot load class: " + serverClassName);

				if (logger.isDebugEnabled())
				{
					logger.debug("classloader: " + cl);
				}

				continue;
			}

			// Obtains all operation elements
			Element op;
			Element[] ops = XPathUtil.selectElements(portType, "operation");

			int opCount = ops.length;

			for (int j = 0; j != opCount; ++j)
			{
				op = ops[j];

				int commandId = op.getIntAttribute("hrmi:command");
				String methodName = op.getAttribute("name");

				// Obtains all input parts
				Element input = op.getChild("input");
				Element[] inputParts = XPathUtil.selectElements(input, "part");
				int inPartCount = (null == inputParts) ? 0 : inputParts.length;

				// Obtains all output parts
				Element output = op.getChild("output");
				Element[] outputParts = XPathUtil.selectElements(output, "part");
				int outPartCount = (null == outputParts) ? 0 : outputParts.length;

				// Arguments are laid out with all input parts first, then all output parts. With 2
				// input parts and 1 output part, argTypes has 3 entries and the out offset is 2.
				int totalPartCount = inPartCount + outPartCount;

				// Constructs argTypes array and argTypeLengths array for the method s
				Class[] argTypes = new Class[totalPartCount];
				int[] argLengths = new int[totalPartCount];

				// Constructs class typed of all input parts
				int k;

				for (k = 0; k != inPartCount; ++k)
				{
					Element part = inputParts[k];

					argTypes[k] = getInPartClassType(part);
					argLengths[k] = getPartClassTypeLength(part);
				}

				// Constructs class typed of all output parts
				for (k = 0; k != outPartCount; ++k)
				{
					Element part = outputParts[k];

					argTypes[inPartCount + k] = getOutPartClassType(part);
					argLengths[inPartCount + k] = getPartClassTypeLength(part);
				}

				// Obtains the right method
				Method m = null;

				try
				{
					// Only a public method whose parameter types match argTypes exactly is found.
					// Otherwise the operation is logged and no service is registered for its ID.
					m = serverClass.getMethod(methodName, argTypes);
				}

				catch (Exception e)
				{
					logger.warn("Cannot find method: " + serverClassName + "." + methodName, e);

					continue;
				}

				// Constructs the HNetCommandService out of the above info
				CommandService service = new HNetCommandService(commandId, serverClassName, m);

				service.setArgTypes(argTypes);
				service.setArgTypeLengths(argLengths);
				service.setOutParamOffset(inPartCount);

				// Sets direct dispatcher
				if (useDirectDispatcher)
				{
					// A failure to build the dispatcher is only logged; the service is still
					// registered, without a direct dispatcher.
					try
					{
						// Builds the direct dispatcher class name
						Object[] fmtArgs = { new Integer(commandId) };
						String directDispatcherClassName = directDispatcherClassFormat.format(fmtArgs);
						Class directDispatcherClazz = cl.loadClass(directDispatcherClassName);
						Dispatcher dispInst = (Dispatcher)directDispatcherClazz.newInstance();

						// Sets service proxy into dispatcher
						if (null != serviceProxyObjectMap)
						{
							Object proxyObject = null;
							
							try
							{
								// Proxies are looked up by the hrmi:server class name; without a
								// match the dispatcher gets none.
								proxyObject = serviceProxyObjectMap.get(serverClassName);
							}
							
							catch (Exception notFoundEx)
							{
							}
							
							if (null != proxyObject)
							{
								dispInst.setServiceProxyObject(proxyObject);
							}
						}
						
						service.setDirectDispatcher(dispInst);
					}

					catch (Exception e)
					{
						logger.warn("Cannot set direct dispatcher!", e);
					}
				}

				// A later operation with the same command ID, in this or another portType,
				// replaces the earlier entry.
				serviceMap.put(new Integer(commandId), service); // Caches it with the command ID.
			}
		}
	}

	/**
	 * Obtains the in part class type
	 *
	 * @param part
	 *           the "wsdl:part" Element whose parent is "wsdl:input".
	 * @return the class type.
	 */
	private Class getInPartClassType(Element part)
	{
		Class partType = null;
		String type = part.getAttribute("type");

		// byte
		if ("xsd:byte".equals(type))
		{
			partType = byte.class;
		}

		// char
		else if ("xsd:unsignedByte".equals(type))
		{
			partType = char.class;
		}

		// boolean
		else if ("xsd:boolean".equals(type))
		{
			partType = boolean.class;
		}

		// short
		else if ("xsd:short".equals(type))
		{
			partType = short.class;
		}

		// int(integer)
		else if ("xsd:integer".equals(type))
		{
			partType = int.class;
		}

		// long
		else if ("xsd:long".equals(type))
		{
			partType = long.class;
		}

		// byte []
		else if ("hrmi:bytearray".equals(type))
		{
			partType = new byte[0].getClass();
		}

		// java.lang.String
		else if ("hrmi:string".equals(type))
		{
			// A positive hrmi:length selects StringBuffer, for input and output parts alike;
			// otherwise an input string is a String.
			if (part.getIntAttribute("hrmi:length") > 0)
			{
				partType = StringBuffer.class;
			}

			else
			{
				partType = String.class;
			}
		}

		// HNetFile
		else if ("hrmi:file".equals(type))
		{
			partType = HNetFile.class;
		}
		
		// HNetFileArray
		else if ("hrmi:filearray".equals(type))
		{
			partType = HNetFileArrayList.class;
		}
		
		else
		{
			// Custom class type
			try
			{
				// Custom types use the part after the first ':', tried first as given and then in
				// com.hs.frmwk.hnet. "hrmi:Foo" tries "Foo", then "com.hs.frmwk.hnet.Foo"; if
				// neither loads, null is returned after logging.
				partType = cl.loadClass(getHrmiClassName(type));
			}

			catch (ClassNotFoundException e) {}

			if (null == partType)
			{
				try
				{
					partType = cl.loadClass("com.hs.frmwk.hnet." + getHrmiClassName(type));
				}

				catch (ClassNotFoundException e) {}
			}
		}

		if (null == partType)
		{
			logger.error("Failed to determine param type for: " + type);
		}

		return partType;
	}

	/**
	 * Gets the length of the class part.
	 *
	 * @param part the part element.
	 * @return length of the class part.
	 */
	private int getPartClassTypeLength(Element part)
	{
		// Lengths are 1 for byte and unsignedByte, 2 for boolean and short, 4 for integer, 8 for
		// long and -1 for a file. Every other type, including strings, byte arrays and file
		// arrays, takes hrmi:length.
		int length = 0;
		String type = part.getAttribute("type");

		// byte
		if ("xsd:byte".equals(type))
		{
			length = 1;
		}

		// char
		else if ("xsd:unsignedByte".equals(type))
		{
			length = 1;
		}

		// boolean
		else if ("xsd:boolean".equals(type))
		{
			length = 2;
		}

		// short
		else if ("xsd:short".equals(type))
		{
			length = 2;
		}

		// int(integer)
		else if ("xsd:integer".equals(type))
		{
			length = 4;
		}

		// long
		else if ("xsd:long".equals(type))
		{
			length = 8;
		}

		//HNetFile
		else if ("hrmi:file".equals(type))
		{
			length = -1;
		}

		else
		{
			length = part.getIntAttribute("hrmi:length");
		}

		return length;
	}

	/**
	 * Obtains the out part class type
	 *
	 * @param part
	 *           the "wsdl:part" Element whose parent is "wsdl:output".
	 * @return the class type.
	 */
	private Class getOutPartClassType(Element part)
	{
		Class partType = null;
		String type = part.getAttribute("type");

		// byte
		if ("xsd:byte".equals(type))
		{
			partType = ByteHolder.class;
		}

		// char
		else if ("xsd:unsignedByte".equals(type))
		{
			partType = CharHolder.class;
		}

		// boolean
		else if ("xsd:boolean".equals(type))
		{
			partType = BooleanHolder.class;
		}

		// short
		else if ("xsd:short".equals(type))
		{
			partType = ShortHolder.class;
		}

		// int(integer)
		else if ("xsd:integer".equals(type))
		{
			partType = IntHolder.class;
		}

		// long
		else if ("xsd:long".equals(type))
		{
			partType = LongHolder.class;
		}

		// byte []
		else if ("hrmi:bytearray".equals(type))
		{
			partType = ByteArrayHolder.class;
		}

		// java.lang.String
		else if ("hrmi:string".equals(type))
		{
			// Without a positive hrmi:length an output string is passed as a StringHolder.
			if (part.getIntAttribute("hrmi:length") > 0)
			{
				partType = StringBuffer.class;
			}

			else
			{
				partType = StringHolder.class;
			}
		}

		// HNetFile
		else if ("hrmi:file".equals(type))
		{
			partType = HNetFile.class;
		}

		// HNetFileArray
		else if ("hrmi:filearray".equals(type))
		{
			partType = HNetFileArrayList.class;
		}

		else
		{
			// Custom class type
			try
			{
				partType = cl.loadClass(getHrmiClassName(type));
			}

			catch (ClassNotFoundException e) {}

			if (null == partType)
			{
				try
				{
					partType = cl.loadClass("com.hs.frmwk.hnet." + getHrmiClassName(type));
				}

				catch (ClassNotFoundException e) {}
			}
		}

		if (null == partType)
		{
			logger.error("Failed to determine param type for: " + type);
		}

		return partType;
	}

	/**
	 * Get an element's attrbute's local name value, i.e. the part after the
	 * first ':' if there is one.
	 * @param e element
	 * @param attrName attribute's qualified name
	 * @return local name value
	 */
	public String getLocalAttributeValue(Element e, String attrName)
	{
		String value = e.getAttribute(attrName);
		int offset = value.indexOf(':');

		// Only the first ':' splits: "a:b:c" gives "b:c", and a value without ':' comes back
		// whole.
		return (-1 != offset) ? value.substring(offset + 1) : value;
	}

	private String getHrmiClassName(String hrmiFQN)
	{
		int offset = hrmiFQN.indexOf(':');

		return (-1 != offset) ? hrmiFQN.substring(offset + 1) : hrmiFQN;
	}
}
