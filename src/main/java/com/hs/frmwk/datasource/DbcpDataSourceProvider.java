/*
 * Builds one pooled DataSource for each child of its configuration, keyed by that child's name
 * attribute, and returns them by name or by the name in the default attribute. configure does all
 * the work: it may switch to an external configuration, registers each JDBC driver, and wraps a
 * commons-pool object pool in a PoolingDataSource. It can also bind each source in JNDI and
 * pre-open idle connections. initialize binds the provider itself in JNDI, and stop clears and
 * closes every pool recorded by configure. The maps are filled only in configure, so lookups made
 * before it return null.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DbcpDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {
	static Logger logger = Logger.getLogger(DbcpDataSourceProvider.class);

	/**
	 * Maps each data source name to its PoolingDataSource. getDataSource reads only this map, so
	 * an unknown name yields null.
	 */
	private HashMap dataSourceMap;
	/**
	 * Uses the same keys as dataSourceMap and holds the GenericObjectPool behind each source, so
	 * stop can close them.
	 */
	private HashMap connectionPoolMap;
	private String defaultDataSourceName;

	public DbcpDataSourceProvider() {
		dataSourceMap = new HashMap();
		connectionPoolMap = new HashMap();
		// Replaced in configure by the required default attribute.
		defaultDataSourceName = "";
	}

	public void configure(Configuration defConfiguration) throws ConfigurationException {
		Configuration configuration = null;

		// When the extern attribute is non-empty after property replacement, the configuration
		// comes from ConfigurationRepository under that id and this element's name. A null result
		// falls back to the inline element.
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));

		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}

		if (null == configuration) {
			configuration = defConfiguration;
		}

		logger.info("Configuring DbcpDataSourceProvider...");
		
		// There is no fallback value, so a missing default attribute throws ConfigurationException
		// before any data source is built.
		defaultDataSourceName = configuration.getAttribute("default");
		
		Configuration[] dataSourceConfs = configuration.getChildren();
		int dataSourceCount = null == dataSourceConfs ? 0 : dataSourceConfs.length;

		// Each child is one data source. A child whose driver fails to register is skipped, and
		// one whose pool setup fails is logged while the loop moves on.
		for (int i = 0; i != dataSourceCount; i++) {
			Configuration srcConf = dataSourceConfs[i];
			// Required. A later child with the same name replaces an earlier one in both maps.
			String name = srcConf.getAttribute("name");
			String resourceName = srcConf.getAttribute("resource", "");
			String driverClass = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
			String driverName = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
			String user = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
			String password = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));
			// Defaults when an element is absent are 10 active, 10 idle, eviction after 600000 ms
			// of idleness, a 10000 ms wait, and no validation tests.
			int maxActive = srcConf.getChild("maxActive").getValueAsInteger(10);
			int maxIdle = srcConf.getChild("maxIdle").getValueAsInteger(10);
			long minEvictableIdleTimeMillis = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong(600000L);
			long maxWait = srcConf.getChild("maxWait").getValueAsLong(10000L);
			boolean testOnBorrow = srcConf.getChild("testOnBorrow").getValueAsBoolean(false);
			boolean testOnReturn = srcConf.getChild("testOnReturn").getValueAsBoolean(false);
			boolean testWhileIdle = srcConf.getChild("testWhileIdle").getValueAsBoolean(false);
			String validationQuery = srcConf.getChild("validationQuery").getValue(null);
			// An empty validationQuery element counts as no query, the same as an absent one.
			if ("".equals(validationQuery)) {
				validationQuery = null;
			}
			boolean readOnly = srcConf.getChild("readOnly").getValueAsBoolean(false);
			boolean autoCommit = srcConf.getChild("autoCommit").getValueAsBoolean(true);
			String exhaustedAction = srcConf.getChild("exhaustedAction").getValue("grow");
			// Only the exact values fail and block change the policy; any other value, or none,
			// keeps grow.
			byte exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_GROW;
			if ("fail".equals(exhaustedAction)) {
				exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
			} else if ("block".equals(exhaustedAction)) {
				exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
			}

			String connectMaxIdleParam = srcConf.getChild("connectMaxIdle").getValue(null);
			// Warm-up is on unless the element is exactly false. An absent element gives null,
			// which is not equal to false, so warm-up runs.
			boolean connectMaxIdle = !"false".equals(connectMaxIdleParam); 

			try {
				// Loads the driver through the thread context class loader and registers an
				// instance with DriverManager. An empty driverClass skips registration.
				if (null != driverClass && !"".equals(driverClass)) {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					Class driverClazz = cl.loadClass(driverClass);
					DriverManager.registerDriver((Driver) driverClazz.newInstance());
				}

			} catch (Exception e) {
				logger.fatal(new StringBuffer().append("Cannot register jdbc driver! ").append(driverClass).toString(), e);
				// Skips this data source, so nothing is bound or added to the maps for it.
				continue;
			}

			try {
				GenericObjectPool connectionPool = new GenericObjectPool(null);
				connectionPool.setMaxActive(maxActive);
				connectionPool.setMaxIdle(maxIdle);
				connectionPool.setMaxWait(maxWait);
				connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
				connectionPool.setTestOnBorrow(testOnBorrow);
				connectionPool.setTestOnReturn(testOnReturn);
				connectionPool.setTestWhileIdle(testWhileIdle);
				connectionPool.setWhenExhaustedAction(exhaustedActionOption);

				// driverName is passed as the connection URL that DriverManager resolves.
				ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(driverName, user, password);

				// The constructor installs itself as the pool's object factory
				PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null, validationQuery, readOnly, autoCommit);

				DataSource dataSource = new PoolingDataSource(connectionPool);

				// JNDI binding is best-effort. A failure to create the context or to bind is
				// logged, and the source is still put in the maps below.
				if (!"".equals(resourceName)) {
					InitialContext ctx = null;
					try {
						ctx = new InitialContext();
					} catch (Exception ne) {
						logger.warn("Cannot create InitialContext!", ne);
					}
					if (null != ctx) {
						try {
							ctx.rebind(resourceName, dataSource);
						} catch (Exception ne) {
							logger.warn("Cannot bind data source!", ne);
						}
						try {
							ctx.close();
						} catch (Exception ce) {
						}
					}
				}
				
				dataSourceMap.put(name, dataSource);
				connectionPoolMap.put(name, connectionPool);

				if (connectMaxIdle) {
					logger.info(new StringBuffer().append("Initializing default data connections for: ").append(name).toString());

					// Open up to maxIdle connections, then return them so they stay idle in the pool
					if (maxIdle > 0) {
						// With maxIdle 3, three connections are borrowed and then all closed in
						// the finally block, which returns them to the pool, so three stay idle.
						// If the second borrow fails, j is 1, the error reports one connection,
						// and only conns[0] is returned.
						Connection conns[] = new Connection[maxIdle];

						int j = 0;

						try {
							try {
								for (j = 0; j < maxIdle; j++) {
									conns[j] = dataSource.getConnection();
									logger.info(new StringBuffer().append("[").append(j).append("] Activated a data connection: ").append(conns[j]).toString());
									if (logger.isDebugEnabled()) {
										logger.debug(new StringBuffer().append("isClosed? ").append(conns[j].isClosed()).toString());
									}
								}
							} catch (Exception cone) {
								logger.error(new StringBuffer().append("Initialized ").append(j).append(" connections, but failed next: ").append(cone.getMessage()).toString());
							}
						} finally {
							// Runs even when a borrow fails; the null slots are the ones that were
							// never filled.
							for (int k = 0; k < maxIdle; k++) {
								if (null != conns[k]) {
									try {
										conns[k].close();
										if (logger.isDebugEnabled()) {
											logger.debug(new StringBuffer().append("isClosed? ").append(conns[k].isClosed()).toString());
										}
										logger.info(new StringBuffer().append("[").append(k).append("] Deactivated a data connection:  ").append(conns[k]).toString());
									} catch (Exception ce){}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// If the failure comes after the map puts, the source stays registered; if it
				// comes before them, the name has no entry.
				logger.fatal("Cannot make pooling data source!", e);
			}
		}
	}

	public void initialize() throws Exception {
		try {
			InitialContext context = new InitialContext();
			// Any provider bound under this name is replaced. Failures are only logged, so callers
			// relying on this lookup get nothing if naming is unavailable.
			context.rebind(DataSourceProvider.class.getName(), this);
		} catch (Exception e) {
			logger.warn("Cannot bind data source provider!", e);
		}
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
		Iterator it = connectionPoolMap.values().iterator();
		while (it.hasNext()) {
			try {
				GenericObjectPool pool = (GenericObjectPool) it.next();
				// clear drops idle connections before close shuts the pool. A failure on one pool
				// is ignored so the remaining pools are still closed. The maps keep their entries.
				pool.clear();
				pool.close();
			} catch (Exception ce) {
			}
		}
	}

	public void service(ServiceManager serviceManager) throws ServiceException {
	}

	public DataSource getDefaultDataSource() {
		// Goes through the map lookup, so it returns null if no source was built under the default
		// name.
		return this.getDataSource(defaultDataSourceName);
	}

	public DataSource getDataSource(String name) {
		return (DataSource) dataSourceMap.get(name);
	}

}
