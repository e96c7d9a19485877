/*
 * Null-or-empty checks for strings; whitespace-only text counts as not empty.
 */
package com.dravotia.elc.client.util;

public class StringUtil {

    /**
     * null 或空串返回 true
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String str) {
        return !isNullOrEmpty(str);
    }
}
