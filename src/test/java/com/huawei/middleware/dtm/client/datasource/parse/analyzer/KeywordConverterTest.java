/*
 * Checks how identifiers are quoted for each database. The MySQL converter, taken as a singleton,
 * backquotes reserved words in any case and leaves other names as they are. Converters looked up
 * by database name from KeywordConverterFactory wrap PostgreSQL and Oracle reserved words in
 * double quotes.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql.keyword.MysqlKeywordConverterImpl;

import org.junit.jupiter.api.Test;

class KeywordConverterTest {
    @Test
    void mysqlKeywordsAreQuotedInAnyCaseAndOtherNamesStay() {
        MysqlKeywordConverterImpl converter = MysqlKeywordConverterImpl.getSingleInstance();
        assertEquals("`order`", converter.convert("order"));
        assertEquals("`SELECT`", converter.convert("SELECT"));
        assertEquals("account_id", converter.convert("account_id"));
    }

    @Test
    void postgresAndOracleReservedWordsAreDoubleQuoted() {
        // The names postgresql and Oracle, written as here, each resolve to a converter. The
        // non-reserved name passes through unchanged.
        assertEquals("\"user\"", KeywordConverterFactory.getKeywordHandler("postgresql").convert("user"));
        assertEquals("name", KeywordConverterFactory.getKeywordHandler("postgresql").convert("name"));
        assertEquals("\"LEVEL\"", KeywordConverterFactory.getKeywordHandler("Oracle").convert("LEVEL"));
    }
}
