/*
 * String constants naming the app's C2D_MESSAGE and MAPS_RECEIVE permissions.
 */
package com.wellaria.tracker_lite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.wellaria.tracker_lite.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.wellaria.tracker_lite.permission.MAPS_RECEIVE";
    }
}
