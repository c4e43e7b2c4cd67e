/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.cyvilor.elgardlang;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyvilor.elgardlang.permission.C2D_MESSAGE";
    }
}
