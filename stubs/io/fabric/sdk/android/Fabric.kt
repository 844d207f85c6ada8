/*
 * Stand-in for Fabric's kit set-up (io.fabric.sdk.android, not served by any registry here):
 * the kits need no set-up, and their crash and event reports go to the Android log.
 */
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

interface Logger

/** A logger that drops Fabric's own messages. */
class SilentLogger : Logger

class Fabric private constructor() {

    class Builder(context: Context) {
        fun kits(vararg kits: Kit): Builder = this

        fun logger(logger: Logger): Builder = this

        fun build(): Fabric = Fabric()
    }

    companion object {
        fun with(fabric: Fabric): Fabric = fabric
    }
}
