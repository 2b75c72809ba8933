/*
 * Integration tests for the DTMDataSource over MariaDB. Each test first refills the account and
 * archive tables through seed, then runs statements through the inherited global helper and checks
 * the table rows and the TRAN_INFO records afterwards. start builds a MysqlDataSource from
 * TestDatabases, hands it and the Begin entry point to the base class, and creates both tables
 * once. The parameterized cases cover inserts, upserts, replaces, a join update and deletes; the
 * other tests cover error codes, global-lock waits, dirty-data rollback, fault release while the
 * coordinator is down, local rollbacks, a TCC branch and multi-statement refusal. Several tests
 * change the shared DTMClientConfiguration singleton or the coordinator and put them back in
 * finally blocks, so later tests see the same setup.
 */
package com.huawei.middleware.dtm.client.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.event.StatusManager;
import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseCloseEvent;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.all.register.DTMTransactionRegister;
import com.huawei.middleware.dtm.client.all.template.TccBranchAspectTemplate;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * DTMDataSource over MariaDB (mysql-connector-j, affected rows counted as changed rows) in global
 * transactions run against the stand-in coordinator.
 */
public class MariaDbDataSourceTest extends GlobalTxDatabaseTest {
    /**
     * Ordering by id keeps row lists comparable between runs, so after seed, rows(ACCOUNTS).get(0)
     * is always the id 1 row.
     */
    private static final String ACCOUNTS = "SELECT * FROM dtm_it_account ORDER BY id";

    /**
     * Passed to start together with the data source; its body is empty, so what it contributes is
     * its DTMTxBegin annotation.
     */
    public static class Begin {
        @DTMTxBegin(appName = "dtm-it-mariadb", enableGlobalSyncType = true)
        public void run() {
        }
    }

    /** A TCC branch whose try and cancel write through the DTMDataSource. */
    public static class Withdraw {
        /**
         * The try takes 10 from account 1 and cancel adds the 10 back, so a global rollback leaves
         * account 1 at its seeded 10. confirm has nothing to do because the try's change simply
         * stays.
         */
        @DTMTccBranch(identifier = "dtm-it-mariadb-withdraw", confirmMethod = "confirm", cancelMethod = "cancel")
        public void run() throws SQLException {
            try (Connection connection = dataSource.getConnection()) {
                update(connection, "UPDATE dtm_it_account SET amount = amount - 10 WHERE id = 1");
            }
        }

        public void confirm() {
        }

        public void cancel() throws SQLException {
            try (Connection connection = dataSource.getConnection()) {
                update(connection, "UPDATE dtm_it_account SET amount = amount + 10 WHERE id = 1");
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        MysqlDataSource mysql = new MysqlDataSource();
        mysql.setURL(TestDatabases.MYSQL_URL);
        mysql.setUser(TestDatabases.MYSQL_USER);
        mysql.setPassword(TestDatabases.MYSQL_PASSWORD);
        // With affected rows, the driver counts only rows actually changed, not rows matched. An
        // upsert that leaves a row as it was counts 0, and one that updates a row counts 2.
        mysql.setUseAffectedRows(true);
        start(mysql, new Begin());
        // IF NOT EXISTS keeps the tables across runs, and seed empties them before each test
        // instead. The unique code next to the primary key lets cases collide on either key.
        exec("CREATE TABLE IF NOT EXISTS dtm_it_account (id int AUTO_INCREMENT PRIMARY KEY, code varchar(20) UNIQUE, "
            + "amount int)", "CREATE TABLE IF NOT EXISTS dtm_it_archive (id int PRIMARY KEY, amount decimal(10, 2))");
    }

    @Override
    void seed() throws SQLException {
        // TRAN_INFO is cleared too, so noTranInfo and rows see only the current test. The archive
        // shares ids 1 and 3 with the accounts and adds 4. After TRUNCATE and the explicit ids 1
        // to 3, the next generated id is 4.
        exec("DELETE FROM " + TRAN_INFO, "TRUNCATE TABLE dtm_it_account", "TRUNCATE TABLE dtm_it_archive",
            "INSERT INTO dtm_it_account (id, code, amount) VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)",
            "INSERT INTO dtm_it_archive (id, amount) VALUES (1, 100), (3, 300), (4, 400)");
    }

    /**
     * Each case is a label, the SQL and its parameters. An empty array means the SQL carries
     * literal values, and the last case passes null, labelled as a plain statement. Worked
     * examples against the seed: INSERT IGNORE skips 'a' and adds 'x' as id 4. The upsert leaves
     * row 1 as it is, moves row 2 to amount 3 through its taken code 'b', and adds row 11. The
     * insert-select copies only archive row 4. REPLACE overwrites row 2, deletes row 3 for its
     * code 'c' and inserts 22 and 12.
     */
    static Stream<Arguments> statements() {
        return Stream.of(
            Arguments.of("insert, generated keys", "INSERT INTO dtm_it_account (code, amount) VALUES (?, ?), (?, ?)",
                new Object[] {"n", 1, "m", 2}),
            Arguments.of("insert, primary key named in backquotes",
                "INSERT INTO dtm_it_account (`id`, code, amount) VALUES (?, ?, ?)", new Object[] {7, "q", 1}),
            Arguments.of("insert ignore, generated key, unique key taken",
                "INSERT IGNORE INTO dtm_it_account (code, amount) VALUES ('a', 5), ('x', 7)", new Object[0]),
            Arguments.of("insert on duplicate key update: same row, unique key taken, new row",
                "INSERT INTO dtm_it_account (id, code, amount) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE amount = VALUES(amount)",
                new Object[] {1, "a", 10, 21, "b", 3, 11, "y", 3}),
            Arguments.of("insert select", "INSERT INTO dtm_it_account (id, code, amount) "
                + "SELECT id, concat('s', id), amount FROM dtm_it_archive WHERE id > ?", new Object[] {3}),
            Arguments.of("replace: primary key taken, unique key taken, new row", "REPLACE INTO dtm_it_account "
                + "(id, code, amount) VALUES (2, 'b', 99), (22, 'c', 5), (12, 'z', 1)", new Object[0]),
            Arguments.of("replace, same row", "REPLACE INTO dtm_it_account (id, code, amount) VALUES (1, 'a', 10)",
                new Object[0]),
            Arguments.of("update", "UPDATE dtm_it_account SET amount = amount - ? WHERE id = ?", new Object[] {1, 1}),
            Arguments.of("update join", "UPDATE dtm_it_account a JOIN dtm_it_archive s ON a.id = s.id "
                + "SET a.amount = s.amount", new Object[0]),
            Arguments.of("delete", "DELETE FROM dtm_it_account WHERE id = ?", new Object[] {2}),
            Arguments.of("delete, in subquery, plain statement",
                "DELETE FROM dtm_it_account WHERE id IN (SELECT id FROM dtm_it_archive)", null));
    }

    /**
     * The label fills the display name, and the parameter array is spread into the helper's
     * varargs.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("statements")
    void statementIsUndoneOnRollbackAndKeptOnCommit(String kind, String sql, Object[] params) throws Exception {
        assertUndoneOnRollbackKeptOnCommit(ACCOUNTS, sql, params);
    }

    @Test
    void upsertSettingADecimalToNullIsUndoneOnRollbackAndKeptOnCommit() throws Exception {
        // Id 1 already exists in the archive, so the upsert takes its update branch and turns
        // amount 100.00 into NULL. The rollback half must bring the decimal back from a null
        // current value.
        assertUndoneOnRollbackKeptOnCommit("SELECT * FROM dtm_it_archive ORDER BY id",
            "INSERT INTO dtm_it_archive (id, amount) VALUES (?, ?) ON DUPLICATE KEY UPDATE amount = VALUES(amount)",
            1, null);
    }

    @Test
    void aDatabaseErrorKeepsItsStateAndVendorCode() throws Exception {
        seed();
        // Id 1 exists after seed, so this insert breaks the primary key. The assertions require
        // the driver's SQLState 23000 and MariaDB's duplicate-entry code 1062 to reach the caller
        // through the data source unchanged.
        SQLException duplicate = assertThrows(SQLException.class, () -> global(connection ->
            update(connection, "INSERT INTO dtm_it_account (id, code, amount) VALUES (?, ?, ?)", 1, "q", 1)));
        assertEquals("23000", duplicate.getSQLState());
        assertEquals(1062, duplicate.getErrorCode());
    }

    @Test
    void selectForUpdateWaitsForTheGlobalLockOfAnotherTransactionAndTimesOut() throws Exception {
        seed();
        DTMClientConfiguration config = DTMClientConfiguration.getSingleInstance();
        // With 20 retries 50 apart (milliseconds, going by the hold times below), the lock check
        // gives up after roughly 1000 ms. A 300 ms hold ends inside that window, and a 1500 ms
        // hold outlasts it.
        config.setLockRetryTimes(20);
        config.setLockRetryInternal(50);
        try {
            // The holder took 1 from account 1 and finished before the lock was granted, so the
            // waiter reads amount 9.
            assertEquals(Collections.singletonList("1|a|9"), selectForUpdateWhileHeld(300));
            SQLException timeout = assertThrows(SQLException.class, () -> selectForUpdateWhileHeld(1500));
            assertTrue(timeout.getMessage().startsWith("Check global lock timeout with global tx id: "),
                timeout.getMessage());
        } finally {
            // Puts the retry settings on the shared singleton back, so later tests do not run with
            // these shorter ones.
            config.setLockRetryTimes(30);
            config.setLockRetryInternal(10);
        }
    }

    /** Another global transaction updates row 1 and holds it for the time given; this one then locks row 1. */
    private static List<String> selectForUpdateWhileHeld(long holdMs) throws Exception {
        // The latch ensures the holder's update, and so its lock on row 1, exists before the
        // select starts. Without it the select could run first and never wait.
        CountDownLatch updated = new CountDownLatch(1);
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            try {
                global(connection -> {
                    update(connection, "UPDATE dtm_it_account SET amount = amount - 1 WHERE id = 1");
                    updated.countDown();
                    // Sleeping inside the holder's global transaction keeps row 1 held for holdMs
                    // before it ends.
                    Thread.sleep(holdMs);
                });
            } catch (Exception e) {
                // runAsync takes a Runnable, so checked failures are wrapped and come out of
                // holder.get.
                throw new IllegalStateException(e);
            }
        });
        try {
            assertTrue(updated.await(10, TimeUnit.SECONDS));
            // A one-element array lets the lambda hand the row out, since a lambda can only
            // capture effectively final locals.
            String[] locked = new String[1];
            global(connection -> {
                // Autocommit is off so the locking select belongs to a local transaction, which
                // the commit below ends.
                connection.setAutoCommit(false);
                try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(
                    "SELECT id, code, amount FROM dtm_it_account WHERE id = 1 FOR UPDATE")) {
                    resultSet.next();
                    locked[0] = resultSet.getString(1) + "|" + resultSet.getString(2) + "|" + resultSet.getString(3);
                }
                connection.commit();
            });
            return Collections.singletonList(locked[0]);
        } finally {
            // Joining the holder in finally makes its failure, or a hang longer than 10 seconds,
            // fail the test, and keeps the next call from overlapping it.
            holder.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void rollbackLeavesARowChangedByAnotherWriterAndRaisesAnAlarm() throws Exception {
        seed();
        assertThrows(IllegalStateException.class, () -> global(connection -> {
            // Row 1 goes to 11 inside the global transaction, then exec sets it to 99 outside that
            // transaction before the exception fails the global call.
            update(connection, "UPDATE dtm_it_account SET amount = 11 WHERE id = 1");
            exec("UPDATE dtm_it_account SET amount = 99 WHERE id = 1");
            throw new IllegalStateException("refused");
        }));
        // Row 1 still holds 99 after the failed global call, so the undo back to 10 has not
        // overwritten the other writer's value.
        assertEquals("1|a|99", rows(ACCOUNTS).get(0));
        // The recorded TRAN_INFO row supplies the global and branch ids needed to send the branch
        // event to the coordinator directly.
        String[] ids = rows("SELECT global_id, branch_id FROM " + TRAN_INFO).get(0).split("\\|");
        // System.err is swapped for a buffer to capture the alarm text, and it is restored in
        // finally even if the call throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The branch event sent with false is answered with status 405 and leaves the alarm
            // text in the log. Row 1 still holds 99 afterwards.
            assertEquals(405, coordinator.sendBranchEvent(false, Long.parseLong(ids[0]), Long.parseLong(ids[1]),
                dataSource.getIdentifier(), "").getStatusCode());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("DTM alarm 8040: Rollback failed for dirty data."));
        assertEquals("1|a|99", rows(ACCOUNTS).get(0));
    }

    @Test
    void withTheGlobalStartFailedStatementsRunLocallyAndAreRecordedForFaultRelease() throws Exception {
        seed();
        DTMClientConfiguration config = DTMClientConfiguration.getSingleInstance();
        // Stopping the coordinator and waiting for the channels to close makes the global start
        // fail. With auto close on and a threshold of 1, that single failure is enough.
        coordinator.stop();
        await(() -> !DTMClientData.getSingleton().hasRunningChannels());
        config.setAutoCloseTransaction(true);
        config.setAutoCloseFailedThreshold(1);
        try {
            // The update still applies locally, so row 3 becomes 7, and it leaves no TRAN_INFO
            // record.
            global(connection -> update(connection, "UPDATE dtm_it_account SET amount = ? WHERE id = ?", 7, 3));
            assertEquals("3|c|7", rows(ACCOUNTS).get(2));
            assertTrue(noTranInfo());
            // Flushing writes the recorded SQL with its parameters filled in: the ? placeholders
            // with 7 and 3 become amount = 7 WHERE id = 3, in a table named by today's date in the
            // default time zone.
            DTMFaultReleaseManager.getSingleInstance().flushFaultReleaseToDb(dataSource);
            assertTrue(rows("SELECT raw_sql FROM tran_fault_release_" + new SimpleDateFormat("yyyy_MM_dd")
                .format(new Date())).contains("UPDATE dtm_it_account SET amount = 7 WHERE id = 3"));
        } finally {
            config.setAutoCloseTransaction(false);
            config.setAutoCloseFailedThreshold(10);
            // Besides resetting the config, this posts the close event and starts a new
            // coordinator on the same port. The other tests share coordinator and expect it to be
            // registered, so the finally block waits for that.
            StatusManager.INSTANCE.post(new FaultReleaseCloseEvent());
            coordinator = new DtmCoordinatorStub(port);
            coordinator.start();
            awaitRegistered();
        }
    }

    @Test
    void outsideAGlobalTransactionAndAfterALocalRollbackNothingIsRecorded() throws Exception {
        seed();
        try (Connection connection = dataSource.getConnection()) {
            // Outside a global transaction the write returns its count of 1 and records nothing.
            assertEquals(1, update(connection, "UPDATE dtm_it_account SET amount = 12 WHERE id = 1"));
        }
        global(connection -> {
            connection.setAutoCommit(false);
            update(connection, "UPDATE dtm_it_account SET amount = 13 WHERE id = 2");
            // The local rollback discards row 2's update, and the commit that follows ends an
            // empty transaction, which must record nothing either.
            connection.rollback();
            connection.commit();
            assertTrue(noTranInfo());
        });
        // Row 1 keeps the local 12, and row 2 stays at its seeded 20.
        assertEquals(Arrays.asList("1|a|12", "2|b|20"), rows(ACCOUNTS).subList(0, 2));
        assertTrue(noTranInfo());
    }

    @Test
    void sqlOfAPlainJavaTccBranchIsUndoneByItsCancelAloneNotAsADatabaseBranch() throws Exception {
        seed();
        // The branch has to be registered with the coordinator before processBranchTransaction
        // uses its identifier, hence the wait.
        DTMTransactionRegister.INSTANCE.registerTccBranchTransactionWithAnnotation(new Withdraw());
        await(() -> coordinator.registeredIdentifiers().contains("dtm-it-mariadb-withdraw"));
        boolean[] recorded = new boolean[1];
        assertThrows(IllegalStateException.class, () -> global(connection -> {
            // The anonymous template runs Withdraw.run as the branch's business. While still
            // inside the branch, it notes whether the try's update left a TRAN_INFO record.
            new TccBranchAspectTemplate() {
                @Override
                public <V> V processBusiness(Object... args) throws Exception {
                    new Withdraw().run();
                    recorded[0] = !noTranInfo();
                    return null;
                }
            }.processBranchTransaction("dtm-it-mariadb-withdraw");
            // Failing after the branch makes the global transaction roll back, which is what runs
            // the branch's cancel.
            throw new IllegalStateException("refused");
        }));
        // Minus 10 in the try and plus 10 in cancel bring account 1 back to its seeded 10.
        assertEquals("1|a|10", rows(ACCOUNTS).get(0));
        assertFalse(recorded[0], "the try's statement was recorded as a database branch");
    }

    @Test
    void twoStatementsAtOnceAreRefused() throws Exception {
        seed();
        // Two statements joined by a semicolon in one call.
        String sql = "UPDATE dtm_it_account SET amount = 1 WHERE id = 1; DELETE FROM dtm_it_account WHERE id = 2";
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
            () -> global(connection -> update(connection, sql)));
        // The whole SQL text, both statements included, follows the prefix in the message.
        assertEquals("Unsupported SQL: " + sql, refused.getMessage());
    }
}
