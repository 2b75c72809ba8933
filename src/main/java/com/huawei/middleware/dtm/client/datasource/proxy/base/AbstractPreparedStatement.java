/*
 * Wraps a driver PreparedStatement so that each value bound through a setter is also kept in a map
 * by position. The SQL parsing code reads that map back through getParamsByIndex to learn what
 * each "?" holds. Each setter records first and then forwards the same arguments to
 * originStatement. The remaining shown methods either forward directly or, for the forms that take
 * an SQL string, refuse with an SQLException. The map lives as long as this statement and is
 * emptied by clearParameters.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.base;

import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 代理PreparedStatement的基类：记录每个绑定的参数，供解析sql时按"?"的序号取值，其余调用交给原statement
 */
public abstract class AbstractPreparedStatement extends AbstractStatement<PreparedStatement>
    implements PreparedStatement {
    /**
     * 参数值，键为"?"从0开始的序号（jdbc参数序号减1）；setNull记为null
     */
    private final Map<Integer, Object> parameters = new HashMap<>();

    /**
     * The connection must not be null, since its database type is read here and passed to
     * AbstractStatement with the driver statement and its SQL.
     */
    public AbstractPreparedStatement(DTMConnection connection, PreparedStatement targetStatement, String targetSql) {
        super(targetStatement, connection, targetSql, connection.getDbType());
    }

    /**
     * 获取第index个"?"（从0开始）绑定的值，即jdbc参数序号index + 1的值；未绑定或绑定为null时返回null
     *
     * @param index "?"的序号，从0开始
     * @return 绑定的值
     */
    public Object getParamsByIndex(int index) {
        // Example: after setInt(1, 42), getParamsByIndex(0) returns 42, while getParamsByIndex(1)
        // returns null until the second parameter is bound.
        return parameters.get(index);
    }

    private void recordParameter(int parameterIndex, Object value) {
        // Shifts the 1-based JDBC position to the 0-based key; binding the same position again
        // overwrites the earlier value.
        parameters.put(parameterIndex - 1, value);
    }

    @Override
    public void clearParameters() throws SQLException {
        // Clearing the map along with the driver keeps both in step, so a value from an earlier
        // execution is not read back for a position left unbound.
        parameters.clear();
        originStatement.clearParameters();
    }

    @Override
    public void addBatch() throws SQLException {
        // Only forwards: the map keeps the values bound for the row just added, and the next row's
        // setters overwrite them position by position.
        originStatement.addBatch();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Metadata calls read from the driver statement; the map plays no part.
        return originStatement.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return originStatement.getParameterMetaData();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Recorded as null, which getParamsByIndex cannot tell apart from a position never bound.
        recordParameter(parameterIndex, null);
        originStatement.setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Primitive arguments are stored boxed; for example, true is stored as a Boolean.
        recordParameter(parameterIndex, x);
        originStatement.setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        // The value is recorded before forwarding, so it stays in the map even if the driver then
        // rejects it.
        recordParameter(parameterIndex, x);
        originStatement.setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // The BigDecimal object is stored as passed, with its scale unchanged.
        recordParameter(parameterIndex, x);
        originStatement.setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setString(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // The array is stored by reference, so changes made to it after this call show in the
        // recorded value.
        recordParameter(parameterIndex, x);
        originStatement.setBytes(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        // Date, time and timestamp objects are stored as passed, without conversion.
        recordParameter(parameterIndex, x);
        originStatement.setDate(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setTimestamp(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // For streams, the stream object itself is recorded, not its contents, and the length
        // argument is dropped.
        recordParameter(parameterIndex, x);
        originStatement.setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The recorded value is x as passed; targetSqlType goes only to the driver, so no
        // conversion shows in the map.
        recordParameter(parameterIndex, x);
        originStatement.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setObject(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        // Readers are recorded as objects, like streams, and the length is not kept.
        recordParameter(parameterIndex, reader);
        originStatement.setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        // Blob, Clob, Array and Ref arguments are stored as the objects themselves, not their
        // data.
        recordParameter(parameterIndex, x);
        originStatement.setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setClob(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setArray(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The Calendar goes only to the driver; the map holds the bare Date.
        recordParameter(parameterIndex, x);
        originStatement.setDate(parameterIndex, x, cal);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // As with the two-argument setNull, only null is recorded; sqlType and typeName reach the
        // driver alone.
        recordParameter(parameterIndex, null);
        originStatement.setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setURL(parameterIndex, x);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        // NString values are stored as plain Strings, indistinguishable in the map from those
        // bound by setString.
        recordParameter(parameterIndex, value);
        originStatement.setNString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        recordParameter(parameterIndex, value);
        originStatement.setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        recordParameter(parameterIndex, value);
        originStatement.setNClob(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        // A stream bound as a Blob is recorded like any stream, so the map gives no sign of the
        // Blob binding.
        recordParameter(parameterIndex, inputStream);
        originStatement.setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        recordParameter(parameterIndex, xmlObject);
        originStatement.setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // Only the value is kept; targetSqlType and scaleOrLength are forwarded to the driver.
        recordParameter(parameterIndex, x);
        originStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // The forms without a length record the stream the same way as those with one.
        recordParameter(parameterIndex, x);
        originStatement.setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        recordParameter(parameterIndex, x);
        originStatement.setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        recordParameter(parameterIndex, value);
        originStatement.setNCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        recordParameter(parameterIndex, inputStream);
        originStatement.setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        recordParameter(parameterIndex, reader);
        originStatement.setNClob(parameterIndex, reader);
    }

    // JDBC forbids the forms that take an SQL string on a PreparedStatement; some drivers would run them as plain
    // statements, outside the global transaction, so they are refused here.
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Each of these forms throws before anything reaches the driver, whatever the SQL string
        // holds.
        throw notAllowed();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw notAllowed();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw notAllowed();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw notAllowed();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw notAllowed();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        throw notAllowed();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw notAllowed();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw notAllowed();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw notAllowed();
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw notAllowed() and
     * the compiler sees the method end without a return value.
     */
    private static SQLException notAllowed() {
        return new SQLException("Methods taking an SQL string cannot be called on a PreparedStatement.");
    }
}
