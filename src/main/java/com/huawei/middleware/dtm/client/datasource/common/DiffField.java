/*
 * Holds the expected and actual version of one column that differ; nulls are always serialized, so
 * a side that is missing still shows in dirty-write reports.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DiffField POJO
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(value = Include.ALWAYS)
public class DiffField {
    /**
     * expect field
     */
    @JsonProperty("expect_field")
    private Field expectField;

    /**
     * real field
     */
    @JsonProperty("real_field")
    private Field realField;

    /**
     * compareField
     *
     * @param expect expect field
     * @param real real field
     * @return DiffField
     */
    public static DiffField compareField(Field expect, Field real) {
        // Returns null when both sides are absent or equal, so callers collect only real
        // differences. A field present on one side only yields a DiffField whose other side is
        // null.
        if ((expect == null) && (real == null)) {
            return null;
        }
        if ((expect != null) && expect.equals(real)) {
            return null;
        }
        return new DiffField(expect, real);
    }
}
