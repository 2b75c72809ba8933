/*
 * Pairs a statement's type and table with the records captured before and after it. Table
 * assignment and primary-key building are passed on to whichever of the two images is present.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SqlTranInfo
{
    private SqlType sqlType;

    private String tableName;

    private Record preImage;

    private Record postImage;

    public void setTable(Table table)
    {
        if (preImage != null)
        {
            preImage.setTable(table);
        }
        if (postImage != null)
        {
            postImage.setTable(table);
        }
    }

    /**
     * Record.buildPrimaryKeys throws when no table is set, so setTable must run first. An image
     * that already holds key fields is left as it is.
     */
    public void setPrimaryRows()
    {
        if (preImage != null)
        {
            preImage.buildPrimaryKeys();
        }
        if (postImage != null)
        {
            postImage.buildPrimaryKeys();
        }
    }
}
