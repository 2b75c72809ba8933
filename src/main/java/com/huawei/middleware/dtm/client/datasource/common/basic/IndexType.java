package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * Constant class of table index type
 */
public enum IndexType {

    /**
     * PRIMARY
     */
    PRIMARY(0),

    /**
     * NORMAL
     */
    NORMAL(1),

    /**
     * UNIQUE
     */
    UNIQUE(2),

    /**
     * FULL TEXT
     */
    FULL_TEXT(3);

    /**
     * This numeric code, not ordinal(), is what valueOf(int) matches against. Keep codes unique
     * across constants.
     */
    private int type;

    IndexType(int type) {
        this.type = type;
    }

    /**
     * 获取IndexType
     *
     * @param index 索引类型
     * @return index索引类型
     */
    public static IndexType valueOf(int index) {
        // This is a linear scan over the four constants. An unknown code throws instead of
        // returning null.
        IndexType[] values = values();
        for (IndexType indexType : values) {
            if (indexType.value() == index) {
                return indexType;
            }
        }
        throw new IllegalArgumentException("Invalid IndexType:" + index);
    }

    public int value() {
        return type;
    }
}
