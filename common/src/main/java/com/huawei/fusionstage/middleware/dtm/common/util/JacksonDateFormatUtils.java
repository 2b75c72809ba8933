/*
 * Wraps one shared ObjectMapper with custom date handling: toJSONString writes objects,
 * parseToList reads JSON arrays, and checked Jackson failures are rethrown as
 * UncheckedIOException. The serializers route every Date and LocalDateTime through Timestamp text.
 * The deserializers parse that text back with Timestamp.valueOf and narrow it to the requested
 * class. Unknown JSON properties are ignored, and beans without properties are written as empty
 * objects, so extra fields or empty beans do not fail.
 */
package com.huawei.fusionstage.middleware.dtm.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

/**
 * JSON conversion with dates as text: a Timestamp (and a LocalDateTime) as
 * "yyyy-MM-dd HH:mm:ss.f" (fraction as Timestamp.toString writes it), any other Date as
 * "yyyy-MM-dd HH:mm:ss". The same instant thus always gives the same text, whichever class the
 * driver handed out. Failures are thrown unchecked.
 */
public final class JacksonDateFormatUtils {
    /**
     * Date and Timestamp get separate deserializers so Jackson picks the one matching the target
     * field type, while the single Date serializer also covers Timestamp as its subclass.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule()
                    .addSerializer(Date.class, new DateSerializer())
                    .addSerializer(LocalDateTime.class, new LocalDateTimeSerializer())
                    .addDeserializer(Date.class, new DateDeserializer<>(Date.class))
                    .addDeserializer(Timestamp.class, new DateDeserializer<>(Timestamp.class)));

    private JacksonDateFormatUtils() {
    }

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a JSON array; null or blank text gives null.
     *
     * @param json JSON text
     * @param clazz element class
     * @param <T> element type
     * @return the list, or null
     */
    public static <T> List<T> parseToList(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            // The collection type carries the element class, so elements come back as clazz
            // instances rather than generic maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static class DateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // A Timestamp keeps its own toString, which always has at least one fraction digit; a
            // new SimpleDateFormat is made per call since that class is not thread-safe, and it
            // drops milliseconds.
            gen.writeString(value instanceof Timestamp ? value.toString()
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value));
        }
    }

    private static class LocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {
        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // Timestamp.valueOf takes the local date-time fields as they are, so the text matches
            // what a Timestamp of the same wall time writes.
            gen.writeString(Timestamp.valueOf(value).toString());
        }
    }

    private static class DateDeserializer<T extends Date> extends JsonDeserializer<T> {
        private final Class<T> type;

        DateDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        public T deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
            String text = parser.getValueAsString();
            Timestamp timestamp;
            try {
                // Text with or without a fraction is accepted, so output of either serializer
                // reads back; other text goes to handleWeirdStringValue, which throws unless a
                // registered problem handler supplies a value.
                timestamp = Timestamp.valueOf(text);
            } catch (IllegalArgumentException e) {
                return type.cast(ctxt.handleWeirdStringValue(type, text, "expected yyyy-MM-dd HH:mm:ss[.f]"));
            }
            // A plain Date keeps only the millisecond time, so any nanoseconds beyond milliseconds
            // are lost.
            return type == Timestamp.class ? type.cast(timestamp) : type.cast(new Date(timestamp.getTime()));
        }
    }
}
