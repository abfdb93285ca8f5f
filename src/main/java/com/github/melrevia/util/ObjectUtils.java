package com.github.melrevia.util;

import java.nio.charset.StandardCharsets;

/**
 * 对象转换工具
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * UTF-8 bytes of the text.
     */
    public static byte[] toBytes(String value) {
        // A null value throws NullPointerException.
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
