/*
 * Converts between objects and JSON text through one shared, preconfigured Jackson mapper; read
 * and write failures come back as IllegalArgumentException naming the target type.
 */
package kd.taxc.tctsa.common.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具（Jackson）：忽略未知属性，日期按本地时区解析（如 "2024-01-31" 或毫秒数）
 */
public class JsonUtil {

    /**
     * Unknown properties are skipped, a single value is accepted where an array is expected, and
     * dates use the JVM's default time zone instead of Jackson's UTC.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
            .setTimeZone(TimeZone.getDefault());

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("object can not be written as json", e);
        }
    }

    /**
     * 空串返回 null
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        // Null or blank text gives null before parsing, so it never reaches Jackson.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid json for " + cls.getSimpleName(), e);
        }
    }

    /**
     * JSON 数组转对象列表；空串返回空列表，单个对象视为一个元素的数组
     */
    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The collection type carries the element class, so elements become cls rather than
            // maps; because ACCEPT_SINGLE_VALUE_AS_ARRAY is on, a lone object gives a one-element
            // list.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid json list of " + cls.getSimpleName(), e);
        }
    }
}
