/*
 * Checks that TyrexDataSourceProvider, configured with a full set of pool settings on an in-memory
 * H2 database, serves working connections and binds both the data source and itself in JNDI.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class TyrexDataSourceProviderTest {

    @Test
    public void dataSourceWorksAndIsBound() throws Exception {
        TyrexDataSourceProvider provider = new TyrexDataSourceProvider();
        // The element has no name attribute and the provider no default attribute, yet
        // getDefaultDataSource returns the single source, the same object bound at jdbc/tyrex.
        provider.configure(DbcpDataSourceProviderTest.config("<provider><data-source resource='jdbc/tyrex'>"
                + "<driverClass>org.h2.Driver</driverClass><driverName>jdbc:h2:mem:tyrex;DB_CLOSE_DELAY=-1</driverName>"
                + "<user>sa</user><password>pw</password><maxActive>5</maxActive><maxIdle>5</maxIdle>"
                + "<minEvictableIdleTimeMillis>60000</minEvictableIdleTimeMillis><maxWait>1000</maxWait>"
                + "<testOnBorrow>false</testOnBorrow><testOnReturn>false</testOnReturn><testWhileIdle>false</testWhileIdle>"
                + "<validationQuery>SELECT 1</validationQuery><readOnly>false</readOnly><autoCommit>true</autoCommit>"
                + "</data-source></provider>"));
        provider.initialize();

        DataSource ds = provider.getDefaultDataSource();
        InitialContext ctx = new InitialContext();
        assertSame(ds, ctx.lookup("jdbc/tyrex"));
        // The provider itself is bound under the DataSourceProvider interface name.
        assertSame(provider, ctx.lookup(DataSourceProvider.class.getName()));
        Connection conn = ds.getConnection();
        assertEquals(1, DbcpDataSourceProviderTest.queryInt(conn, "SELECT 1"));
        // H2 reports the user in upper case, so sa comes back as SA.
        assertEquals("SA", conn.getMetaData().getUserName());
        conn.close();
    }
}
