package com.huawei.fusionstage.middleware.dtm.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.UncheckedIOException;
import java.util.Map;

/**
 * JSON conversion; failures are thrown unchecked. Unknown properties are ignored when reading.
 */
public final class JacksonUtils {
    /**
     * One mapper is shared by all threads, which Jackson allows once it is configured, so its
     * settings must not change after first use. With FAIL_ON_EMPTY_BEANS off, an object with no
     * readable properties is written as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtils() {
    }

    public static String writeValueAsString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads an object; null or blank text gives null.
     *
     * @param json JSON text
     * @param clazz target class
     * @param <T> target type
     * @return the object, or null
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a JSON object into a new mutable map; null or blank text gives null.
     *
     * @param json JSON text
     * @param keyClass key class
     * @param valueClass value class
     * @param <K> key type
     * @param <V> value type
     * @return the map, or null
     */
    public static <K, V> Map<K, V> parseToMap(String json, Class<K> keyClass, Class<V> valueClass) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            // Keys are read from the JSON field names: with Long.class keys, {"1":"a"} gives 1L ->
            // "a". Text that is not a JSON object fails.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructMapType(Map.class, keyClass, valueClass));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
