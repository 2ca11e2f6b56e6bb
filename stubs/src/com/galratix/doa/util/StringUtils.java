/*
 * Stand-in for the sign-in library (com.galratix.doa): its string helper.
 */
package com.galratix.doa.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
