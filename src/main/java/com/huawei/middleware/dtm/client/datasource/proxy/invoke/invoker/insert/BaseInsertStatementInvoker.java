package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.fusionstage.middleware.dtm.common.exception.SqlCommonException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.basic.PlaceHolder;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseInsertSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base.BaseStatementInvoker;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.lang.invoke.MethodHandles;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base Insert Statement invoker
 */
public abstract class BaseInsertStatementInvoker extends BaseStatementInvoker {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String SQL_STATE_1009 = "S1009";

    /**
     * insert No need for beforeImage
     */
    @Override
    protected <S extends Statement> Record preInvokerImage(DTMConnection conn, S statement,
            SqlDataHolder sqlDataHolder) throws SQLException {
        // An insert changes no existing rows, so the before image is always empty.
        return Record.emptyRecord(sqlDataHolder.getTableMeta());
    }

    /**
     * postInvokerImage for insert
     *
     * @param conn Connection
     * @param statement Statement
     * @param sqlDataHolder sqlDataHolder
     * @param current current
     * @param <S> Sub class ref Statement or PreparedStatement
     * @return Record
     * @throws SQLException SQLException
     */
    @Override
    protected <S extends Statement> Record postInvokerImage(DTMConnection conn, S statement,
            SqlDataHolder sqlDataHolder, Record current) throws SQLException {
        BaseInsertSqlMeta insertSqlMeta = (BaseInsertSqlMeta) sqlDataHolder.getBaseSqlMeta();
        List<List<Object>> affectPkValues = sqlDataHolder.getAffectValues();

        // the pk need to generate
        if (insertSqlMeta.isPkGenerate()) {
            // Placeholders for generated keys must be replaced with real values before the rows
            // can be re-queried by key.
            this.mergePkGenerate(statement, affectPkValues);
        }

        return getRecordImage(conn, sqlDataHolder,
                String.join(",", insertSqlMeta.getAffectColumns()),
                insertSqlMeta.getWhereConditions(),
                affectPkValues,
                true);
    }

    /**
     * generated keys
     *
     * @param statement called Statement
     * @param <S> see Statement or PreparedStatement
     * @throws SQLException The JDBC error
     */
    protected <S extends Statement> void mergePkGenerate(S statement, List<List<Object>> affectPkValues)
            throws SQLException {
        // Generated keys are consumed in order, one per placeholder across all rows; the result
        // set is closed in every case.
        try (ResultSet genKeys = getGenerateValue(statement, affectPkValues)) {
            for (List<Object> perRowPkValues : affectPkValues) {
                this.mergePkValuesPerRowWithResultSet(genKeys, perRowPkValues);
            }

            // the rest generated keys
            if (genKeys.next()) {
                throw new ShouldNeverHappenException("generated primary keys is more than needed.");
            }
        }
    }

    private <S extends Statement> ResultSet getGenerateValue(S statement, List<List<Object>> affectPkValues)
            throws SQLException {
        ResultSet genKeys;
        try {
            // get all generated keys
            genKeys = statement.getGeneratedKeys();
        } catch (SQLException ex) {
            //  If Statement.RETURN_GENERATED_KEYS is not set, will throw exception
            if (SQL_STATE_1009.equalsIgnoreCase(ex.getSQLState())) {
                // Using MySQL level Last Record Generate Keys
                if (affectPkValues.size() == 1) {
                    genKeys = statement.executeQuery("SELECT LAST_INSERT_ID();");
                } else {
                    throw new NotSupportedException(
                            "Insert multiple values need to specify Statement.RETURN_GENERATED_KEYS"
                                    + " to Statement.executeUpdate() or Connection.prepareStatement().");
                }
            } else {
                // Any other SQL state is logged and rethrown as SqlCommonException, keeping the
                // message, SQL state, vendor code and cause.
                LOGGER.error("Some unexpected things happened when generate value", ex);
                throw new SqlCommonException(ex);
            }
        }
        return genKeys;
    }

    private void mergePkValuesPerRowWithResultSet(ResultSet genKeys, List<Object> rowPkValues) throws SQLException {
        for (int i = 0; i < rowPkValues.size(); i++) {
            Object columnValueTmp = rowPkValues.get(i);
            // Placeholders are recognised by identity with the shared instance, not by equals.
            if (columnValueTmp == PlaceHolder.getSingleInstance()) {
                if (!genKeys.next()) {
                    throw new ShouldNeverHappenException("generated primary keys is not enough.");
                }
                rowPkValues.set(i, genKeys.getObject(1));
            }
        }
    }
}
