/*
 * Holds the C2D messaging permission name as a constant inside a nested permission class.
 */
package com.torlerex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "null.permission.C2D_MESSAGE";
    }
}
