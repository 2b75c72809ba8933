/*
 * Chooses the data parser for a kind of write or locking statement by switching on SqlType. Each
 * supported type maps to one parser class, obtained through that class's getSingleInstance method.
 * The variants INSERT_ON_DUPLICATE_UPDATE, INSERT_SELECT, INSERT_IGNORE, REPLACE and UPDATE_JOIN
 * each get a parser of their own rather than reusing the plain INSERT or UPDATE parser. Any
 * SqlType with no case here is rejected, so a new statement kind needs both a parser class and a
 * case in this switch.
 */
package com.huawei.middleware.dtm.client.datasource.parse;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.DeleteSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.InsertIgnoreSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.InsertOnDuplicateSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.InsertSelectSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.InsertSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.ReplaceSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.SelectForUpdateSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.UpdateJoinSqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.parser.UpdateSqlDataParser;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

/**
 * Sql 数据解析工厂
 */
public class SqlDataParserFactory {
    private SqlDataParserFactory() {
    }

    /**
     * 获取sqType对应Sql解析器
     *
     * @param sqlType sql类型
     * @return sql解析器
     */
    public static ISqlDataParser getSqlParser(SqlType sqlType) {
        ISqlDataParser sqlDataParser;
        // A null sqlType throws NullPointerException from the enum switch itself, before the
        // default branch is reached.
        switch (sqlType) {
            case INSERT:
                // Each case asks a different parser class for its instance, so adding a case never
                // changes which parser the other types get.
                sqlDataParser = InsertSqlDataParser.getSingleInstance();
                break;
            case DELETE:
                sqlDataParser = DeleteSqlDataParser.getSingleInstance();
                break;
            case UPDATE:
                sqlDataParser = UpdateSqlDataParser.getSingleInstance();
                break;
            case SELECT_FOR_UPDATE:
                sqlDataParser = SelectForUpdateSqlDataParser.getSingleInstance();
                break;
            case REPLACE:
                sqlDataParser = ReplaceSqlDataParser.getSingleInstance();
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                sqlDataParser = InsertOnDuplicateSqlDataParser.getSingleInstance();
                break;
            case INSERT_SELECT:
                sqlDataParser = InsertSelectSqlDataParser.getSingleInstance();
                break;
            case INSERT_IGNORE:
                sqlDataParser = InsertIgnoreSqlDataParser.getSingleInstance();
                break;
            case UPDATE_JOIN:
                sqlDataParser = UpdateJoinSqlDataParser.getSingleInstance();
                break;
            // Any constant not listed above, including constants added to SqlType later, lands
            // here. It fails with NotSupportedException naming the type.
            default:
                throw new NotSupportedException("sql data process to not support sqlType: " + sqlType);
        }
        return sqlDataParser;
    }
}
