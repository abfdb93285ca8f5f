/*
 * Serializes any object to a JSON string through one shared Jackson ObjectMapper.
 */
package com.github.melrevia.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public final class JsonUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception becomes an unchecked one, keeping it as the cause.
            throw new IllegalArgumentException("Write json failed", e);
        }
    }
}
