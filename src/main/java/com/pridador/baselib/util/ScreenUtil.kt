/*
 * Reads the screen width in pixels and converts dp to rounded pixels; for example, 3 dp at density
 * 2.75 gives 8 px.
 */
package com.pridador.baselib.util

import android.content.Context
import android.content.res.Resources

object ScreenUtil {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
