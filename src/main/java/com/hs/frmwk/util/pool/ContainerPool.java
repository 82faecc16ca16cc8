/*
 * Base for pools that wrap a commons-pool GenericObjectPool. A subclass's configure calls
 * createPool, which builds the pool without a factory and applies limits read from Properties,
 * then installs itself as the factory. borrowObject and returnObject only delegate, so configure
 * must run first or thePool is still null. The property helpers fall back to defaults for absent
 * or unparsable values.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * 容器对象池
 * 
 * 
 */
public abstract class ContainerPool {
  /**
   * 日志对象
   */
  static Logger logger = Logger.getLogger(ContainerPool.class);

  /**
   * 对象池
   */
  protected GenericObjectPool thePool = null;

  /**
   * WHEN_EXHAUSTED_FAIL
   */
  public static final byte WHEN_EXHAUSTED_FAIL = 0;

  /**
   * WHEN_EXHAUSTED_BLOCK
   */
  public static final byte WHEN_EXHAUSTED_BLOCK = 1;

  /**
   * WHEN_EXHAUSTED_GROW
   */
  public static final byte WHEN_EXHAUSTED_GROW = 2;

  /**
   * 配置
   */
  public abstract void configure(Properties props);

  /**
   * 关闭
   */
  public void close(String destination) throws Exception {
    // Does nothing if configure never ran; otherwise idle objects are cleared before the pool is
    // closed.
    if (null != thePool) {
      thePool.clear();
      thePool.close();
    }
  }

  /**
   * 借一个对象
   */
  public Object borrowObject() throws Exception {
    return thePool.borrowObject();
  }

  /**
   * 还一个对象
   * 
   * @param container
   *          对象
   */
  public void returnObject(Object container) throws Exception {
    thePool.returnObject(container);
  }

  protected void createPool(Properties props) {
    // The factory is left null here; each subclass sets it right after this returns.
    thePool = new GenericObjectPool(null);
    // Defaults when a key is missing or not a number: at most 10 objects out at once, 0 idle, a
    // 60000 ms wait and 6000 ms of idleness before an object may be evicted.
    int maxActive = getPropertyAsInteger(props, "maxActive", 10);
    int maxIdle = getPropertyAsInteger(props, "maxIdle", 0);
    long maxWait = getPropertyAsLong(props, "maxWait", 60000);
    long minEvictableIdleTimeMillis = getPropertyAsLong(props, "minEvictableIdleTimeMillis",
        6000);
    byte exhaustedAction = WHEN_EXHAUSTED_BLOCK;
    String exhaustedActionOption = getProperty(props, "exhaustedActionOption", "block");
    if ("grow".equalsIgnoreCase(exhaustedActionOption)) {
      exhaustedAction = WHEN_EXHAUSTED_GROW;
    } else if ("block".equalsIgnoreCase(exhaustedActionOption)) {
      exhaustedAction = WHEN_EXHAUSTED_BLOCK;
    } else if ("fail".equalsIgnoreCase(exhaustedActionOption)) {
      exhaustedAction = WHEN_EXHAUSTED_FAIL;
    } else {
      // Any other text, such as "wait", selects grow, unlike the block default used when the key
      // is absent.
      exhaustedAction = WHEN_EXHAUSTED_GROW;
    }

    thePool.setMaxActive(maxActive);
    thePool.setMaxIdle(maxIdle);
    thePool.setMaxWait(maxWait);
    thePool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
    // The byte codes are handed straight to GenericObjectPool, so they must equal its own
    // exhausted-action codes.
    thePool.setWhenExhaustedAction(exhaustedAction);
    // With all testing off, the pool does not call the factories' validateObject on borrow, on
    // return or during idle checks.
    thePool.setTestOnBorrow(false);
    thePool.setTestOnReturn(false);
    thePool.setTestWhileIdle(false);
  }

  protected GenericObjectPool getPool() {
    return thePool;
  }

  protected String getProperty(Properties props, String propName, String defaultValue) {
    String v = props.getProperty(propName);
    if (null == v) {
      v = defaultValue;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
    }
    return v;
  }

  protected int getPropertyAsInteger(Properties props, String propName, int defaultValue) {
    int iv = 0;
    String v = props.getProperty(propName);
    if (null == v) {
      iv = defaultValue;
    } else {
      try {
        // Example: maxActive="20" gives 20, while "20x" makes parseInt throw and gives the default
        // 10; the debug line logs the raw text, or null when the key is absent.
        iv = Integer.parseInt(v);
      } catch (Exception ee) {
        iv = defaultValue;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
    }
    return iv;
  }

  protected long getPropertyAsLong(Properties props, String propName, long defaultValue) {
    long lv = 0;
    String v = props.getProperty(propName);
    if (null == v) {
      lv = defaultValue;
    } else {
      try {
        lv = Long.parseLong(v);
      } catch (Exception ee) {
        lv = defaultValue;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
    }
    return lv;
  }
}
