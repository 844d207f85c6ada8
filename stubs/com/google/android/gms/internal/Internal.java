/*
 * Stand-in for the four Google Play services internals that ll.java (ads) names: the marker
 * annotation oc, the provider interface lk, the result type sl and its holder sj.
 */
package com.google.android.gms.internal;

import android.content.pm.ApplicationInfo;

@interface oc {
}

interface sl<T> {
}

class sj<T> implements sl<T> {
    sj(T value) {
    }
}

interface lk {
    sl<android.location.Location> a(ApplicationInfo applicationInfo);
}
