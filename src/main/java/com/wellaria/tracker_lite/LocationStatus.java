/*
 * Four location states, each mapped by getImageResource to a drawable id for a status icon;
 * LOW_ACCURACY and UNAVAILABLE share the no-fix icon.
 */
package com.wellaria.tracker_lite;

enum LocationStatus {
    AVAILABLE,
    LOW_ACCURACY,
    UNAVAILABLE,
    OFF;

    /**
     * A null argument throws NullPointerException at the switch, and the default branch yields 0.
     */
    static int getImageResource(LocationStatus locationStatus) {
        int id;

        switch (locationStatus) {
            default:
                id = 0;
                break;

            case AVAILABLE:
                id = R.drawable.gps_fixed_48dp;
                break;

            case LOW_ACCURACY:
            case UNAVAILABLE:
                id = R.drawable.gps_nofix_48dp;
                break;

            case OFF:
                id = R.drawable.gps_off_48dp;
                break;
        }

        return id;
    }

}
