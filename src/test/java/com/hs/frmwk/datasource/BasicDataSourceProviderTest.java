package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

public class BasicDataSourceProviderTest {

    @Test
    public void defaultDataSourceAnswers() throws Exception {
        BasicDataSourceProvider provider = new BasicDataSourceProvider();
        provider.setDriverClassName("org.h2.Driver");
        provider.setUrl("jdbc:h2:mem:basic;DB_CLOSE_DELAY=-1");
        provider.setUserName("sa");
        provider.setPassword("pw");

        Connection conn = provider.getDataSource("any").getConnection();
        assertEquals(1, DbcpDataSourceProviderTest.queryInt(conn, "SELECT 1"));
        assertEquals("SA", conn.getMetaData().getUserName());
        conn.close();
    }
}
