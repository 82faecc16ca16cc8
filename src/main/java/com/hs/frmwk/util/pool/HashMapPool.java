/*
 * Pools HashMap instances with this object as its own commons-pool factory, installed by configure
 * after ContainerPool builds the pool from properties. Maps are cleared in passivateObject when
 * returned, so each borrower receives an empty map.
 */
package com.hs.frmwk.util.pool;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

/**
 * 放置弹出的对象池
 * 
 * 
 */
public class HashMapPool extends ContainerPool implements PoolableObjectFactory {
  static Logger logger = Logger.getLogger(HashMapPool.class);

  /**
   * 初始容量
   */
  private int initialCapacity = 0;

  /**
   * 构造函数
   */
  public HashMapPool() {}

  /**
   * 构造函数
   * 
   * @param initialCapacity
   *          初始容量
   */
  public HashMapPool(int initialCapacity) {
    this.initialCapacity = initialCapacity;
  }

  /**
   * 配置
   */
  public void configure(Properties props) {
    createPool(props);
    getPool().setFactory(this);
  }

  /**
   * makeObject
   */
  public Object makeObject() throws Exception {
    HashMap map = null;
    // Only a positive capacity is passed on; zero or a negative value uses HashMap's default,
    // since a negative value would make HashMap throw.
    if (initialCapacity > 0) {
      map = new HashMap(initialCapacity);
    } else {
      map = new HashMap();
    }
    return map;
  }

  /**
   * validateObject
   */
  public boolean validateObject(Object obj) {
    return true;
  }

  /**
   * activateObject
   */
  public void activateObject(Object obj) throws Exception {}

  /**
   * passivateObject
   */
  public void passivateObject(Object obj) throws Exception {
    HashMap map = (HashMap) obj;
    map.clear();
  }

  /**
   * destroyObject
   */
  public void destroyObject(Object obj) throws Exception {}
}
