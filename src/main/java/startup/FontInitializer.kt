package startup

import android.content.Context

/**
 * Sets up the app's fonts before any view is created. The app ships no font of its own and uses
 * the system's, so there is nothing to load.
 */
object FontInitializer {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
