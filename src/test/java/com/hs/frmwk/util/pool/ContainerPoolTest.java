/*
 * Tests the pools configured from Properties. Because maxActive and maxIdle are both 1 and maxWait
 * is 300 ms, the second borrow hits the action named by exhaustedActionOption. ArrayListPool and
 * HashMapPool lend containers that come back empty. BeanPool builds beans of a given class and
 * initializes them, then disposes them when it destroys them or is closed.
 */
package com.hs.frmwk.util.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.junit.Test;

public class ContainerPoolTest {

  /**
   * Records which lifecycle calls the pool made on it.
   */
  public static class Bean implements Initializable, Disposable {
    boolean initialized;
    boolean disposed;

    public void initialize() {
      initialized = true;
    }

    public void dispose() {
      disposed = true;
    }
  }

  private static Properties props(String exhaustedAction) {
    Properties props = new Properties();
    props.setProperty("maxActive", "1");
    props.setProperty("maxIdle", "1");
    props.setProperty("maxWait", "300");
    props.setProperty("exhaustedActionOption", exhaustedAction);
    return props;
  }

  /** Takes the second object while the only allowed one is out; returns the wait in ms. */
  private static long borrowSecond(ContainerPool pool, boolean expectFailure) throws Exception {
    // This object is never returned, so the pool is still at its one active object when the second
    // borrow runs.
    pool.borrowObject();
    long start = System.currentTimeMillis();
    try {
      assertNotNull(pool.borrowObject());
      assertFalse(expectFailure);
    } catch (NoSuchElementException e) {
      assertTrue(expectFailure);
    }
    return System.currentTimeMillis() - start;
  }

  @Test
  public void exhaustedActionFollowsConfiguration() throws Exception {
    ArrayListPool failing = new ArrayListPool();
    failing.configure(props("fail"));
    // "fail" throws NoSuchElementException at once, well inside the 300 ms wait.
    assertTrue(borrowSecond(failing, true) < 250);

    ArrayListPool blocking = new ArrayListPool();
    blocking.configure(props("BLOCK"));
    // Upper-case "BLOCK" is still understood: the borrow waits out the 300 ms maxWait before
    // failing, and the 250 ms bound allows for timer slack.
    assertTrue(borrowSecond(blocking, true) >= 250);

    // Unknown values grow like "grow".
    HashMapPool growing = new HashMapPool();
    growing.configure(props("other"));
    borrowSecond(growing, false);
  }

  @Test
  public void containersComeBackEmpty() throws Exception {
    ArrayListPool lists = new ArrayListPool(4);
    lists.configure(props("fail"));
    ArrayList list = (ArrayList) lists.borrowObject();
    list.add("x");
    lists.returnObject(list);
    // With maxIdle at 1, the returned list is kept and lent again, and it is empty by then.
    assertSame(list, lists.borrowObject());
    assertTrue(list.isEmpty());

    HashMapPool maps = new HashMapPool();
    maps.configure(props("fail"));
    HashMap map = (HashMap) maps.borrowObject();
    map.put("k", "v");
    maps.returnObject(map);
    assertSame(map, maps.borrowObject());
    assertTrue(map.isEmpty());
  }

  @Test
  public void beansAreInitializedAndDisposedWhenDestroyed() throws Exception {
    BeanPool pool = new BeanPool(Bean.class);
    pool.configure(props("grow"));
    // "grow" lets this second borrow go past maxActive 1.
    Bean kept = (Bean) pool.borrowObject();
    Bean extra = (Bean) pool.borrowObject();
    assertTrue(kept.initialized);
    pool.returnObject(kept);
    // maxIdle is 1, so the second return destroys the bean.
    pool.returnObject(extra);
    assertTrue(extra.disposed);
    assertFalse(kept.disposed);

    // Closing disposes the idle bean and makes every later borrow throw IllegalStateException.
    pool.close("beans");
    assertTrue(kept.disposed);
    try {
      pool.borrowObject();
      fail();
    } catch (IllegalStateException e) {
    }
  }
}
