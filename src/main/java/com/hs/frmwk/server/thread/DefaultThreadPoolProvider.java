/*
 * Builds named ThreadPool instances from configuration and returns them by name. configure reads
 * the default pool name and one child element per pool, optionally from an external configuration
 * looked up in ConfigurationRepository. Each pool's class is loaded through the context class
 * loader, with DefaultThreadPool as the fallback; the pool is then configured, stored in
 * threadPoolMap and, when it has a resource name and a JNDI InitialContext could be created,
 * rebound there. initialize must follow configure, as it walks threadPoolMap and initializes each
 * Initializable pool; getPool and getDefaultPool are map lookups.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class DefaultThreadPoolProvider
        extends AbstractAvalonComponent
        implements ThreadPoolProvider, Configurable, Initializable {

    // 类似于java.util.logging.Logger类
    static Logger logger = Logger.getLogger(DefaultThreadPoolProvider.class);

    /**
     * configure creates a HashMap only if no map was set, so a map passed to setThreadPoolMap
     * first receives the pools.
     */
    private Map threadPoolMap = null;
    /**
     * configure replaces this with the required default attribute.
     */
    private String defaultPoolName = "main";

    public void setThreadPoolMap(Map threadPoolMap) {
        this.threadPoolMap = threadPoolMap;
    }

    public Map getThreadPoolMap() {
        return threadPoolMap;
    }

    public void setDefaultPoolName(String defaultPoolName) {
        this.defaultPoolName = defaultPoolName;
    }

    public String getDefaultPoolName() {
        return this.defaultPoolName;
    }

    public void configure(Configuration defConfiguration)
            throws ConfigurationException {

        if (null == threadPoolMap) {
            threadPoolMap = new HashMap();
        } 

        Configuration configuration = null;
        // A non-empty extern attribute, after property replacement, names an external source whose
        // configuration replaces this element.
        String systemId = StringUtils.replaceByProperties(
                defConfiguration.getAttribute("extern", ""));

          if (!"".equals(systemId)) {
              configuration = ConfigurationRepository
                  .getConfiguration(systemId, defConfiguration.getName());
          }

          // Falls back to the inline element when there is no extern attribute or the repository
          // returns null.
          if (null == configuration) {
              configuration = defConfiguration;
          }

        // default has no fallback value, so omitting it makes configure throw
        // ConfigurationException.
        defaultPoolName = configuration.getAttribute("default");

        // Every child becomes a pool, whatever its element name.
        Configuration[] threadPoolConfs = configuration.getChildren();
        int threadPoolCount = threadPoolConfs.length;

        //collect classes....
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InitialContext context = null;

        try {
            // A missing JNDI context is only logged; the pools are still registered but not bound.
            context = new InitialContext();
        } catch (Exception e) {
            logger.warn("Cannot get initial context: " + e.getMessage());
        }

        for (int i = 0; i < threadPoolCount; i++) {
            Configuration threadPoolConf = threadPoolConfs[i];

            String className = threadPoolConf.getAttribute("class", "");
            String name = threadPoolConf.getAttribute("name");
            String resourceName = threadPoolConf.getAttribute("resource", "");

            ThreadPool tp = null;
            Class tpClazz = null;

            // With no class attribute the pool is a DefaultThreadPool.
            if (null != className && !"".equals(className)) {

                try {
                    // A class that fails to load is ignored, and DefaultThreadPool is used
                    // instead.
                    tpClazz = cl.loadClass(className);
                } catch (Exception e) {

                    //do nothing
                }
            } //if

            if (null != tpClazz) {

                try {
                    // Needs an accessible no-argument constructor; a class that is not a
                    // ThreadPool fails the cast, which is caught, and again DefaultThreadPool is
                    // used.
                    tp = (ThreadPool) tpClazz.newInstance();
                } catch (Exception e) {
                    //do nothing
                } //try

            } //if

            if (null == tp) {
                tp = new DefaultThreadPool();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Registering a ThreadPool: " + name);
                logger.debug("ThreadPool(" + name + "): " + tp);
            } //if

            // A ConfigurationException here leaves configure, so pools after this one are not
            // registered.
            if (tp instanceof Configurable) {
                ((Configurable) tp).configure(threadPoolConf);
            } //if

            if (null != tp) {
                // name is required; a repeated name replaces the earlier pool in the map.
                threadPoolMap.put(name, tp);

                if (null != context &&
                        null != resourceName &&
                        !"".equals(resourceName)) {

                    try {
                        // rebind replaces any object already bound under this name; a failure is
                        // logged and the pool stays registered.
                        context.rebind(resourceName, tp);
                    } catch (Exception e) {
                        logger.warn(
                                "Cannot bind thread pool: " +
                                        resourceName);
                    } //try

                } //if

            } //if
        } //for
    }

    public void initialize() throws Exception {

        try {
            // The first failing initialize() stops the loop; remaining pools, in HashMap order,
            // stay uninitialized, and the exception is logged and passed to the caller.
            Iterator it = threadPoolMap.keySet().iterator();

            while (it.hasNext()) {
                String name = (String) it.next();

                Object tpItem = threadPoolMap.get(name);

                // Pools that are not Initializable are left as they are.
                if (tpItem instanceof Initializable) {
                    ((Initializable) tpItem).initialize();
                }
            } //while

        } catch (Exception e) {
            logger.warn("Cannot initialize thread pools.", e);
            throw e;
        } //try
    } //initialize

    public ThreadPool getDefaultPool() {
        return getPool(this.defaultPoolName);
    }

    /**
     * Returns null for an unknown name; before configure the map is null, and that failure is
     * caught, logged and also gives null.
     */
    public ThreadPool getPool(String name) {
        ThreadPool tp = null;

        try {
            tp = (ThreadPool) threadPoolMap.get(name);

        } catch (Exception e) {
            logger.error("Cannot get thread pool named " + name + ".", e);
        } //try

        return tp;
    } //getPool
}
