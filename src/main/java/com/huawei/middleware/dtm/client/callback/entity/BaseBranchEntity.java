/*
 * Lombok data holder for per-branch settings: an identifier plus two flags that start false unless
 * set through the all-args constructor or the setters.
 */
package com.huawei.middleware.dtm.client.callback.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BaseBranchEntity {
    /**
     * 业务标识
     */
    protected String identifier;

    /**
     * 全局分支结果异步返回当前分支
     */
    protected boolean callbackAsync = false;

    /**
     * 在当前分支事务内部清理分支上下文信息(参数信息)
     */
    protected boolean cleanContext = false;

}
