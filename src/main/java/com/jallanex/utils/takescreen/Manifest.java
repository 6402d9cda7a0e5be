package com.jallanex.utils.takescreen;

/**
 * Permission name constants. C2D_MESSAGE holds the full permission string. COMMAND, a signature
 * permission, is what a sender needs to reach the app's command receivers before Android 13.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jallanex.util.takescreen.permission.C2D_MESSAGE";
        public static final String COMMAND = "com.jallanex.util.takescreen.permission.COMMAND";
    }
}
