/*
 * Builds a list of Watcher objects from Avalon configuration, gives each one a list of Consumer
 * objects, and starts and stops them together. configure first checks whether the "extern"
 * attribute names an external configuration in ConfigurationRepository. If that configuration is
 * used, inline watcher entries are appended after the external ones. Every watcher and consumer
 * class is created by name, and its bean properties are filled from XML attributes. initialize
 * binds this manager in JNDI under the WatcherManager interface name. start and stop walk the list
 * built by configure or set through setWatchers, so one of those must run first.
 */
package com.hs.frmwk.adapters.appinteg;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class DefaultWatcherManager
    extends AbstractAvalonComponent
    implements WatcherManager,
               Configurable,
               Initializable,
               Startable
{
    static Logger logger = Logger.getLogger(DefaultWatcherManager.class);

    /* The list of watchers */
    private List watchers = null;

    public void configure(Configuration _configuration)
        throws ConfigurationException
    {
        boolean externUsed = false;
        Configuration configuration = null;
        // After property substitution this is a system id for ConfigurationRepository; a missing
        // attribute gives the empty string and skips the lookup.
        String systemId = StringUtils.replaceByProperties(_configuration.getAttribute("extern", ""));
        if (!"".equals(systemId))
        {
            // Looks up a configuration with the same element name under that system id; a null
            // result falls back to the inline configuration below.
            configuration = ConfigurationRepository.getConfiguration(systemId, _configuration.getName());
            if (null != configuration)
            {
                externUsed = true;
            }
        }
        if (null == configuration)
        {
            configuration = _configuration;
        }
        // Watcher and consumer classes are resolved through the current thread's context class
        // loader, not this class's own loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        watchers = new ArrayList();
        Configuration watchersConf = configuration.getChild("watchers");

        Configuration[] watcherConfs = watchersConf.getChildren("watcher");
        if (externUsed)
        {
            try
            {
                // Only when the external configuration was used, inline watcher entries go after
                // the external ones; for example, 2 external plus 1 inline gives a 3-entry array
                // with the inline entry at index 2. Any exception here leaves the external list as
                // it was.
                Configuration[] inlineWatcherConfs = _configuration.getChild("watchers").getChildren("watcher");
                if (inlineWatcherConfs.length > 0)
                {
                    Configuration[] tempWatcherConfs = new Configuration[watcherConfs.length + inlineWatcherConfs.length];
                    System.arraycopy(watcherConfs, 0, tempWatcherConfs, 0, watcherConfs.length);
                    System.arraycopy(inlineWatcherConfs, 0, tempWatcherConfs, watcherConfs.length, inlineWatcherConfs.length);
                    watcherConfs = tempWatcherConfs;
                }
            }
            catch (Exception ignore)
            {
            }
        }

        int watcherCount = watcherConfs.length;
        // A watcher whose class cannot be loaded or instantiated is logged and skipped, so it gets
        // no list entry, but i still counts it.
        for (int i = 0; i != watcherCount; i++)
        {
            String watcherClassName = watcherConfs[i].getAttribute("class");
            Watcher watcher = null;
            try
            {
                Class watcherClass = cl.loadClass(watcherClassName);
                watcher = (Watcher) watcherClass.newInstance();
            }
            catch (Exception ex)
            {
                logger.fatal("Cannot load class: " + watcherClassName, ex);
                continue;
            }

            /* get watcher property */
            String[] watcherAttrNames = watcherConfs[i].getAttributeNames();
            HashMap watcherPropMap = new HashMap();
            int watcherAttrCount = watcherAttrNames.length;
            int j;
            for (j = 0; j != watcherAttrCount; j++)
            {
                // Every attribute except class becomes a bean property of the watcher.
                if ("class".equals(watcherAttrNames[j]) == false)
                {
                    watcherPropMap.put(watcherAttrNames[j], watcherConfs[i].getAttribute(watcherAttrNames[j]));
                }
            }
            // The default name uses the configuration position; for example, the third watcher
            // entry with no name attribute becomes WATCHER2.
            if (watcherPropMap.containsKey("name") == false)
            {
                watcherPropMap.put("name", "WATCHER" + i);
            }

            /* initialize the watcher */
            try
            {
                // BeanUtils converts the string values to the setter types; a failure is only
                // logged, and the watcher is still kept.
                BeanUtils.populate(watcher, watcherPropMap);
            }
            catch (Exception ex)
            {
                logger.warn("Cannot populate watcher bean!", ex);
            }

            /* load the watcher's consumers */
            Configuration consumersConf = watcherConfs[i].getChild("consumers", false);
            if (null != consumersConf)
            {
                Configuration[] consumerConfs = consumersConf.getChildren("consumer");
                int consumerCount = consumerConfs.length;

                List consumers = new ArrayList();
                // j is reused here; a consumer whose class fails to load is logged and left out of
                // the list.
                for (j = 0; j != consumerCount; j++)
                {
                    String consumerClassName = consumerConfs[j].getAttribute("class");
                    Consumer consumer = null;
                    try
                    {
                        Class consumerClass = cl.loadClass(consumerClassName);
                        consumer = (Consumer) consumerClass.newInstance();
                    }
                    catch (Exception ex)
                    {
                        logger.fatal("Cannot load class: " + consumerClassName, ex);
                        continue;
                    }

                    String[] consumerAttrNames = consumerConfs[j].getAttributeNames();
                    int consumerAttrCount = consumerAttrNames.length;
                    HashMap consumerPropMap = new HashMap();
                    for (int k = 0; k != consumerAttrCount; k++)
                    {
                        if ("class".equals(consumerAttrNames[k]) == false)
                        {
                            consumerPropMap.put(consumerAttrNames[k], consumerConfs[j].getAttribute(consumerAttrNames[k]));
                        }
                    }

                    try
                    {
                        BeanUtils.populate(consumer, consumerPropMap);
                    }
                    catch (Exception ex)
                    {
                        logger.warn("Cannot populate consumer bean!", ex);
                    }

                    // Each consumer is initialized right after its properties are set and before
                    // the watcher receives it; an exception from initialize propagates out of
                    // configure.
                    consumer.initialize();
                    consumers.add(consumer);
                }

                watcher.setConsumers(consumers);
            }
            watchers.add(watcher);
        }
    }

    public void initialize()
        throws Exception
    {
        try
        {
            InitialContext context = new InitialContext();
            // rebind replaces any earlier binding under the interface name; any failure, for
            // example when no initial context is configured, is swallowed and startup continues.
            context.rebind(WatcherManager.class.getName(), this);
        }
        catch (Exception ignore)
        {
        }
    }

    public void start()
        throws Exception
    {
        // Starts watchers in list order; an exception from one ends the loop and propagates, so
        // later watchers are not started.
        Iterator it = watchers.iterator();
        while (it.hasNext())
        {
            Watcher watcher = (Watcher) it.next();
            watcher.start();
        }
    }

    public void stop()
        throws Exception
    {
        // Stops in the same order as start; an exception from one watcher leaves the later ones
        // running.
        Iterator it = watchers.iterator();
        while (it.hasNext())
        {
            Watcher watcher = (Watcher) it.next();
            watcher.stop();
        }
    }

    /**
     * Replaces the list that configure builds; start and stop use whichever list was set last.
     */
    public void setWatchers(List watchers)
    {
        this.watchers = watchers;
    }

    public List getWatchers()
    {
        return this.watchers;
    }
}
