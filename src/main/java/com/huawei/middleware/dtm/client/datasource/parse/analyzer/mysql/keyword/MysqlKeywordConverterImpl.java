/*
 * Turns a MySQL identifier into a form that can be written into generated SQL, wrapping it in
 * backticks only when it matches a MySQL keyword name.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql.keyword;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseKeywordConverterImpl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class MysqlKeywordConverterImpl extends BaseKeywordConverterImpl {
    private MysqlKeywordConverterImpl(Set<String> keywordSet) {
        super(keywordSet);
    }

    public static MysqlKeywordConverterImpl getSingleInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String convert(String name) {
        // Keywords are quoted with backticks so they can be used as identifiers
        return isKeyword(name) ? "`" + name + "`" : name;
    }

    private static class Holder {
        /**
         * The keyword set holds every constant name of MysqlKeywords and is built once, on the
         * first call to getSingleInstance.
         */
        private static final MysqlKeywordConverterImpl INSTANCE = new MysqlKeywordConverterImpl(
            Arrays.stream(MysqlKeywords.values()).map(Enum::name).collect(Collectors.toSet()));
    }
}
