/*
 * Compares two objects for equality, where either may be null.
 */
package com.velneto.lounesmatoub;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
