/*
 * Checks that BasicDataSourceProvider, set up through its setters on an in-memory H2 database,
 * hands out one data source for any name and closes its pooled connections when stopped.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class BasicDataSourceProviderTest {

    @Test
    public void defaultDataSourceAnswersFromOnePoolClosedOnStop() throws Exception {
        BasicDataSourceProvider provider = new BasicDataSourceProvider();
        provider.setDriverClassName("org.h2.Driver");
        provider.setUrl("jdbc:h2:mem:basic;DB_CLOSE_DELAY=-1");
        provider.setUserName("sa");
        provider.setPassword("pw");

        // Any name, here "any", yields a working data source, and H2 reports the user sa in upper
        // case as SA.
        Connection conn = provider.getDataSource("any").getConnection();
        assertEquals(1, DbcpDataSourceProviderTest.queryInt(conn, "SELECT 1"));
        assertEquals("SA", conn.getMetaData().getUserName());
        conn.close();

        // A later call borrows the same idle connection, and stop closes it.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        conn = provider.getDefaultDataSource().getConnection();
        // One session means the default data source reuses the connection returned above rather
        // than opening a second.
        assertEquals(1, DbcpDataSourceProviderTest.queryInt(conn, sessions));
        conn.close();
        provider.stop();
        conn = DriverManager.getConnection("jdbc:h2:mem:basic", "sa", "pw");
        // After stop only this DriverManager connection is left; DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive once the pool has closed.
        assertEquals(1, DbcpDataSourceProviderTest.queryInt(conn, sessions));
        conn.close();
    }
}
