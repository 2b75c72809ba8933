/*
 * Holds the rows captured for one table as a before or after image of a SQL change, built either
 * from a JDBC ResultSet or row by row. buildRecord reads each result row into Fields, tags
 * primary-key columns by asking the Table, and stores each row's sorted key fields in
 * allPrimaryFields next to rows. For records built another way, buildPrimaryKeys fills that list
 * later. Equality checks the table name and row count, then matches rows by primary-key values, so
 * row order is ignored. The table may be set only once, and buildPrimaryKeys needs it set first.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.middleware.dtm.client.datasource.common.basic.KeyType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections.CollectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Record
{
    /**
     * Set once through setTable, which also copies the table name. It is skipped in JSON, as is
     * allPrimaryFields, so only tableName and rows are serialized.
     */
    @JsonIgnore
    private Table table;

    // record中每个row中的pk可能不同
    @JsonIgnore
    private List<List<Field>> allPrimaryFields = new ArrayList<>();

    private String tableName;

    /**
     * When buildRecord or buildPrimaryKeys fills allPrimaryFields, row i matches entry i of that
     * list. addRow alone does not extend it.
     */
    private List<Row> rows = new ArrayList<>();

    public Record(Table table)
    {
        setTable(table);
    }

    /**
     * Returns an anonymous subclass that reports size 0 and rejects addRow and getTable with
     * UnsupportedOperationException. Its inherited rows list is still empty, so isEmpty and equals
     * treat it as a record with no rows.
     */
    public static Record emptyRecord(Table table)
    {
        return new Record(table)
        {
            @Override
            public int size()
            {
                return 0;
            }

            @Override
            public void addRow(Row row)
            {
                throw new UnsupportedOperationException("xxx");
            }

            @Override
            public Table getTable()
            {
                throw new UnsupportedOperationException("xxx");
            }
        };
    }

    /**
     * Reads every remaining row of the result set. Each column name is mapped through getColumn,
     * so backquoted and plain spellings both resolve. The cursor is consumed but not closed here.
     */
    public static Record buildRecord(Table table, ResultSet resultSet) throws SQLException
    {

        Record record = new Record(table);

        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

        int columnCount = resultSetMetaData.getColumnCount();

        while (resultSet.next())
        {
            List<Field> fields = new ArrayList<>(columnCount);
            List<Field> primaryFields = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++)
            {
                String colName = resultSetMetaData.getColumnName(i);

                Column column = table.getColumn(colName);
                Field field = new Field(column.getColumnName(),
                        column.getDataType(),
                        resultSet.getObject(i));
                // Primary detection ignores case because getPrimaryColumn lowercases the name.
                // Matching fields are tagged PRIMARY_KEY, and Row.classifyFields, and so
                // recordToRowMap, relies on that tag.
                if (table.getPrimaryColumn(column.getColumnName()) != null)
                {
                    field.setKeyType(KeyType.PRIMARY_KEY);
                    primaryFields.add(field);
                }
                fields.add(field);
            }
            record.addRow(new Row(fields));

            // Sorting by column name gives a stable order: id and region always come out as id,
            // then region. Adding one entry per row keeps the list aligned with rows.
            primaryFields.sort(Comparator.comparing(Field::getColumnName));
            record.getAllPrimaryFields().add(primaryFields);
        }

        return record;
    }

    public static boolean isEmpty(Record record)
    {
        // A null record and a record whose rows list is null or empty both count as empty.
        return record == null || CollectionUtils.isEmpty(record.rows);
    }

    /**
     * A table can be set only once; a second call on a record that already has one throws
     * ShouldNeverHappenException. A null argument fails at getTableName.
     */
    public void setTable(Table table)
    {
        if (this.table != null)
        {
            throw new ShouldNeverHappenException("table can not be null.");
        }
        this.table = table;
        this.tableName = table.getTableName();
    }

    public int size()
    {
        return this.rows.size();
    }

    public void addRow(Row row)
    {
        this.rows.add(row);
    }

    /**
     * Unlike buildRecord, this finds primary fields by looking up each name in the table rather
     * than by key type. It keeps them in row order and does not tag them PRIMARY_KEY.
     */
    public void buildPrimaryKeys()
    {
        // table为null的时候，无法确定主键列，直接抛异常
        if (table == null)
        {
            throw new ShouldNeverHappenException("table can not be null.");
        }

        // 如果加载过前体就，build过后，就不需要build了
        if (CollectionUtils.isNotEmpty(this.allPrimaryFields))
        {
            return;
        }
        this.allPrimaryFields = new ArrayList<>();
        this.rows.forEach(row ->
        {
            List<Field> primaryFields = row.getFields().stream()
                    .filter(field -> table.getPrimaryColumn(field.getColumnName()) != null).collect(Collectors.toList());
            this.getAllPrimaryFields().add(primaryFields);
        });
    }

    /**
     * 在equals中不判断table和allPrimaryFields,因为能进行equals的一定是相同表，同样pk字段值得核心在于row的equals
     */
    @Override
    public boolean equals(Object obj)
    {
        // Rows are paired by primary-key values rather than by position, so two records that list
        // the same rows in a different order are equal.
        if (!(obj instanceof Record))
        {
            return false;
        }
        Record that = (Record) obj;
        // 如果rows都为空，就是相等的
        if (this.rows.isEmpty())
        {
            return that.getRows().isEmpty();
        }
        if (that.getRows().isEmpty())
        {
            return false;
        }
        // 这里判断的是两个前体相等，那么就是表名、行数目都得相等
        if (!this.tableName.equalsIgnoreCase(that.getTableName()) || this.rows.size() != that.getRows().size())
        {
            return false;
        }

        // 解析pk字段值，相同的在一个map中，后续不同的row，就在循环里面
        Map<String, Row> oldRowsMap = recordToRowMap(this.rows);
        Map<String, Row> newRowsMap = recordToRowMap(that.getRows());

        // Only keys from this record are looked up. A key missing from the other record gives a
        // null newRow, which Row.equals rejects because the instanceof check fails.
        for (Map.Entry<String, Row> oldEntry : oldRowsMap.entrySet())
        {
            String key = oldEntry.getKey();
            Row oldRow = oldEntry.getValue();
            Row newRow = newRowsMap.get(key);
            if (!oldRow.equals(newRow))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 由于重写了方法equals，根据约定，hashCode需要遵守如下规则：
     * 1，在一个应用程序执行期间，如果一个对象的equals方法做比较所用到的信息没有被修改的话，那么，多次对这个对象调用hashCode方法，必须始终如一的返回同一个integer;
     * 但是，在多次运行的程序中，这个integer不需要保证一致性；
     * 2，如果两个对象用equals比较，结果相等；那么两个对象的hashCode必须相同；
     * 3，如果两个对象用equals比较，结果不同；两个对象的hashCode有可能相等也可能不相等。说明一个好的hasCode函数应该尽可能使两个不用的对象得出不同的哈希值
     *
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * A field counts as primary only if it is tagged PRIMARY_KEY. Key values are sorted by column
     * name, turned into text with String.valueOf and joined with ##, so a row with id 7 and region
     * eu gets the key 7##eu. A later row with the same key replaces an earlier one.
     */
    private static Map<String, Row> recordToRowMap(List<Row> rows)
    {
        Map<String, Row> rowMap = new HashMap<>();
        rows.forEach(row ->
        {
            List<Field> nonPrimaryFields = new ArrayList<>();
            List<Field> primaryFields = new ArrayList<>();
            row.classifyFields(nonPrimaryFields, primaryFields);
            String key = primaryFields.stream()
                    .sorted(Comparator.comparing(Field::getColumnName))
                    .map(field -> String.valueOf(field.getValue()))
                    .collect(Collectors.joining("##"));
            rowMap.put(key, row);
        });
        return rowMap;
    }

    /**
     * A null or row-less record gives a new empty HashMap, never null.
     */
    public static Map<String, Row> recordToRowMap(Record record)
    {
        if (record == null || CollectionUtils.isEmpty(record.rows))
        {
            return new HashMap<>();
        }
        return recordToRowMap(record.getRows());
    }
}
