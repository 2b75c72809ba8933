/*
 * Keeps a case-aware set of reserved words and answers whether a name is one. The base convert
 * returns names unchanged; subclasses can use isKeyword to quote names.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IKeywordHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * base implements of key word converter
 * <p>
 */
public class BaseKeywordConverterImpl implements IKeywordHandler {

    /**
     * The set can be changed through addKeyWord and removeKeyWord while other threads read it. A
     * null element is rejected.
     */
    private Set<String> keywordSet = new ConcurrentSkipListSet<>();

    /**
     * The given set is copied in, so later changes to it are not seen here.
     */
    protected BaseKeywordConverterImpl(Set<String> keywordSet) {
        this.keywordSet.addAll(keywordSet);
    }

    /**
     * The shared instance is created on first call and starts with no keywords.
     */
    public static BaseKeywordConverterImpl getSingleInstance() {
        return BaseKeywordConverterImpl.Holder.INSTANCE;
    }

    private static class Holder {
        private static final BaseKeywordConverterImpl INSTANCE = new BaseKeywordConverterImpl(new HashSet<>());
    }

    public void addKeyWord(String keyWord) {
        keywordSet.add(keyWord);
    }

    public void removeKeyWord(String keyWord){
        keywordSet.remove(keyWord);
    }

    /**
     * Stored keywords in upper case match any case: with {"ORDER"}, "order" fails the exact check
     * and then matches as "ORDER". A keyword stored in lower case matches only exactly.
     */
    protected boolean isKeyword(String name) {
        if (keywordSet.contains(name)) {
            return true;
        } else {
            return keywordSet.contains(name.toUpperCase());
        }
    }

    @Override
    public String convert(String name) {
        return name;
    }
}
