/*
 * Describes one table's columns, primary key, unique indexes and auto-increment column, and uses
 * them to adjust the column lists of statements. Primary columns and unique indexes are stored
 * under lowercased names, and column lookups accept backquoted or plain spellings.
 * mergeInsertPrimaryKeys and obtainUniqueKeyIndexes map key columns to their positions in a column
 * list. mergeSelectColumnsWithPks extends a select list so that primary keys are always fetched,
 * and the list methods change the caller's list in place. A concurrent set holds SQL strings
 * cached against the table.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.common.basic.IndexType;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.KeyContext;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

@Getter
@EqualsAndHashCode
@ToString
public class Table
{
    @Setter
    private String tableName;

    /**
     * Kept in insertion order, so the select-all expansion in mergeSelectColumnsWithPks lists
     * columns in the order they were added.
     */
    private Map<String, Column> allColumns = new LinkedHashMap<>();

    private Map<String, Index> allIndexes = new LinkedHashMap<>();

    /**
     * Keys are lowercased by add2PrimaryColumns, and the case-insensitive lookup in
     * getPrimaryColumn depends on that.
     */
    private Map<String, Column> primaryColumns = new LinkedHashMap<>();

    private Map<String, Index> uniqueIndexes = new LinkedHashMap<>();

    /**
     * A concurrent sorted set, so cacheSql and removeSql can be called from several threads. It
     * rejects null strings.
     */
    private Set<String> allSqlCache = new ConcurrentSkipListSet<>();

    /**
     * Left is the auto-increment column and right is the kind of index it belongs to.
     * mergeInsertPrimaryKeys uses it only when that kind is PRIMARY; obtainUniqueKeyIndexes uses
     * it to skip unique indexes the column can fill.
     */
    private Pair<Column, IndexType> autoIncColumnPair;

    public void setAutoIncColumnPair(Pair<Column, IndexType> autoIncColumnPair)
    {
        this.autoIncColumnPair = autoIncColumnPair;
    }

    /**
     * A table with no columns, or with no primary columns, counts as empty.
     */
    public static boolean isEmpty(Table table)
    {
        return table == null || table.allColumns.isEmpty() || table.primaryColumns.isEmpty();
    }

    public void cacheSql(String targetSql)
    {
        this.allSqlCache.add(targetSql);
    }

    public void removeSql(String targetSql)
    {
        this.allSqlCache.remove(targetSql);
    }

    /**
     * Tries the exact name first, then the name with backquotes removed or added: `name` falls
     * back to name, and name to `name`. Unlike getPrimaryColumn, the match is case-sensitive.
     */
    public Column getColumn(String colName)
    {
        Column col = this.allColumns.get(colName);
        if (col == null)
        {
            if (colName.charAt(0) == '`')
            {
                col = this.allColumns.get(colName.substring(1, colName.length() - 1));
            }
            else
            {
                col = this.allColumns.get("`" + colName + "`");
            }
        }
        return col;
    }

    /**
     * Lowercases the name before the lookup, then retries with backquotes toggled, so `ID`, ID and
     * id all find a key stored as id.
     */
    Column getPrimaryColumn(String columnName)
    {
        Column column = this.primaryColumns.get(columnName.toLowerCase());
        if (column == null)
        {
            if (columnName.charAt(0) == '`')
            {
                return this.primaryColumns.get(columnName.substring(1, columnName.length() - 1).toLowerCase());
            }
            else
            {
                return this.primaryColumns.get("`" + columnName.toLowerCase() + "`");
            }
        }
        return column;
    }

    /**
     * Maps the position of each primary key column in affectColumns to its key context. The
     * auto-increment primary key, when not listed (in any case, with or without backquotes), is
     * appended to affectColumns in place and stored under position -1.
     */
    public Map<Integer, KeyContext> mergeInsertPrimaryKeys(List<String> affectColumns)
    {
        Map<Integer, KeyContext> primaryColumnsWithIndex = new LinkedHashMap<>();
        for (int i = 0; i < affectColumns.size(); i++)
        {
            Column primaryColumn = getPrimaryColumn(affectColumns.get(i));
            if (primaryColumn != null)
            {
                primaryColumnsWithIndex.put(i, new KeyContext(i, primaryColumn.getColumnName(), new ArrayList<>()));
            }
        }

        // Example: primary key id is also the auto-increment column and affectColumns is [name,
        // age]. The loop finds no key, so id is added to the list and stored under -1, and the
        // size check then passes with one entry for one primary column.
        if (this.autoIncColumnPair != null
                && this.autoIncColumnPair.getRight() == IndexType.PRIMARY
                && primaryColumnsWithIndex.values().stream().noneMatch(key ->
                        key.getColumnName().equals(this.autoIncColumnPair.getLeft().getColumnName())))
        {
            affectColumns.add(this.autoIncColumnPair.getLeft().getColumnName());
            primaryColumnsWithIndex.put(-1, new KeyContext(-1, this.autoIncColumnPair.getLeft().getColumnName(),
                    new ArrayList<>()));
        }

        // 自增列可以不包含再affectColumns中，但主键列一定要在其中
        if (primaryColumnsWithIndex.size() != this.primaryColumns.size())
        {
            // Listing a key column twice, as in [id, ID], also fails this check, because each
            // position adds its own entry.
            throw new NotSupportedException("affect columns should include all pk columns");
        }
        return primaryColumnsWithIndex;
    }

    /**
     * Changes and returns the caller's list. An empty list is expanded to all table columns, with
     * the alias prefix when an alias is given. Otherwise each primary column not already listed is
     * added, so with primary key id, alias t and [name] the list becomes [name, t.id].
     */
    public List<String> mergeSelectColumnsWithPks(String alias, List<String> allAffectColumns, SqlType sqlType)
    {
        // affect columns size is 0,means select all columns,like this: select * ... ;
        if (allAffectColumns.isEmpty())
        {
            if (StringUtils.isBlank(alias))
            {
                allAffectColumns.addAll(this.allColumns.keySet());
            }
            else
            {
                allAffectColumns.addAll(this.allColumns.keySet().stream().map(columnName -> alias + "." + columnName)
                        .collect(Collectors.toList()));
            }
            return allAffectColumns;
        }

        // Works on a copy so that removing listed keys leaves primaryColumns unchanged. Whatever
        // remains is the set of keys still to add.
        Map<String, Column> tempPrimaryColumns = new LinkedHashMap<>(this.primaryColumns);
        allAffectColumns.forEach(columnName ->
        {
            Column primaryColumn = getPrimaryColumn(columnName);
            if (primaryColumn != null)
            {
                if (sqlType == SqlType.UPDATE)
                {
                    // 不支持更新主键值
                    throw new NotSupportedException("not supported update statement with pk.");
                }

                tempPrimaryColumns.remove(primaryColumn.getColumnName().toLowerCase());
            }
        });
        if (StringUtils.isBlank(alias))
        {
            allAffectColumns.addAll(
                    tempPrimaryColumns.values().stream().map(Column::getColumnName).collect(Collectors.toList()));
        }
        else
        {
            allAffectColumns.addAll(tempPrimaryColumns.values().stream()
                    .map(column -> alias + "." + column.getColumnName()).collect(Collectors.toList()));
        }
        return allAffectColumns;
    }

    public void add2PrimaryColumns(String columnName, Column pkColumn)
    {
        this.primaryColumns.put(columnName.toLowerCase(), pkColumn);
    }

    public void add2UniqueIndexes(String indexName, Index index)
    {
        this.uniqueIndexes.put(indexName.toLowerCase(), index);
    }

    /**
     * Returns one position map per unique index, keyed by the column's position in affectColumns.
     * For example, unique index (email, tenant) with [tenant, email] gives {1: email, 0: tenant}.
     */
    public List<Map<Integer, KeyContext>> obtainUniqueKeyIndexes(List<String> affectColumns)
    {
        List<Map<Integer, KeyContext>> ukContextList = new ArrayList<>();
        // table has no uk,just return
        if (MapUtils.isEmpty(this.uniqueIndexes))
        {
            return ukContextList;
        }

        Map<String, Integer> affectColumnsMap = new HashMap<>();
        for (int i = 0; i < affectColumns.size(); i++)
        {
            // Names match exactly, with no case folding and no backquote handling. If a name
            // repeats, its last position wins.
            affectColumnsMap.put(affectColumns.get(i), i);
        }

        this.uniqueIndexes.forEach((indexName, index) ->
        {
            Map<Integer, KeyContext> uniqueKeyColumnsWithIndex = new LinkedHashMap<>();
            AtomicBoolean isIndexGenerate = new AtomicBoolean(false);
            index.getColumns().forEach(column ->
            {
                if (affectColumnsMap.containsKey(column.getColumnName()))
                {
                    int affectIndex = affectColumnsMap.get(column.getColumnName());
                    uniqueKeyColumnsWithIndex.put(affectIndex,
                            new KeyContext(affectIndex, column.getColumnName(), new ArrayList<>()));
                }
                else if (this.autoIncColumnPair != null
                        && this.autoIncColumnPair.getLeft().getColumnName().equals(column.getColumnName()))
                {
                    // 对于可以生成自增值列的索引列，不需要考虑异常情况
                    isIndexGenerate.set(true);
                }
            });
            // An index that holds the auto-increment column without that column being listed is
            // dropped entirely. An index whose other columns are missing is still added with only
            // the listed ones, possibly as an empty map.
            if (!isIndexGenerate.get())
            {
                ukContextList.add(uniqueKeyColumnsWithIndex);
            }
        });
        return ukContextList;
    }
}
