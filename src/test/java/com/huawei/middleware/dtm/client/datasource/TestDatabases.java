package com.huawei.middleware.dtm.client.datasource;

/**
 * Where the tests find the databases that .ci/databases starts (README "Test databases").
 * Each setting is a system property; the defaults are what that script creates.
 */
public final class TestDatabases {
    /** MariaDB, reached through mysql-connector-j. */
    public static final String MYSQL_URL = System.getProperty("dtm.test.mysql.url",
        "jdbc:mysql://127.0.0.1:3306/dtm_test");

    /**
     * Like every field here, this is read once when the class initializes, so setting the system
     * property after TestDatabases is first used changes nothing.
     */
    public static final String MYSQL_USER = System.getProperty("dtm.test.mysql.user", "dtm");

    public static final String MYSQL_PASSWORD = System.getProperty("dtm.test.mysql.password", "dtm");

    public static final String POSTGRES_URL = System.getProperty("dtm.test.postgres.url",
        "jdbc:postgresql://127.0.0.1:5432/dtm_test");

    public static final String POSTGRES_USER = System.getProperty("dtm.test.postgres.user", "dtm");

    public static final String POSTGRES_PASSWORD = System.getProperty("dtm.test.postgres.password", "dtm");

    private TestDatabases() {
    }
}
