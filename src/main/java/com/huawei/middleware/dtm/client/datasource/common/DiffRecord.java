/*
 * Compares two Records, first by table name and then row by row, matching rows on the keys from
 * Record.recordToRowMap and keeping only rows whose fields differ. Validation serializes the
 * result into the dirty-write message, and hasDiff is serialized with it as has_diff.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * DiffRecord POJO
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DiffRecord {
    /**
     * diff rows
     */
    @JsonProperty("diff_rows")
    private List<DiffRow> diffRows = new ArrayList<>();

    /**
     * expect table name
     */
    @JsonProperty("expect_table_name")
    private String expectTableName;

    /**
     * real table name
     */
    @JsonProperty("real_table_name")
    private String realTableName;

    /**
     * hasDiff
     *
     * @return hasDiff
     */
    @JsonProperty(value = "has_diff")
    public boolean hasDiff() {
        // A table name mismatch counts as a difference even with no rows listed, because
        // findDiffBetweenRecord stops before comparing rows in that case.
        return !CollectionUtils.isEmpty(diffRows)
                || !Objects.equals(expectTableName, realTableName);
    }

    /**
     * findDiffBetweenRecord
     *
     * @param expect expect Record
     * @param real real Record
     * @return DiffRecord
     */
    public static DiffRecord findDiffBetweenRecord(Record expect, Record real) {
        // A null record is replaced with a new empty Record, so the name and row lookups below
        // never dereference null.
        expect = expect == null ? new Record() : expect;
        real = real == null ? new Record() : real;
        DiffRecord diffRecord = new DiffRecord();
        diffRecord.setExpectTableName(expect.getTableName());
        diffRecord.setRealTableName(real.getTableName());
        // When the table names differ, rows are not compared: diffRows stays empty and hasDiff
        // reports the difference through the names alone.
        if (!Objects.equals(expect.getTableName(), real.getTableName())) {
            return diffRecord;
        }
        Map<String, Row> expectRowMap = Record.recordToRowMap(expect);
        Map<String, Row> realRowMap = Record.recordToRowMap(real);
        // The union of keys means a row on only one side is compared against null, and each of its
        // fields becomes a DiffField with a null other side.
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(expectRowMap.keySet());
        allKeys.addAll(realRowMap.keySet());
        for (String key : allKeys) {
            DiffRow diffBetweenRow = DiffRow.findDiffBetweenRow(expectRowMap.get(key), realRowMap.get(key));
            // Rows whose fields all match produce an empty list and are dropped.
            if (!CollectionUtils.isEmpty(diffBetweenRow.getDiffFields())) {
                diffRecord.getDiffRows().add(diffBetweenRow);
            }
        }
        return diffRecord;
    }
}
