/*
 * Stand-in for the four Google Play services internals that ll.java (ads) names: the marker
 * annotation oc, the provider interface lk, the result type sl and its holder sj.
 */
package com.google.android.gms.internal;

import android.content.pm.ApplicationInfo;

@interface oc {
}

interface sl<T> {
    T get();
}

class sj<T> implements sl<T> {
    private final T value;

    sj(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}

interface lk {
    sl<android.location.Location> a(ApplicationInfo applicationInfo);
}
