/*
 * Holds this app's messaging permission name as a compile-time string constant.
 */
package com.dranelio.AlaDarbi;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.dranelio.AlaDarbi.permission.C2D_MESSAGE";
    }
}
