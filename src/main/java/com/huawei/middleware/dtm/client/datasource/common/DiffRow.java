/*
 * Lists the field differences between two rows, matching columns by lower-cased name; a column on
 * only one side counts as a difference.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * DiffRow POJO
 * 
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DiffRow {
    /**
     * DiffField
     */
    @JsonProperty("diff_fields")
    private List<DiffField> diffFields = new ArrayList<>();

    /**
     * findDiffBetweenRow
     *
     * @param expect expect Row
     * @param real real Row
     * @return DiffRow
     */
    public static DiffRow findDiffBetweenRow(Row expect, Row real) {
        DiffRow diffRow = new DiffRow();
        // With both rows absent the result has no fields, and DiffRecord then drops it.
        if ((expect == null) && (real == null)) {
            return diffRow;
        }
        Map<String, Field> expectFieldsMap = rowToFieldMap(expect);
        Map<String, Field> realFieldsMap = rowToFieldMap(real);
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(expectFieldsMap.keySet());
        allKeys.addAll(realFieldsMap.keySet());
        for (String key : allKeys) {
            DiffField diffField = DiffField.compareField(expectFieldsMap.get(key), realFieldsMap.get(key));
            if (diffField != null) {
                diffRow.getDiffFields().add(diffField);
            }
        }
        return diffRow;
    }

    private static Map<String, Field> rowToFieldMap(Row row) {
        if (row == null || CollectionUtils.isEmpty(row.getFields())) {
            return new HashMap<>();
        }
        // Keys are lower-cased to agree with Field.equals, which compares names ignoring case.
        // toLowerCase uses the default locale. Two columns differing only in case would make
        // Collectors.toMap throw IllegalStateException on the duplicate key.
        return row.getFields().stream().collect(Collectors.toMap(f -> f.getColumnName().toLowerCase(), f -> f));
    }
}
