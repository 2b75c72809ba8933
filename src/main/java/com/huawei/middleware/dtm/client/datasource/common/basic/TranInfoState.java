/*
 * Branch transaction states, each with an int code. A static map built when the class loads turns
 * stored codes back into constants.
 */
package com.huawei.middleware.dtm.client.datasource.common.basic;

import java.util.HashMap;
import java.util.Map;

/**
 * 事务信息缓存中事务信息对应的事务状态类型。
 *
 */
public enum TranInfoState {
    /**
     * 表示正常的事务，也就是未发生异常，事务未逻辑完成。
     */
    NORMAL(0),

    /**
     * 表示已经全局完成的事务，全局事务完成后暂存以备补偿。
     */
    FINISHED(1),

    /**
     * 事务发生异常时当前分支事务记录的状态，用来判别事务状态，并在收到全局回滚与全局补偿时防止出现悬挂或者脏写问题
     * 配合使用
     */
    ABNORMAL(2);

    private int value;

    private static final Map<Integer, TranInfoState> TRAN_INFO_STATE_MAP;

    static {
        // The static block runs after all enum constants are constructed, so values() already
        // holds every state here.
        TRAN_INFO_STATE_MAP = new HashMap<>();
        for (TranInfoState tranInfoState : values()) {
            TRAN_INFO_STATE_MAP.put(tranInfoState.value, tranInfoState);
        }
    }

    TranInfoState(int value) {
        this.value = value;
    }

    /**
     * 状态总数比较少，也无需维护状态，这里直接内置map
     *
     * @param state 事务信息状态
     * @return 相应的事务信息状态枚举值
     */
    public static TranInfoState valueOf(int state) {
        // HashMap.get returns null for any unknown code, such as 5, instead of throwing.
        return TRAN_INFO_STATE_MAP.get(state);
    }

    public int getValue() {
        return value;
    }
}
