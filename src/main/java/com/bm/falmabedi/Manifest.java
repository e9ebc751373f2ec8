/*
 * Holds the C2D_MESSAGE permission name as a constant in a nested class.
 */
package com.bm.falmabedi;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.bm.falmabedi.permission.C2D_MESSAGE";
    }
}
