/*
 * Tests DbcpDataSourceProvider both as a bare component, configured and initialized by hand, and
 * as a block started in a SimpleContainer. Static helpers build Avalon configurations from XML
 * strings, compose data-source elements on in-memory H2 databases and run single-integer queries,
 * and the other data-source tests reuse them. Each test checks effects it can observe: the count
 * in H2's INFORMATION_SCHEMA.SESSIONS, JNDI lookups and elapsed times. The After method stops the
 * provider and shuts down any container so pools do not carry over into later tests.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.server.ServerTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.After;
import org.junit.Test;

public class DbcpDataSourceProviderTest {
    /**
     * SELECT 1 always succeeds on H2, so pools given this validation query can test their
     * connections.
     */
    static final String CHECK = "<validationQuery>SELECT 1</validationQuery>";
    /**
     * A fresh provider for each test; stop() in the After method runs even in tests that never
     * configure it.
     */
    private DbcpDataSourceProvider provider = new DbcpDataSourceProvider();
    private SimpleContainer container;

    static Configuration config(String xml) throws Exception {
        // Feeds the UTF-8 bytes of the XML to DefaultConfigurationBuilder and returns the parsed
        // tree.
        return new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** A data-source element on the in-memory H2 database db; extra holds the pool settings. */
    static String source(String name, String resource, String driverClass, String db, String extra) {
        // DB_CLOSE_DELAY=-1 keeps each named database alive after its last connection closes, so a
        // later direct connection sees the same tables and sessions. Name and resource go into
        // single-quoted attributes, so they must not contain quotes.
        return "<data-source name='" + name + "' resource='" + resource + "'><driverClass>" + driverClass
                + "</driverClass><driverName>jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1</driverName>"
                + "<user>sa</user><password>pw</password>" + extra + "</data-source>";
    }

    /** Starts a DbcpDataSourceProvider block from a container configuration with these data sources. */
    static SimpleContainer startBlock(String sources) throws Exception {
        // The assembly declares one block, datasources, of the DbcpDataSourceProvider class, and
        // its configuration sets default='main', so the sources passed in should include one named
        // main.
        SimpleContainer container = new SimpleContainer(
                ServerTestSupport.parse("<assembly><block name='datasources' class='" + DbcpDataSourceProvider.class.getName()
                        + "'/></assembly>"),
                ServerTestSupport.parse("<config><datasources default='main'>" + sources + "</datasources></config>"));
        // Callers look up the resource names in JNDI right after this returns, so starting the
        // container is all the setup a block test needs.
        container.start();
        return container;
    }

    static int queryInt(Connection conn, String sql) throws SQLException {
        // Reads the first column of the first row only and assumes the query returns at least one
        // row.
        ResultSet rs = conn.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @After
    public void stop() throws Exception {
        provider.stop();
        // container is set only by the block tests, so the other tests skip the shutdown.
        if (null != container) {
            container.forceShutdown();
        }
    }

    @Test
    public void namedSourcesAreBoundWarmedUpAndClosedOnStop() throws Exception {
        // main fills up to maxIdle=3 connections in advance and validates on borrow, second leaves
        // driverClass empty and turns connectMaxIdle off, and broken names a driver class that
        // cannot be loaded.
        provider.configure(config("<provider default='main'>"
                + source("main", "jdbc/main", "org.h2.Driver", "dbcpMain",
                        "<maxIdle>3</maxIdle><testOnBorrow>true</testOnBorrow>" + CHECK)
                // validationQuery is optional
                + source("second", "jdbc/second", "", "dbcpSecond", "<connectMaxIdle>false</connectMaxIdle>")
                + source("broken", "jdbc/broken", "no.such.Driver", "dbcpBroken", CHECK)
                + "</provider>"));
        // The JNDI lookups below run only after initialize.
        provider.initialize();

        final DataSource main = provider.getDataSource("main");
        InitialContext ctx = new InitialContext();
        assertSame(main, provider.getDefaultDataSource());
        assertSame(main, ctx.lookup("jdbc/main"));
        assertSame(provider.getDataSource("second"), ctx.lookup("jdbc/second"));
        // The provider itself is bound under the DataSourceProvider interface name.
        assertSame(provider, ctx.lookup(DataSourceProvider.class.getName()));
        // A driver class that cannot be loaded skips only that data source.
        assertNull(provider.getDataSource("broken"));

        // maxIdle connections were opened at configure time, unless connectMaxIdle is false
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        Connection conn = main.getConnection();
        conn.createStatement().execute("CREATE TABLE T (ID INT)");
        conn.createStatement().execute("INSERT INTO T VALUES (1)");
        assertEquals(1, queryInt(conn, "SELECT COUNT(*) FROM T"));
        // Three sessions: the pool opened its maxIdle of 3 up front, and the borrowed connection
        // is one of them, not a fourth.
        assertEquals(3, queryInt(conn, sessions));
        conn.close();
        conn = provider.getDataSource("second").getConnection();
        // With connectMaxIdle false nothing was opened in advance, so only the connection just
        // borrowed is open on dbcpSecond.
        assertEquals(1, queryInt(conn, sessions));
        conn.close();

        provider.stop();
        conn = DriverManager.getConnection("jdbc:h2:mem:dbcpMain", "sa", "pw");
        // After stop the pool's three sessions are gone and only this direct connection counts.
        assertEquals(1, queryInt(conn, sessions));
        conn.close();
        // Once stopped, the pool refuses to hand out connections.
        assertThrows(Exception.class, () -> main.getConnection());
    }

    @Test
    public void poolSettingsTakeEffect() throws Exception {
        // Each of these pools allows one connection and waits up to 500 ms for one; all four
        // sources share the dbcpPool database.
        String onePool = "<maxActive>1</maxActive><maxIdle>1</maxIdle><maxWait>500</maxWait>" + CHECK;
        provider.configure(config("<provider default='fail'>"
                + source("fail", "", "org.h2.Driver", "dbcpPool", onePool + "<exhaustedAction>fail</exhaustedAction>")
                + source("block", "", "org.h2.Driver", "dbcpPool", onePool + "<exhaustedAction>block</exhaustedAction>")
                + source("grow", "", "org.h2.Driver", "dbcpPool", onePool)
                + source("checked", "", "org.h2.Driver", "dbcpPool", "<testOnBorrow>true</testOnBorrow>"
                        + "<validationQuery>SELECT * FROM NO_SUCH_TABLE</validationQuery>")
                + "</provider>"));

        final DataSource fail = provider.getDataSource("fail");
        final DataSource block = provider.getDataSource("block");
        DataSource grow = provider.getDataSource("grow");
        // These connections are held and never closed, so the next request to each pool finds it
        // exhausted.
        fail.getConnection();
        block.getConnection();
        grow.getConnection();

        long t0 = System.currentTimeMillis();
        // fail throws at once, well inside the 500 ms maxWait.
        assertThrows(SQLException.class, () -> fail.getConnection());
        assertTrue(System.currentTimeMillis() - t0 < 500);
        assertThrows(SQLException.class, () -> block.getConnection());
        // t0 is not reset, so this measures both calls together; block waits out the full maxWait
        // before it throws.
        assertTrue(System.currentTimeMillis() - t0 >= 500);
        // grow gives no exhaustedAction, yet a second connection still comes out past maxActive 1,
        // so the pool grows.
        assertEquals(1, queryInt(grow.getConnection(), "SELECT 1"));
        // The validation query fails, so no connection passes testOnBorrow.
        assertThrows(SQLException.class, () -> provider.getDataSource("checked").getConnection());
    }

    @Test
    public void blockWithoutAutoCommitKeepsInsertedRows() throws Exception {
        // Only the validation query is set here, so the pool runs on its default commit settings.
        container = startBlock(source("main", "jdbc/autoCommit", "org.h2.Driver", "dbcpAutoCommit", CHECK));
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/autoCommit");
        Connection conn = ds.getConnection();
        conn.createStatement().execute("CREATE TABLE T (ID INT)");
        conn.createStatement().execute("INSERT INTO T VALUES (1)");
        conn.createStatement().execute("INSERT INTO T VALUES (2)");
        conn.close();
        conn = ds.getConnection();
        // The inserts were never committed explicitly, yet both rows are counted after the
        // connection went back to the pool and was borrowed again.
        assertEquals(2, queryInt(conn, "SELECT COUNT(*) FROM T"));
        conn.close();
    }

    @Test
    public void readOnlyIsSetOnConnections() throws Exception {
        // H2 takes setReadOnly as a hint only, so its trace shows whether the pool set it.
        PrintStream out = System.out;
        // TRACE_LEVEL_SYSTEM_OUT=3 makes H2 write its trace to System.out, so System.out is
        // swapped for a buffer; the finally restores it even if startup fails.
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        try {
            container = startBlock(source("main", "jdbc/readOnly", "org.h2.Driver",
                    "dbcpReadOnly;TRACE_LEVEL_SYSTEM_OUT=3", "<readOnly>true</readOnly>" + CHECK));
            ((DataSource) new InitialContext().lookup("jdbc/readOnly")).getConnection().close();
        } finally {
            System.setOut(out);
        }
        // The trace records the call that the readOnly setting made on the connection.
        assertTrue(trace.toString().contains("setReadOnly(true)"));
    }
}
