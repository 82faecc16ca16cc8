/*
 * Loads Spring bean definitions from the beans.xml resource next to this class. It checks that
 * AvalonComponentFactoryBean takes a block through service, configure, setName, initialize and
 * start on creation, and through stop and dispose when the singletons are destroyed. It also
 * checks the service manager a block receives, that a non-singleton definition is refused and that
 * a block whose start throws is not returned.
 */
package com.hs.frmwk.container.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hs.frmwk.server.thread.ThreadPoolProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

public class AvalonComponentFactoryBeanTest {

  /** Block that records each lifecycle call it receives. */
  public static class Block
      implements Serviceable, Configurable, Initializable, Startable, Disposable {
    /**
     * Each Block keeps its own list, so the call order is checked per bean.
     */
    List events = new ArrayList();
    /**
     * Kept so the test can check which beans the block can look up.
     */
    ServiceManager manager;

    public void service(ServiceManager manager) {
      this.manager = manager;
      events.add("service");
    }

    public void configure(Configuration conf) {
      // Reads the greeting attribute and falls back to null when it is absent; the expected
      // "configure hi" shows the config supplies "hi".
      events.add("configure " + conf.getAttribute("greeting", null));
    }

    public void setName(String name) {
      events.add("name " + name);
    }

    public void initialize() {
      events.add("initialize");
    }

    public void start() {
      events.add("start");
    }

    public void stop() {
      events.add("stop");
    }

    public void dispose() {
      events.add("dispose");
    }
  }

  /** Block whose start fails. */
  public static class FailingBlock extends Block {
    public void start() {
      throw new IllegalStateException("cannot start");
    }
  }

  @Test
  public void buildsBlocksThroughTheirLifecycle() throws Exception {
    DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    new XmlBeanDefinitionReader(factory).loadBeanDefinitions(
        new ClassPathResource("beans.xml", getClass()));

    Block block = (Block) factory.getBean("recorder");
    // The name is set after configure and before initialize.
    assertEquals("[service, configure hi, name r1, initialize, start]", block.events.toString());
    ThreadPoolProvider threads = (ThreadPoolProvider) factory.getBean("threads");
    // The service manager finds other beans by bean name and returns the same instance the factory
    // holds.
    assertSame(threads, block.manager.lookup("threads"));
    assertFalse(block.manager.hasService("none"));

    // propertyMap is applied after configure, so it overrides the configured default pool.
    assertSame(threads.getPool("worker"), threads.getDefaultPool());

    // Destroying the singletons runs stop and then dispose on the block.
    factory.destroySingletons();
    assertEquals("[service, configure hi, name r1, initialize, start, stop, dispose]",
        block.events.toString());

    try {
      factory.getBean("missing");
      fail();
    } catch (BeanCreationException e) {
      // The factory wraps the error, and its cause carries the message.
      assertEquals("AvalonComponentFactoryBean must be singleton!", e.getCause().getMessage());
    }

    // A block that fails in its lifecycle is not handed out.
    try {
      factory.getBean("failing");
      fail();
    } catch (BeanCreationException e) {
      // The exception thrown by start reaches the caller as the cause.
      assertEquals("cannot start", e.getCause().getMessage());
    }
  }
}
