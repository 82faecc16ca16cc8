/*
 * Runs a BeanShell script for each consumed item in a fresh interpreter. The script sees the
 * consume context as consumeContext, a ReturnCode as returnCode, and the item under a configurable
 * name. consume returns returnCode's value after the script runs. It returns 5 if binding the item
 * or sourcing the script throws.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import bsh.Interpreter;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;

public class BshConsumer
    implements Consumer
{
    static Logger logger = Logger.getLogger(BshConsumer.class);

    private String source = null;
    /**
     * source keeps the configured text for the getter; realSource is the property-substituted path
     * that is actually sourced.
     */
    private String realSource = null;
    /**
     * Script variable name for the consumed item; defaults to stuffs.
     */
    private String stuffsPropertyName = "stuffs";

    public
    void setSource(String source)
    {
        this.source = source;
        this.realSource = StringUtils.replaceByProperties(this.source);
    }

    public
    String getSource()
    {
        return this.source;
    }

    public
    void setStuffsPropertyName(String propertyName)
    {
        this.stuffsPropertyName = propertyName;
    }

    public
    String getStuffsPropertyName()
    {
        return this.stuffsPropertyName;
    }

    public
    void initialize()
    {
    }

    public
    int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException
    {
        int sc = 0;
        ReturnCode rc = new ReturnCode();
        // A new interpreter per call means no script variables carry over between items.
        Interpreter interpreter = new Interpreter();

        try
        {
            // A failure to set the class loader is logged only at debug level and does not stop
            // the script.
            interpreter.setClassLoader(Thread.currentThread().getContextClassLoader());
        }
        catch (Exception ex)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception occurred during interpreter.setClassLoader(): " + ex.getMessage(), ex);
            }
        }

        try
        {
            // Failures binding consumeContext or returnCode are logged but do not prevent the
            // script from running.
            interpreter.set("consumeContext", context);
        }
        catch (Exception ex)
        {
            logger.error("Cannot set consumeContext " + context + ": " + ex.getMessage());
        }

        try
        {
            interpreter.set("returnCode", rc);
        }
        catch (Exception ex)
        {
            logger.error("Cannot set returnCode " + this.realSource + ": " + ex.getMessage());
        }

        try
        {
            // The item is bound before sourcing; if binding throws, the script is not run and the
            // result is 5.
            interpreter.set(this.stuffsPropertyName, stuffs);
            interpreter.source(this.realSource);
            // Read only after the script completes, so the script sets the status by changing
            // returnCode.
            sc = rc.getValue();
        }
        catch (Exception ex)
        {
            if (logger.isDebugEnabled())
            {
                logger.error("Error during interpreting " + this.realSource + ": " + ex.getMessage(), ex);
            }
            else
            {
                logger.error("Error during interpreting " + this.realSource + ": " + ex.getMessage());
            }
            sc = 5;
        }
        interpreter = null;

        return sc;
    }
}
