package com.huawei.middleware.dtm.client.datasource.proxy.invoke.api;

import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.base.api.IStatementExecutor;

import java.sql.Statement;

/**
 * Local transaction processing interface for DML statements in the data process opened in DataSource
 * <p>
 * Statement invoker interface
 *
 */
public interface IStatementInvoker {
    /**
     * Local transaction execution that handles sql statements
     * <p>
     * DTMConnection: DTMConnection object associated with the date process
     * SqlDataHolder: Holder of sql metadata;For single table holders, this holder is newly created;
     * IStatementExecutor: Execution function of data process
     * S: Statement when data process opened;
     * args: Array of parameter values used to set precompiled statements
     *
     * @param dtmConnection       DTMConnection object associated with the date process
     * @param sqlDataHolder       Holder of sql metadata;For single table holders, this holder is newly created;
     * @param iStatementExecutor  Execution function of data process
     * @param statement           Statement when data process opened
     * @param args                Array of parameter values used to set precompiled statements
     * @param <S>                 Statement when data process opened
     * @param <R>                 Process returns
     * @return Execution return data
     * @throws Exception Any of the possible statement exceptions
     */
    <R, S extends Statement> R invoke(DTMConnection dtmConnection,
                                      SqlDataHolder sqlDataHolder,
                                      IStatementExecutor<R, S> iStatementExecutor,
                                      S statement,
                                      Object... args) throws Exception;
}
