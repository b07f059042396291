/*
 * Wraps one shared Jackson ObjectMapper that reads and writes objects through their fields alone.
 * toJson turns Jackson's checked exception into an IllegalArgumentException. Both toObject forms
 * reject a null string with an IOException before reading.
 */
package jp.co.cyberagent.base.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON of the SDK's objects by their fields (getters are not read). Unknown properties are
 * skipped when reading.
 */
public final class JsonUtil {

    /**
     * Visibility is first set to NONE for every accessor and then to ANY for fields and creators,
     * so private fields and private constructors such as Purchase's are used while getters and
     * setters are ignored. With FAIL_ON_EMPTY_BEANS off, an object without fields is written as
     * {}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtil() {
    }

    /**
     * The mapper that the SDK's server calls use too.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T toObject(String json, Class<T> clazz) throws IOException {
        if (json == null) {
            throw new IOException("json is null");
        }
        return MAPPER.readValue(json, clazz);
    }

    public static Object toObject(String json, Type type) throws IOException {
        if (json == null) {
            throw new IOException("json is null");
        }
        // The Type form builds a JavaType from the reflection Type, so a generic target such as a
        // parameterized list keeps its element type when read.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type));
    }
}
