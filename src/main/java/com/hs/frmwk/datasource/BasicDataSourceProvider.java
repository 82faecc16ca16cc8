package com.hs.frmwk.datasource;

import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.dbcp.BasicDataSource;

/**
 * Lifecycle methods other than stop do nothing here; settings come only from the setters, which
 * must be called before the first getDefaultDataSource().
 */
public class BasicDataSourceProvider extends AbstractLogEnabled implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {
    private DataSource dataSource =null;

    private String driverClass = null;
    private String url = null;
    private String userName = null;
    private String password = null;

    public void configure(Configuration configuration) throws ConfigurationException {
    }

    public void initialize() throws Exception {
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
	if (null != dataSource) {
	    ((BasicDataSource) dataSource).close();
	    dataSource = null;
	}
    }

    public void service(ServiceManager manager) throws ServiceException {
    }

    /**
     * The first call, and the first after stop, builds a BasicDataSource from the current
     * settings; later calls return that one. If building fails, null is returned.
     */
    public DataSource getDefaultDataSource() {
	if (null != dataSource) {
	    return dataSource;
	}
	try {
	    BasicDataSource bds = new BasicDataSource();

	    bds.setDriverClassName(driverClass);
	    bds.setUrl(url);
	    bds.setUsername(userName);
	    bds.setPassword(password);

	    dataSource = bds;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return dataSource;
    }

    /**
     * The name is ignored; every name yields the default data source.
     */
    public DataSource getDataSource(String name) {
        return getDefaultDataSource();
    }

    public void setDriverClassName(String driverClassName){
	this.driverClass = driverClassName;
    }

    public void setUrl(String url){
	this.url = url;
    }

    public void setUserName(String userName){
	this.userName = userName;
    }
    public void setPassword(String password){
	this.password = password;
    }

}
