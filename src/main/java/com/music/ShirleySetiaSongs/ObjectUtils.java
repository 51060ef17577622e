/*
 * Offers one static null-safe equality check; the private constructor stops instances.
 */
package com.music.ShirleySetiaSongs;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
