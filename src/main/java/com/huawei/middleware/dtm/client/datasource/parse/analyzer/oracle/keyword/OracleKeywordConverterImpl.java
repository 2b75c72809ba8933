/*
 * Wraps Oracle identifiers that are reserved words in double quotes and returns other names
 * unchanged. The keyword set is built once from the constant names of the OracleKeywords enum, and
 * the base converter checks names against it.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle.keyword;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseKeywordConverterImpl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Oracle数据库中的关键字转换器
 *
 */
public class OracleKeywordConverterImpl extends BaseKeywordConverterImpl {
    private OracleKeywordConverterImpl(Set<String> keywordSet) {
        super(keywordSet);
    }

    public static OracleKeywordConverterImpl getSingleInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The JVM loads this holder on the first getSingleInstance call, so the keyword set is built
     * lazily and only once.
     */
    private static class Holder {
        private final static OracleKeywordConverterImpl INSTANCE =
            new OracleKeywordConverterImpl(Arrays.stream(OracleKeywords.values()).map(Enum::name).collect(Collectors.toSet()));
    }

    /**
     * Oracle中的关键字需要用双引号包围起来才能使用
     */
    @Override
    public String convert(String name) {
        if (isKeyword(name)) {
            return "\"" + name + "\"";
        }
        return name;
    }
}
