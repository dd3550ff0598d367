/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jallevia.app.x;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.jallevia.app.x.permission.C2D_MESSAGE";
    }
}
