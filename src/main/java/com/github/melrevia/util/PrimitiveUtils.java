package com.github.melrevia.util;

/**
 * 包装类型工具
 */
public final class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    /**
     * The value, or the default when it is null.
     */
    public static <T> T getValue(T value, T defaultValue) {
        // When both are null the result is null.
        return value != null ? value : defaultValue;
    }
}
