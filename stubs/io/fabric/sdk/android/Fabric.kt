/*
 * Stand-in for Fabric's kit set-up (io.fabric.sdk.android, not served by any registry here):
 * Fabric.with keeps the kits of the given builder; crash and event reports go to the Android log.
 */
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

interface Logger

/** A logger that drops Fabric's own messages. */
class SilentLogger : Logger

class Fabric private constructor(val kits: List<Kit>, val logger: Logger?) {

    class Builder(context: Context) {
        private val kits = ArrayList<Kit>()
        private var logger: Logger? = null

        fun kits(vararg kits: Kit): Builder = apply { this.kits += kits }

        fun logger(logger: Logger): Builder = apply { this.logger = logger }

        fun build(): Fabric = Fabric(kits, logger)
    }

    companion object {
        @Volatile
        var instance: Fabric? = null
            private set

        fun with(fabric: Fabric): Fabric {
            instance = fabric
            return fabric
        }
    }
}
