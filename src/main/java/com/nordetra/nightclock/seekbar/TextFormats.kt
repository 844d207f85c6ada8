/*
 * Builds ProgressFormatter objects from a styled attribute that may point to a string resource or
 * a plurals resource, or may hold a literal string. String formats pass the progress to
 * String.format. Plurals choose the quantity form for the progress and fill it in. Anything else
 * falls back to the attribute's raw string. fromView passes the view's edit-mode flag so that the
 * resource type can still be resolved in editing tools.
 */
package com.nordetra.nightclock.seekbar

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.view.View

object TextFormats {
    fun fromContext(context: Context, array: TypedArray, index: Int) = createFormat(context.resources, array, index, false)
    fun fromView(view: View, array: TypedArray, index: Int) = createFormat(view.resources, array, index, view.isInEditMode)

    private fun createFormat(resources: Resources, array: TypedArray, index: Int, editMode: Boolean): ProgressFormatter {
        // A missing attribute throws IllegalArgumentException, so every attribute passed in here
        // is required.
        require(array.hasValue(index))
        val resourceId = array.getResourceId(index, 0)
        if (resourceId != 0) {
            when (resolveResourceType(resources, resourceId, editMode)) {
                "string" -> return StringTextFormat(resources.getString(resourceId))
                "plurals" -> return PluralsTextFormat(resources, resourceId)
            }
        }
        // Reached for literal strings and for resources of any other type, including the "???"
        // probe result.
        return StringTextFormat(array.getString(index))
    }

    // In edit mode the resource type is probed, since the type name may not be available
    private fun resolveResourceType(resources: Resources, resId: Int, editMode: Boolean): String {
        if (!editMode) {
            return resources.getResourceTypeName(resId)
        }
        try {
            resources.getString(resId)
            return "string"
        } catch (e: Resources.NotFoundException) {
            try {
                // Quantity 0 only tests whether the id resolves as plurals; the resulting text is
                // discarded.
                resources.getQuantityString(resId, 0)
                return "plurals"
            } catch (e1: Resources.NotFoundException) {
                return "???"
            }
        }
    }

    private class StringTextFormat(private val format: String) : ProgressFormatter {
        /**
         * Example: the format "%d%%" with progress 40 gives "40%".
         */
        override fun formatProgress(progress: Int) = String.format(format, progress)
    }

    private class PluralsTextFormat(private val resources: Resources, private val resId: Int) : ProgressFormatter {
        /**
         * Progress serves both as the quantity that chooses the plural form and as the format
         * argument.
         */
        override fun formatProgress(progress: Int) = resources.getQuantityString(resId, progress, progress)
    }
}
