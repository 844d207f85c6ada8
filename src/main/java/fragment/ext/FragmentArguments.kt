/*
 * Sets a fragment's arguments from key-value pairs and returns the same fragment for chaining.
 */
package fragment.ext

import android.support.v4.app.Fragment
import org.jetbrains.anko.bundleOf

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any>) = apply {
    arguments = bundleOf(*params)
}
