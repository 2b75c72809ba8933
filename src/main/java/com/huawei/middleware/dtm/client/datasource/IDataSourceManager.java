package com.huawei.middleware.dtm.client.datasource;

import com.huawei.middleware.dtm.client.exception.DTMClientException;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Contract for managing DTM data sources and the start, end and lock checks of non-invasive
 * transaction branches.
 */
public interface IDataSourceManager<T extends DataSource> {
    /**
     * register datasource
     *
     * @param dataSource datasource
     */
    void registerDataSource(T dataSource);

    /**
     * release datasource
     *
     * @param dataSource datasource
     */
    void releaseDataSource(T dataSource);

    /**
     * nonInvasiveBranchStart
     *
     * @param dtmDataSource datasource
     * @throws SQLException sql exception
     */
    void nonInvasiveBranchStart(T dtmDataSource) throws SQLException;

    /**
     * nonInvasiveBranchEnd
     *
     * @param isSuccess whether the branch succeeded
     * @throws SQLException sql exception
     */
    void nonInvasiveBranchEnd(boolean isSuccess) throws SQLException;

    /**
     * lockQuery
     *
     * @param resourceId resource identifier
     * @param lockKey lock keys to query
     * @throws SQLException sql exception
     * @throws DTMClientException exception
     */
    void lockQuery(String resourceId, String lockKey) throws SQLException, DTMClientException;
}
