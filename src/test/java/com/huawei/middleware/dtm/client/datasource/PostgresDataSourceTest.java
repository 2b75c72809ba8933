/*
 * Runs the same rollback-and-commit check as the MariaDB tests over PostgreSQL, for one insert,
 * one update and one delete. start builds a PGSimpleDataSource from TestDatabases, passes it with
 * Begin to the base class, and creates the account table and an index on lower(code) once. seed
 * clears TRAN_INFO and refills the table before each case.
 */
package com.huawei.middleware.dtm.client.datasource;

import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * DTMDataSource over PostgreSQL in global transactions run against the stand-in coordinator.
 */
public class PostgresDataSourceTest extends GlobalTxDatabaseTest {
    public static class Begin {
        @DTMTxBegin(appName = "dtm-it-postgres", enableGlobalSyncType = true)
        public void run() {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        PGSimpleDataSource postgres = new PGSimpleDataSource();
        postgres.setURL(TestDatabases.POSTGRES_URL);
        postgres.setUser(TestDatabases.POSTGRES_USER);
        postgres.setPassword(TestDatabases.POSTGRES_PASSWORD);
        start(postgres, new Begin());
        // The index on an expression means the statements run against a table whose indexes are
        // not all on plain columns.
        exec("CREATE TABLE IF NOT EXISTS dtm_it_account (id serial PRIMARY KEY, code varchar(20) UNIQUE, amount int)",
            "CREATE INDEX IF NOT EXISTS dtm_it_account_lower_code ON dtm_it_account (lower(code))");
    }

    @Override
    void seed() throws SQLException {
        // RESTART IDENTITY resets the serial, so the seeded rows get ids 1, 2 and 3, which the
        // update and delete cases name.
        exec("DELETE FROM " + TRAN_INFO, "TRUNCATE dtm_it_account RESTART IDENTITY",
            "INSERT INTO dtm_it_account (code, amount) VALUES ('a', 10), ('b', 20), ('c', 30)");
    }

    /**
     * Semicolon is the delimiter so the commas inside each statement stay in one argument.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {"INSERT INTO dtm_it_account (code, amount) VALUES ('n', 1), ('m', 2)",
        "UPDATE dtm_it_account SET amount = amount - 1 WHERE id = 1", "DELETE FROM dtm_it_account WHERE id = 2"})
    void statementIsUndoneOnRollbackAndKeptOnCommit(String sql) throws Exception {
        assertUndoneOnRollbackKeptOnCommit("SELECT * FROM dtm_it_account ORDER BY id", sql);
    }
}
