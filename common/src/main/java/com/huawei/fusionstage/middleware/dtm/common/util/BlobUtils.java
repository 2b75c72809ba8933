/*
 * Converts text to and from BLOB values as UTF-8 bytes, with null mapping to null both ways.
 */
package com.huawei.fusionstage.middleware.dtm.common.util;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Text kept in BLOB columns, as UTF-8 bytes.
 */
public final class BlobUtils {
    private BlobUtils() {
    }

    public static Blob string2blob(String str) throws SQLException {
        return str == null ? null : new SerialBlob(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String blob2string(Blob blob) throws SQLException {
        if (blob == null) {
            return null;
        }
        // Blob positions start at 1, so reading from 1 for length bytes takes the whole content
        // before decoding it as UTF-8.
        return new String(blob.getBytes(1L, (int) blob.length()), StandardCharsets.UTF_8);
    }
}
