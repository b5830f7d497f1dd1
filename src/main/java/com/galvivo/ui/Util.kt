/*
 * Small queries on the context's current resources: orientation, screen size class, display size
 * in pixels, and a float dimen looked up by name.
 */
package com.galvivo.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.TypedValue

object Util {
    /**
     * Anything but landscape counts as portrait, including an undefined orientation.
     */
    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /** Large and extra-large screens count as tablets. */
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    fun getScreenSize(context: Context): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** The float dimen resource of that name (`<item type="dimen" format="float">`). */
    fun getFloat(context: Context, name: String): Float {
        // An unknown name gives identifier 0, and getValue then throws
        // Resources.NotFoundException.
        val value = TypedValue()
        context.resources.getValue(
            context.resources.getIdentifier(name, "dimen", context.packageName), value, true
        )
        return value.float
    }
}
