/*
 * Single-method callback that receives one Location and can be written as a lambda.
 */
package com.wellaria.tracker_lite;

import android.location.Location;

@FunctionalInterface
public interface LocationConsumer {
    void accept(Location location);
}
