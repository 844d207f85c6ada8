/*
 * Declares a marker annotation with no members; with no @Retention it defaults to class-file
 * retention.
 */
package com.nordetra.nightclock;

public @interface KeepFields {
}
