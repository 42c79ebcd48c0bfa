/* Stand-in for the installer framework's string helpers. */
package com.oracle.cie.common.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return isNullOrEmpty(value, false);
    }

    /** With trim set, a string of blanks counts as empty too. */
    public static boolean isNullOrEmpty(String value, boolean trim) {
        return value == null || (trim ? value.trim() : value).isEmpty();
    }
}
