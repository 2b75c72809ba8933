/*
 * Holds one column value with its name, java.sql.Types code and key type. Equality checks the name
 * ignoring case, then the type and key type, then values normalized by convertValue. This lets the
 * same SQL value read back as different Java classes compare equal, which the image and diff
 * comparisons rely on.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonDateFormatUtils;
import com.huawei.middleware.dtm.client.datasource.common.basic.KeyType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Field POJO
 *
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Field {
    /**
     * column name
     */
    private String columnName;

    /**
     * type
     */
    private int type;

    /**
     * sundry key type
     */
    private KeyType keyType = KeyType.NULL;

    /**
     * value
     */
    private Object value;

    /**
     * Field Constructor
     *
     * @param columnName columnName
     * @param value value
     */
    public Field(String columnName, Object value) {
        // type stays 0, which matches no case in convertValue, so the value is compared as it is;
        // keyType stays KeyType.NULL.
        this.columnName = columnName;
        this.value = value;
    }

    /**
     * Field Constructor
     *
     * @param columnName columnName
     * @param type type
     * @param value value
     */
    public Field(String columnName, int type, Object value) {
        this.columnName = columnName;
        this.type = type;
        this.value = value;
    }

    /**
     * equals
     *
     * @param obj obj
     * @return equals
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false.
        if (!(obj instanceof Field)) {
            return false;
        }
        Field that = (Field) obj;
        // The name is compared ignoring case, matching DiffRow's lower-cased keys.
        if (!columnName.equalsIgnoreCase(that.getColumnName())) {
            return false;
        }
        if (type != that.getType()) {
            return false;
        }
        if (!(keyType == that.getKeyType())) {
            return false;
        }
        // Two null values are equal and one null is not, so convertValue below only runs when both
        // values are non-null.
        if (value == null) {
            return that.getValue() == null;
        }
        if (that.getValue() == null) {
            return false;
        }
        Object l = convertValue();
        Object r = that.convertValue();
        // compareTo ignores scale, so 1.0 and 1.00 are equal even though BigDecimal.equals says
        // they are not. deepEquals also compares array contents such as byte[].
        return Objects.deepEquals(l, r)
                || (l instanceof BigDecimal && r instanceof BigDecimal && ((BigDecimal) l).compareTo((BigDecimal) r)
                        == 0);
    }

    /**
     * hashCode
     *
     * @return hashCode
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Normalizes the value by its declared type. For example, an INTEGER holding Integer 5 becomes
     * Long 5 and then equals another side's Long 5.
     */
    private Object convertValue() {
        Object convertedValue = value;
        switch (this.getType()) {
            case Types.INTEGER:
            case Types.BIGINT:
                if (this.getValue() instanceof Integer) {
                    // Only Integer is widened; other classes pass through unchanged.
                    convertedValue = Long.parseLong(this.getValue().toString());
                }
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Integer converts directly. Any other non-BigDecimal goes through its string, so
                // "12.50" becomes BigDecimal 12.50.
                if (this.getValue() instanceof Integer) {
                    convertedValue = new BigDecimal((Integer) this.getValue());
                    break;
                }
                if (!(this.getValue() instanceof BigDecimal)) {
                    convertedValue = new BigDecimal(this.getValue().toString());
                }
                break;
            case Types.FLOAT:
                if (this.getValue() instanceof Double) {
                    // Double is narrowed to Float, so 1.5d becomes 1.5f and compares with a Float
                    // from the other side.
                    convertedValue = ((Double) this.getValue()).floatValue();
                }
                break;
            case Types.REAL:
                // Anything not already a Double is parsed from its string, so Float 2.5f becomes
                // 2.5d.
                if (!(this.getValue() instanceof Double)) {
                    convertedValue = Double.parseDouble(this.getValue().toString());
                }
                break;
            case Types.DOUBLE:
                if (this.getValue() instanceof BigDecimal) {
                    convertedValue = ((BigDecimal) this.getValue()).doubleValue();
                }
                break;
            case Types.TIMESTAMP:
                // Timestamps are compared by the form JacksonDateFormatUtils.toJSONString
                // produces, not by object equality.
                convertedValue = JacksonDateFormatUtils.toJSONString(value);
                break;
            default:
                break;
        }
        return convertedValue;
    }
}
