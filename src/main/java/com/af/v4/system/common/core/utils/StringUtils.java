/*
 * Null-safe string test: null or zero-length is empty, but whitespace is not.
 */
package com.af.v4.system.common.core.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
