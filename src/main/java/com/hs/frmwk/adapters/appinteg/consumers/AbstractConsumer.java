/*
 * Base class for consumers: any exception thrown by the subclass's consumeInternal is logged and
 * turned into status code 5, so consume does not throw for it. In every other case consume returns
 * the subclass's code unchanged, and initialize does nothing by default.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;

import org.apache.log4j.Logger;

public abstract
class AbstractConsumer implements Consumer
{
    static Logger logger = Logger.getLogger(AbstractConsumer.class);

    public void initialize()
    {
    }

    public int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException
    {
        int sc = 0;

        try
        {
            sc = consumeInternal(context, stuffs);
        }
        catch (Exception ex)
        {
            // The stack trace is included only when debug logging is on; otherwise only the
            // exception's string form is logged, still at error level.
            if (logger.isDebugEnabled())
            {
                logger.error("Error during consumeInternal: " + ex, ex);
            }
            else
            {
                logger.error("Error during consumeInternal: " + ex);
            }
            sc = 5;
        }

        return sc;
    }

    /**
     * Implementations compute the status code that consume passes back to its caller.
     */
    protected
    abstract int consumeInternal(ConsumeContext context, Object stuffs);
}
