/*
 * Null and zero-length strings count as empty; whitespace counts as content.
 */
package com.torrobex.sdk.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
