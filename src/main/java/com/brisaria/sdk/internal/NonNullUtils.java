/*
 * Returns its argument unchanged, or throws IllegalArgumentException, not NullPointerException, on
 * null.
 */
package com.brisaria.sdk.internal;

import androidx.annotation.NonNull;

public class NonNullUtils {
    @NonNull
    public static <T extends Object>T requireNonNull(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException();
        }
        return (obj);
    }
}
