/*
 * Implements lk by returning a new sj constructed with null, ignoring the application info given.
 */
package com.google.android.gms.internal;

import android.content.pm.ApplicationInfo;
import android.location.Location;

@oc
public final class ll implements lk {
    @Override
    public sl<Location> a(ApplicationInfo applicationInfo) {
        return new sj<>(null);
    }
}
