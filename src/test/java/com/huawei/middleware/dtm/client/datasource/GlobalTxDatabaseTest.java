package com.huawei.middleware.dtm.client.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.all.DTMClientManager;
import com.huawei.middleware.dtm.client.all.register.DTMTransactionRegister;
import com.huawei.middleware.dtm.client.all.template.GlobalTxAspectTemplate;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;

/**
 * What the database tests share: the stand-in coordinator, the client started the plain-Java way
 * (test dtm-client.properties: tran info table TRAN_INFO, dropped here and created by the data source), a
 * DTMDataSource over the database's own simple DataSource, global transactions through
 * GlobalTxAspectTemplate (app name of the test's @DTMTxBegin), and reads through the plain pool.
 * The stand-in and the data source live for one test class.
 */
abstract class GlobalTxDatabaseTest {
    /**
     * Must match the tran info table of the test dtm-client.properties; start drops it, seed
     * empties it, and noTranInfo reads it.
     */
    static final String TRAN_INFO = "dtm_tran_log";

    static DtmCoordinatorStub coordinator;

    static int port;

    static DataSource pool;

    static DTMDataSource dataSource;

    private static String appName;

    interface Work {
        void run(Connection connection) throws Exception;
    }

    /** Seeds the test tables: truncated, then the same rows every time. */
    abstract void seed() throws SQLException;

    static void start(DataSource plainPool, Object globalTxBean) throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the coordinator
        // stub can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        // The list is replaced, so the client knows only the coordinator stub on loopback.
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(
            Collections.singletonList(new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
        DTMClientManager.INSTANCE.initDtmClient();
        DTMTransactionRegister.INSTANCE.registerGlobalTransactionWithAnnotation(globalTxBean);
        // The bean needs a public no-argument method named run carrying @DTMTxBegin; otherwise
        // getMethod throws or getAnnotation yields null.
        appName = globalTxBean.getClass().getMethod("run").getAnnotation(DTMTxBegin.class).appName();
        pool = plainPool;
        // Dropped before the DTMDataSource is built, because building it creates the table.
        exec("DROP TABLE IF EXISTS " + TRAN_INFO);
        dataSource = new DTMDataSource(plainPool);
        // Tests run only once the coordinator stub lists the data source's identifier among its
        // registrations.
        awaitRegistered();
    }

    /** Leaves no trace for other tests: data source released, stand-in stopped and disconnected. */
    @AfterAll
    static void stop() {
        DTMDataSourceManager.getSingleInstance().releaseDataSource(dataSource);
        coordinator.stop();
        // With no servers left the client drops its channel; waiting until it is gone keeps the
        // next test class from seeing a channel to this port.
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(new ArrayList<>());
        await(() -> !DTMClientData.getSingleton().getAllRunningChannelsAddress().contains("127.0.0.1:" + port));
    }

    static void awaitRegistered() {
        await(() -> coordinator.registeredIdentifiers().contains(dataSource.getIdentifier()));
    }

    /** Runs the work on a connection of the DTMDataSource in a global transaction: it rolls back when the work throws. */
    static void global(Work work) throws Exception {
        new GlobalTxAspectTemplate() {
            @Override
            public <V> V processBusiness(Object... args) throws Exception {
                // The connection is closed before processBusiness returns, so the template ends
                // the global transaction with no connection open.
                try (Connection connection = dataSource.getConnection()) {
                    work.run(connection);
                }
                return null;
            }
        }.processGlobalTransaction(appName);
    }

    /** Runs the SQL as a prepared statement with the parameters given, or as a plain statement when they are null. */
    static int update(Connection connection, String sql, Object... params) throws SQLException {
        // Only an explicit null array takes this path: update(c, sql) passes an empty array and
        // still prepares.
        if (params == null) {
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(sql);
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        }
    }

    static void exec(String... sqls) throws SQLException {
        // Goes through the plain pool, never the DTMDataSource, so these statements are never part
        // of a global transaction.
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Each row joins its columns with "|", and a SQL null shows as "null": seeded row 1 reads
     * "1|a|10".
     */
    static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Checks before sleeping, so a condition already met returns at once; otherwise polls every 50
     * ms and fails after 10 s.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in 10 s");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static boolean noTranInfo() {
        try {
            // SQLException is wrapped so this can serve as a BooleanSupplier for await.
            return rows("SELECT branch_id FROM " + TRAN_INFO).isEmpty();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The statement, run in a global transaction that then fails, leaves the rows of the query as
     * seeded; run in one that succeeds, it leaves them as the statement alone does, and no tran info.
     */
    void assertUndoneOnRollbackKeptOnCommit(String query, String sql, Object... params) throws Exception {
        seed();
        List<String> seeded = rows(query);
        // Run once on a pool connection, which autocommits, to learn the rows the statement alone
        // leaves.
        try (Connection connection = pool.getConnection()) {
            update(connection, sql, params);
        }
        List<String> changed = rows(query);
        seed();
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> global(connection -> {
            connection.setAutoCommit(false);
            update(connection, sql, params);
            connection.commit();
            // The local commit is visible through the pool, so the later return to the seeded rows
            // comes from the global rollback, not a local one.
            assertEquals(changed, rows(query));
            throw new IllegalStateException("refused");
        }));
        // Checks the exception that surfaced is the work's own and not one raised while rolling
        // back.
        assertEquals("refused", refused.getMessage());
        assertEquals(seeded, rows(query));
        assertTrue(noTranInfo());
        seed();
        global(connection -> update(connection, sql, params));
        assertEquals(changed, rows(query));
        // On commit the tran info is polled for, whereas after a rollback it must be gone as soon
        // as global returns.
        await(GlobalTxDatabaseTest::noTranInfo);
    }
}
