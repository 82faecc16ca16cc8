/*
 * Provides a single Tyrex EnabledDataSource built from the data-source child of its configuration
 * and returns it for every name. configure only stores settings. initialize builds the source,
 * binds it in JNDI under the resource attribute when that is non-empty, and binds the provider
 * itself under the DataSourceProvider class name. Until initialize succeeds, both getters return
 * null.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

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
import org.apache.log4j.Logger;

import tyrex.resource.jdbc.xa.EnabledDataSource;

public class TyrexDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {
	static Logger logger = Logger.getLogger(TyrexDataSourceProvider.class);

	/**
	 * These initial values are overwritten by configure, whose reads have no defaults.
	 */
	private String driverClass = "";
	private String driverName = "";
	private String user = "";
	private String password = "";

	private int maxActive = 10;
	private int maxIdle = 10;
	private long minEvictableIdleTimeMillis = 600000l;
	private long maxWait = 10000L;

	private boolean testOnBorrow = false;
	private boolean testOnReturn = false;
	private boolean testWhileIdle = false;

	private String validationQuery = null;
	private boolean readOnly = false;
	private boolean autoCommit = true;

	private String resourceName = "";

	private DataSource dataSource = null;

	public void configure(Configuration configuration) throws ConfigurationException {
		logger.info("Configuring TyrexDataSourceProvider...");
		// getChild returns an empty element when data-source is absent, so the required reads
		// below then throw ConfigurationException.
		Configuration srcConf = configuration.getChild("data-source");

		resourceName = srcConf.getAttribute("resource");
		driverClass = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
		driverName = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
		user = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
		password = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));
		// Unlike DbcpDataSourceProvider, these reads have no fallback. A missing or non-numeric
		// element throws ConfigurationException and ends configure, leaving the fields set before
		// it already assigned.
		maxActive = srcConf.getChild("maxActive").getValueAsInteger();
		maxIdle = srcConf.getChild("maxIdle").getValueAsInteger();
		minEvictableIdleTimeMillis = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong();
		maxWait = srcConf.getChild("maxWait").getValueAsLong();
		testOnBorrow = srcConf.getChild("testOnBorrow").getValueAsBoolean();
		testOnReturn = srcConf.getChild("testOnReturn").getValueAsBoolean();
		testWhileIdle = srcConf.getChild("testWhileIdle").getValueAsBoolean();
		// getValue without a default throws when the element is missing; an empty element is
		// turned into null below.
		validationQuery = srcConf.getChild("validationQuery").getValue();

		if ("".equals(validationQuery)) {
			validationQuery = null;
		}

		readOnly = srcConf.getChild("readOnly").getValueAsBoolean();
		autoCommit = srcConf.getChild("autoCommit").getValueAsBoolean();
	}

	public void initialize() throws Exception {
		try {
			// Any failure here is caught by the outer handler and only logged, so initialize never
			// throws. If a setter fails, dataSource stays null.
			EnabledDataSource ds = new EnabledDataSource();

			ds.setDriverClassName(driverClass);
			ds.setDriverName(driverName);
			ds.setUser(user);
			ds.setPassword(password);
			dataSource = ds;

			// A failure to create the context or to bind under the resource name is logged and
			// does not stop the provider binding below.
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
				}
			}
			
			try {
				InitialContext context = new InitialContext();
				// Shares its binding name with DbcpDataSourceProvider, so whichever provider
				// initializes last stays bound. Failures are only logged.
				context.rebind(DataSourceProvider.class.getName(), this);
			} catch (Exception e) {
				logger.warn("Cannot bind data source provider!", e);
			}
			
		} catch (Exception e) {
			logger.fatal("Error during creating a data source!", e);
		}
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public void service(ServiceManager serviceManager) throws ServiceException {
	}

	public DataSource getDefaultDataSource() {
		return this.dataSource;
	}

	/**
	 * The name is ignored; every lookup gets the one configured source.
	 */
	public DataSource getDataSource(String name) {
		return this.getDefaultDataSource();
	}

}
