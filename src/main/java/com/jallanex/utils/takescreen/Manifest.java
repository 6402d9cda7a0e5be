package com.jallanex.utils.takescreen;

/**
 * Permission name constants. C2D_MESSAGE holds the full permission string.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jallanex.util.takescreen.permission.C2D_MESSAGE";
    }
}
