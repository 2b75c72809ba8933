package com.huawei.fusionstage.middleware.dtm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConversionUtilsTest {
    public static class Row {
        public Object value;
        public Date created;
    }

    @Test
    void jsonAndDatesRoundTrip() throws Exception {
        Map<String, String> context = JacksonUtils.parseToMap(
            JacksonUtils.writeValueAsString(Collections.singletonMap("k", "v")), String.class, String.class);
        context.put("trace", "t");
        assertEquals("v", context.get("k"));
        assertNull(JacksonUtils.parseObject(null, Row.class));

        Timestamp timestamp = Timestamp.valueOf("2024-03-05 10:11:12.5");
        assertEquals("\"2024-03-05 10:11:12.5\"", JacksonDateFormatUtils.toJSONString(timestamp));
        assertEquals(JacksonDateFormatUtils.toJSONString(timestamp),
            JacksonDateFormatUtils.toJSONString(LocalDateTime.of(2024, 3, 5, 10, 11, 12, 500_000_000)));
        assertEquals("\"2024-03-05 10:11:12\"", JacksonDateFormatUtils.toJSONString(new Date(timestamp.getTime())));

        Row row = new Row();
        row.value = timestamp;
        row.created = timestamp;
        List<Row> rows = JacksonDateFormatUtils.parseToList(
            JacksonDateFormatUtils.toJSONString(Collections.singletonList(row)), Row.class);
        assertEquals("2024-03-05 10:11:12.5", rows.get(0).value);
        assertEquals(timestamp.getTime(), rows.get(0).created.getTime());

        assertEquals("ü-text", BlobUtils.blob2string(BlobUtils.string2blob("ü-text")));
    }

    @Test
    void urlQueryIsSplitFromUrl() {
        String url = "jdbc:postgresql://127.0.0.1:5432/db?currentSchema=a%20b&ssl&x=1";
        assertEquals("jdbc:postgresql://127.0.0.1:5432/db", UrlUtils.getUrlWithoutQueryParam(url));
        Map<String, String> expected = new HashMap<>();
        expected.put("currentSchema", "a b");
        expected.put("ssl", "");
        expected.put("x", "1");
        assertEquals(expected, UrlUtils.parseQueryParams(url));
        assertEquals(Collections.emptyMap(), UrlUtils.parseQueryParams("jdbc:mysql://h/db"));
    }
}
