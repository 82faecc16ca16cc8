/*
 * Pools ArrayList instances by acting as its own commons-pool factory: configure builds the pool
 * from properties through ContainerPool and registers this object as the factory, after which
 * borrowObject and returnObject work. Returned lists are emptied by passivateObject, so each
 * borrower starts with an empty list.
 */
package com.hs.frmwk.util.pool;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

/**
 * 放置弹出的对象池
 * 
 * 
 */
public class ArrayListPool extends ContainerPool implements PoolableObjectFactory {
  static Logger logger = Logger.getLogger(ArrayListPool.class);

  /**
   * 初始容量
   */
  private int initialCapacity = 0;

  /**
   * 构造函数
   */
  public ArrayListPool() {}

  /**
   * 构造函数
   * 
   * @param initialCapacity
   *          初始容量
   */
  public ArrayListPool(int initialCapacity) {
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
    ArrayList list = null;
    // Zero or a negative capacity falls back to the default constructor, since a negative value
    // would make ArrayList throw.
    if (initialCapacity > 0) {
      list = new ArrayList(initialCapacity);
    } else {
      list = new ArrayList();
    }
    return list;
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
    ArrayList list = (ArrayList) obj;
    list.clear();
  }

  /**
   * destroyObject
   */
  public void destroyObject(Object obj) throws Exception {}
}
