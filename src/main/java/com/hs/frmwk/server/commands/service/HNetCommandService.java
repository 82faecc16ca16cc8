package com.hs.frmwk.server.commands.service;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Represents the reflection service which runs in a command service module.
 *
 **/
public class HNetCommandService implements CommandService
{
	static Logger			logger				= Logger.getLogger(HNetCommandService.class);


	private int				commandId			= 0;
	private String			className			= null;
	private Class			clazz				= null;
	private Method			m					= null;
	private Class[]			argTypes			= null;
	private int[]			argLengths			= null;
	/**
	 * Index of the first output argument in args, -1 until set; the selector sets it to the number
	 * of input parts.
	 */
	private int				outParamOffset		= -1;
	private int				argCount			= 0;
	private Dispatcher		directDispatcher	= null;
	private String			description			= null;

	/**
	 * Creates an instance with default settings.
	 */
	public HNetCommandService()
	{
	}

	/**
	 * Creates an instance according to the specified settings.
	 *
	 * @param commandId command ID for the command service.
	 * @param className class name
	 * @param m method
	 */
	public HNetCommandService(int commandId, String className, Method m)
	{
		this.commandId = commandId;
		this.className = className;

		try
		{
			clazz = Thread.currentThread().getContextClassLoader().loadClass(this.className);
		}

		catch (Exception e) {}

		this.m = m;
	}

	/**
	 * Creates an instance according to the specified settings.
	 *
	 * @param commandId command ID for the command service.
	 * @param className class name
	 */
	public HNetCommandService(int commandId, String className)
	{
		this(commandId, className, null);
	}

	/**
	 * Creates an instance according to the specified settings.
	 *
	 * @param commandId command ID for the command service.
	 * @param m method
	 */
	public HNetCommandService(int commandId, Method m)
	{
		this(commandId, null, m);
	}

	/**
	 * Sets command ID for the command service.
	 *
	 * @param commandId command ID
	 */
	public void setCommandId(int commandId)
	{
		this.commandId = commandId;
	}

	/**
	 * Gets command ID for the command service.
	 *
	 * @return command ID
	 */
	public int getCommandId()
	{
		return commandId;
	}

	/**
	 * Sets class name for the command service.
	 *
	 * @param className class name
	 */
	public void setClassName(String className)
	{
		this.className = className;

		try
		{
			// Resolved with the calling thread's context class loader; if loading fails, clazz
			// is cleared, so getObject gives null rather than an instance of an earlier class.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(this.className);
		}

		catch (Exception e)
		{
			clazz = null;
		}
	}

	/**
	 * Gets class name for the command service.
	 *
	 * @return class name
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * Sets method for the command service.
	 *
	 * @param m method
	 */
	public void setMethod(Method m)
	{
		this.m = m;
	}

	/**
	 * Gets method for the command service.
	 *
	 * @return method
	 */
	public Method getMethod()
	{
		return m;
	}

	/**
	 * Sets the offset where the first outgoing parameter resides.
	 *
	 * @param outParamOffset offset of out_param.
	 */
	public void setOutParamOffset(int outParamOffset)
	{
		this.outParamOffset = outParamOffset;
	}

	/**
	 * Gets the offset where the first outgoing parameter resides.
	 *
	 * @return outParamOffset offset of out_param.
	 */
	public int getOutParamOffset()
	{
		return outParamOffset;
	}

	/**
	 * Sets argument types for all arguments of the method.
	 *
	 * @param argTypes argument types
	 */
	public void setArgTypes(Class[] argTypes)
	{
		this.argTypes = argTypes;
		// argTypes must be non-null; argCount always tracks its length.
		argCount = argTypes.length;
	}

	/**
	 * Gets argument types for all arguments of the method.
	 *
	 * @return argument types
	 */
	public Class[] getArgTypes()
	{
		return argTypes;
	}

	/**
	 * Sets argument length for all arguments of the method.
	 *
	 * @param argLengths int[] length of all arguments.
	 */
	public void setArgTypeLengths(int[] argLengths)
	{
		this.argLengths = argLengths;
	}

	/**
	 * Gets argument length for all arguments of the method.
	 *
	 * @return int[] length of all arguments.
	 */
	public int[] getArgTypeLengths()
	{
		return argLengths;
	}

	/**
	 * Gets a new instance of "clazz".
	 *
	 * @return the instance.
	 */
	public Object getObject()
	{
		Object obj = null;

		try
		{
			// Returns a fresh instance per call, or null when no class was loaded or it cannot be
			// instantiated with a no-argument constructor.
			obj = clazz.newInstance();
		}

		// no resource to free when return.
		catch (Exception e) {}

		return obj;
	}

	/**
	 * Executes the method specified with the given object and arguments.
	 *
	 * @param obj the object.
	 * @param args arguments for the method.
	 */
	public void doCommand(Object obj, Object[] args)
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("doCommand starts...");

				// The loop runs to argCount, not args.length, so with debug enabled args needs at
				// least as many entries as were set through setArgTypes.
				for (int i = 0; i != argCount; ++i)
				{
					logger.debug("args[" + i + "]=" + args[i]);
				}
			}

			// The return value is discarded; output parts are passed as holder arguments from
			// outParamOffset on.
			m.invoke(obj, args);
		}

		catch (Exception e)
		{
			// Any failure, including one thrown by the target method, is rethrown as HNetException
			// code 36. Since doCommand declares no checked exception, HNetException must be
			// unchecked.
			throw new HNetException(HNetException.PROXY_INVOKE_ERROR, "Exception occurred during invoking reflection service.", e);
		}
	}

	/**
	 * Sets direct dispatcher
	 */
	public void setDirectDispatcher(Dispatcher dispatcher)
	{
		this.directDispatcher = dispatcher;
	}

	/**
	 * Gets direct dispatcher
	 */
	public Dispatcher getDirectDispatcher()
	{
		return directDispatcher;
	}

	/**
	 * Gets description for the service
	 */
	public String getDescription()
	{
		if (null == description)
		{
			// Built once and cached: commandId 42 gives "HNETCMD-42", and a later setCommandId
			// does not change it.
			description = new StringBuffer("HNETCMD-").append(commandId).toString();
		}

		return description;
	}

	/**
	 * Provide its own narrative `toString'.
	 */
	public String toString()
	{
		// Class name and method are appended with no separator between them, followed by " #" and
		// the ID.
		return new StringBuffer(getClass().getName()) //
			.append(": ") //
			.append((null != className) ? className : "") //
			.append((null != m) ? m.toString() : "") //
			.append(new StringBuffer(" #").append(commandId).toString()) //
			.toString();
	}
}
