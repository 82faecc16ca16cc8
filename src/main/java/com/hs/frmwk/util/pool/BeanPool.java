/*
 * Pools instances of one class given at construction, serving as its own factory once configure
 * has built the pool. Objects are created through the class's no-argument constructor and, if
 * Initializable, initialized once; if Disposable, they are disposed when the pool destroys them.
 * Nothing is reset between borrowers, so state left in a bean carries over to the next.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

/**
 * JavaBean的Object池
 * 
 * 
 */
public class BeanPool extends ContainerPool implements PoolableObjectFactory {
  /**
   * 日志对象
   */
  static Logger logger = Logger.getLogger(BeanPool.class);

  /**
   * 对象类型
   */
  private Class type = null;

  /**
   * 构造函数
   */
  public BeanPool(Class type) {
    this.type = type;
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
   * 
   * @throws Exception
   */
  public Object makeObject() throws Exception {
    // Needs an accessible no-argument constructor; any failure here propagates out of
    // borrowObject.
    Object obj = type.newInstance();
    if (obj instanceof Initializable) {
      ((Initializable) obj).initialize();
    }
    return obj;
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
  public void passivateObject(Object obj) throws Exception {}

  /**
   * destroyObject
   * 
   * @throws Exception
   */
  public void destroyObject(Object obj) throws Exception {
    if (obj instanceof Disposable) {
      ((Disposable) obj).dispose();
    }
  }
}
