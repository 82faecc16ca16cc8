package com.hs.frmwk.datasource;

import javax.sql.DataSource;

/**
 * Service that hands out JDBC data sources by name, one of which is the default. Providers also
 * bind themselves in JNDI under this interface's class name.
 */
public interface DataSourceProvider {

    /**
     * Returns the data source configured as the default one, or null when there is none.
     */
    DataSource getDefaultDataSource();

    /**
     * Returns the data source registered under name, or null when there is none. Providers that
     * hold a single data source return it for every name.
     */
    DataSource getDataSource(String name);
}
