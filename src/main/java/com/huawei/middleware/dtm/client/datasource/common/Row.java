/*
 * A row is a list of Fields. classifyFields splits it by key type, and equals compares two rows
 * field by field by lowercased column name, ignoring field order; Record relies on this when it
 * matches rows by primary key.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.huawei.middleware.dtm.client.datasource.common.basic.KeyType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Row
{
    private List<Field> fields;

    /**
     * Splits fields into the two lists the caller passes in, by key type only. Any field not
     * tagged PRIMARY_KEY, including untagged ones, goes to nonPrimaryFields. The lists are added
     * to, not cleared.
     */
    public void classifyFields(List<Field> nonPrimaryFields, List<Field> primaryFields)
    {
        this.fields.forEach(field ->
        {
            if (KeyType.PRIMARY_KEY == field.getKeyType())
            {
                primaryFields.add(field);
            }
            else
            {
                nonPrimaryFields.add(field);
            }
        });
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Row))
        {
            return false;
        }
        Row that = (Row) obj;
        // 如果存在某个fields==null，那么肯定不相等
        if (this.fields == null && that.getFields() != null || this.fields != null && that.getFields() == null)
        {
            return false;
        }
        if (this.fields == null && that.getFields() == null)
        {
            return true;
        }
        // 长度不同，肯定不相等
        if (this.fields.size() != that.fields.size())
        {
            return false;
        }
        // 将row中的field按照字段名转小写的格式放到map中
        Map<String, Field> oldFields = rowToFieldMap(this);
        Map<String, Field> newFields = rowToFieldMap(that);

        // 按字段名逐个field进行equals判断
        for (Map.Entry<String, Field> entry : oldFields.entrySet())
        {
            String key = entry.getKey();
            Field oldField = entry.getValue();
            Field newField = newFields.get(key);
            if (!oldField.equals(newField))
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
     * Keys by lowercased column name so that ID and id match across rows. Collectors.toMap throws
     * IllegalStateException if one row has two fields whose names differ only in case.
     */
    private Map<String, Field> rowToFieldMap(Row row)
    {
        return row.fields.stream().collect(Collectors.toMap(
                field -> field.getColumnName().toLowerCase(),
                field -> field
        ));
    }
}
