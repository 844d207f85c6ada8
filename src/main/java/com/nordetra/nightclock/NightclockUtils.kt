/*
 * Small helpers used across the app: they create a file's parent folders, map empty strings to
 * null, check a runtime permission and store booleans in a Parcel as one byte.
 */
package com.nordetra.nightclock

import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcel
import android.support.v4.content.ContextCompat
import java.io.File
import java.io.IOException

@Throws(IOException::class)
fun File.ensureParentDirectory() {
    val parentDir = this.canonicalFile.parentFile
    if (parentDir != null) {
        parentDir.mkdirs()
        // The result of mkdirs() is ignored and isDirectory is checked instead, so a folder that
        // already exists passes and only a failed creation throws.
        if (!parentDir.isDirectory)
            throw IOException("Unable to create parent directories of $this")
    }
}

fun String?.nullIfEmpty() = if (this.isNullOrEmpty()) null else this


fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

fun Parcel.writeBoolean(value: Boolean) = this.writeByte(if (value) 1.toByte() else 0.toByte())


/**
 * Any nonzero byte reads as true, which matches the 1 and 0 that writeBoolean writes.
 */
fun Parcel.readBoolean() = this.readByte() != 0.toByte()
