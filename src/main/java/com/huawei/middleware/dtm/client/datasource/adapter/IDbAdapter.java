package com.huawei.middleware.dtm.client.datasource.adapter;

import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;

import java.sql.SQLException;

/**
 * IDbAdapter
 */
public interface IDbAdapter {
    /**
     * check table exists
     *
     * @param tableName tableName
     * @return flag of if table exists
     * @throws SQLException SQLException
     */
    boolean checkTableExist(String tableName) throws SQLException;

    /**
     * clean expire meta table
     *
     * @param tableNamePrefix tableNamePrefix
     * @param expireTable     expireTable
     * @throws SQLException SQLException
     */
    void cleanExpireTable(String tableNamePrefix, String expireTable) throws SQLException;

    /**
     * setFaultReleaseRawSql
     *
     * @param releaseModel releaseModel
     */
    void setFaultReleaseRawSql(TranFaultReleaseModel releaseModel);

    /**
     * create target table if it does not exist
     *
     * @param tableName tableName
     * @throws SQLException SQLException
     */
    void createTableIfNotExist(String tableName) throws SQLException;

    /**
     * init datasource for database adapter
     *
     * @param dataSource dataSource
     */
    void init(DTMDataSource dataSource);

    /**
     * create table for dtm transaction info
     *
     * @param tableName table name
     * @throws SQLException SQLException
     */
    void createTableDtmTranInfo(String tableName) throws SQLException;

    /**
     * mass data bulk insert
     *
     * @param tableName tableName
     * @param columns columns
     * @param data data
     * @return affected row count
     * @throws SQLException SQLException
     */
    long storeData(String tableName, String columns, String data) throws SQLException;
}
