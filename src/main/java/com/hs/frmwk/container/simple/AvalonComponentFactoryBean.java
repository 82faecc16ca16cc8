/*
 * Spring factory bean that creates one Avalon component, reads its configuration and drives it
 * through the Avalon lifecycle. When Spring calls afterPropertiesSet, the superclass creates the
 * singleton through createInstance, which loads className and stores the object in blockInstance.
 * afterPropertiesSet then parses configLocation and picks the child element named by blockName, or
 * else by the bean name. It then passes this bean to the component as its service manager, applies
 * the configuration and then the propertyMap entries, and finally initializes and starts it.
 * Lookups from the component are answered from dependencyMap, and destroyInstance stops and
 * disposes the component.
 */
package com.hs.frmwk.container.simple;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.core.io.Resource;

public class AvalonComponentFactoryBean extends AbstractFactoryBean implements ServiceManager, BeanNameAware {
	protected final Log logger = LogFactory.getLog(getClass());

	protected String beanName;

	protected String blockName;

	protected String className;

	/**
	 * Loaded as soon as className is set, so getObjectType can report the type before any instance
	 * exists; stays null if loading fails.
	 */
	protected Class objectType;

	protected Resource configLocation;

	protected Configuration blockConfiguration;

	protected Object blockInstance;

	protected Map propertyMap;

	protected Map dependencyMap;

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public String getBlockName() {
		return blockName;
	}

	public void setClassName(String className) {
		this.className = className;

		try {
			objectType = getClass().getClassLoader().loadClass(this.className);
		} catch (Exception e) {
			logger.error("Failed to load class: " + this.className + ", " + e);
		}
	}

	public String getClassName() {
		return className;
	}

	public void setConfigLocation(Resource configLocation) {
		this.configLocation = configLocation;
	}

	public Resource getConfigLocation() {
		return configLocation;
	}

	public void setPropertyMap(Map propertyMap) {
		this.propertyMap = propertyMap;
	}

	public Map getPropertyMap() {
		return propertyMap;
	}

	public void setDependencyMap(Map dependencyMap) {
		this.dependencyMap = dependencyMap;
	}

	public Map getDependencyMap() {
		return dependencyMap;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public void afterPropertiesSet() throws Exception {
		try {
			// Creates the singleton through createInstance; a failure here is only logged, and a
			// missing instance is then rejected by the blockInstance null check below.
			super.afterPropertiesSet();
		} catch (Exception e) {
			logger.error("Failed to super.afterPropertiesSet(): " + e);
		}

		if (null != configLocation) {
			InputStream in = null;
			try {
				in = configLocation.getInputStream();

				DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
				Configuration rootConfig = builder.build(in);

				// blockName takes precedence; without it the Spring bean name selects the element,
				// e.g. bean "mailer" reads the root's mailer child.
				if (null != blockName) {
					blockConfiguration = rootConfig.getChild(blockName);
				} else {
					blockConfiguration = rootConfig.getChild(beanName);
				}
			} catch (Exception e) {
				logger.error("Failed to load configuration: " + configLocation + ", " + e);
				// Rethrown so the bean fails to initialize instead of running without its
				// configuration.
				throw e;
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (Exception ce) {
						;
					}
				}
			}
		}

		if (null != blockInstance) {
			try {
				// Steps follow the Avalon lifecycle order: service, configure, the extra
				// properties, then initialize and start, so initialize and start already see the
				// injected properties.
				ContainerUtil.service(blockInstance, this);

				if (null != blockConfiguration) {
					ContainerUtil.configure(blockInstance, blockConfiguration);
				}

				if (null != propertyMap) {
					try {
						Iterator it = propertyMap.keySet().iterator();

						while (it.hasNext()) {
							String key = (String) it.next();
							Object value = propertyMap.get(key);

							// Keys must be Strings. The first failing property stops the rest, and
							// the component is neither initialized nor started.
							PropertyUtils.setProperty(blockInstance, key, value);
						}
					} catch (Exception pe) {
						logger.error("Failed to set properties of bean: " + pe);
						throw pe;
					}
				}

				ContainerUtil.initialize(blockInstance);
				ContainerUtil.start(blockInstance);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.error("Failed to manage by avalon container util.", e);
				} else {
					logger.error("Failed to manage by avalon container util: " + e);
				}
				throw e;
			}
		} else {
			// Reached when createInstance produced no object, e.g. because className could not be
			// loaded or instantiated.
			throw new RuntimeException("AvalonComponentFactoryBean must be singleton!");
		}
	}

	/**
	 * Must stay true: AbstractFactoryBean calls createInstance from afterPropertiesSet only for
	 * singletons, and afterPropertiesSet rejects a null blockInstance.
	 */
	public boolean isSingleton() {
		return true;
	}

	public Class getObjectType() {
		return objectType;
	}

	protected Object createInstance() {
		try {
			// Loads the class again rather than reusing objectType; on any failure the error is
			// logged and the current blockInstance, null on the first call, is returned.
			blockInstance = getClass().getClassLoader().loadClass(className).newInstance();

			if (logger.isDebugEnabled()) {
				logger.debug("blockInstance: " + blockInstance);
			}
		} catch (Exception e) {
			logger.error("Failed to create an instance: " + e);
		}

		return blockInstance;
	}

	protected void destroyInstance(Object instance) {
		try {
			// Stop comes before dispose, mirroring initialize before start; errors are logged and
			// not propagated.
			ContainerUtil.stop(blockInstance);
			ContainerUtil.dispose(blockInstance);
		} catch (Exception e) {
			logger.error("Failed to destory component: " + e);
		}
	}


	public boolean hasService(String key) {
		return (null != lookup(key));
	}

	public Object lookup(String key) {
		Object component = null;

		try {
			// A null dependencyMap throws NullPointerException here, which is logged and yields
			// null, so hasService then reports false for every key.
			component = dependencyMap.get(key);
		} catch (Exception e) {
			logger.error("Failed to look up component: " + e);
		}

		return component;
	}

	public void release(Object object) {
		;
	}

}
