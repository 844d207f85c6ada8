package com.nordetra.nightclock.seekbar

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.view.View

/**
 * Builds a formatter from a string resource, a plurals resource, or a literal attribute string.
 */
object TextFormats {
    fun fromContext(context: Context, array: TypedArray, i: Int) = createFormat(context.resources, array, i, false)
    fun fromView(view: View, array: TypedArray, i: Int) = createFormat(view.resources, array, i, view.isInEditMode)

    private fun createFormat(resources: Resources, array: TypedArray, i: Int, z: Boolean): ProgressFormatter {
        // The attribute must be present; otherwise this throws IllegalArgumentException.
        require(array.hasValue(i))
        val resourceId = array.getResourceId(i, 0)
        // Id 0 means a literal value. It and unknown resource types use the attribute string
        // itself.
        if (resourceId != 0) {
            when (resolveResourceType(resources, resourceId, z)) {
                "string" -> return StringTextFormat(resources.getString(resourceId))
                "plurals" -> return PluralsTextFormat(resources, resourceId)
            }
        }
        return StringTextFormat(array.getString(i))
    }

    // In edit mode the resource type is probed, since the type name may not be available
    private fun resolveResourceType(resources: Resources, i: Int, z: Boolean): String {
        // z is the view's edit mode.
        if (!z) {
            return resources.getResourceTypeName(i)
        }
        try {
            resources.getString(i)
            return "string"
        } catch (e: Resources.NotFoundException) {
            try {
                // Succeeds only for plurals resources.
                resources.getQuantityString(i, 0)
                return "plurals"
            } catch (e1: Resources.NotFoundException) {
                // Not string or plurals, so createFormat uses the literal string.
                return "???"
            }
        }
    }

    private class StringTextFormat(private val format: String) : ProgressFormatter {
        /**
         * Progress is the only argument, e.g. "%d min" with 5 gives "5 min".
         */
        override fun formatProgress(progress: Int) = String.format(format, progress)
    }

    private class PluralsTextFormat(private val resources: Resources, private val resId: Int) : ProgressFormatter {
        /**
         * Progress picks the plural form and is also the format argument.
         */
        override fun formatProgress(progress: Int) = resources.getQuantityString(resId, progress, progress)
    }
}
