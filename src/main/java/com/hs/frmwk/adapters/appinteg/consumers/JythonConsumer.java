/*
 * Runs a Jython script file for each consumed item in a new PythonInterpreter. The consume
 * context, a ReturnCode and the item are bound as Python variables. The script reports its status
 * through returnCode, whose value consume returns. A failure while binding the item or running the
 * file gives 5.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;
import org.python.util.PythonInterpreter;

public class JythonConsumer
    implements Consumer
{
    static Logger logger = Logger.getLogger(JythonConsumer.class);

    private String source = null;
    /**
     * source is kept as configured for the getter; realSource is the property-substituted path
     * passed to execfile.
     */
    private String realSource = null;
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
        // A new interpreter per call, so Python globals from one item never reach the next.
        PythonInterpreter interpreter = new PythonInterpreter();

        try
        {
            // Failures binding consumeContext or returnCode are only logged; the script still
            // runs.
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
            interpreter.set(this.stuffsPropertyName, stuffs);
            // The item is bound first; an exception from binding it or from running the file skips
            // the returnCode read and gives 5.
            interpreter.execfile(this.realSource);
            // Read after the script completes, so the script sets the status by changing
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
