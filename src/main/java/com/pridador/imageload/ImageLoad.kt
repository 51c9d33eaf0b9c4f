package com.pridador.imageload

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pridador.baselib.util.ScreenUtil
import com.pridador.imageload.core.utils.RoundType

/**
 * Loads [url] (a String or Uri) into this view with Glide. The size is width x height, else
 * coverWidth x coverHeight; [radius] (dp) rounds the corners named by [roundType];
 * [placeholderResId] also shows on error.
 */
fun ImageView.load(
    url: Any?,
    width: Int = 0,
    height: Int = 0,
    placeholderResId: Int = 0,
    radius: Int = 0,
    roundType: RoundType = RoundType.ALL,
    coverWidth: Int = 0,
    coverHeight: Int = 0
) {
    var options = RequestOptions().placeholder(placeholderResId).error(placeholderResId)
    if (width > 0 && height > 0) {
        options = options.override(width, height)
    } else if (coverWidth > 0 && coverHeight > 0) {
        options = options.override(coverWidth, coverHeight)
    }
    if (radius > 0) {
        val radiusPx = ScreenUtil.dp2px(radius.toFloat())
        val corners = when (roundType) {
            RoundType.ALL -> RoundedCorners(radiusPx)
            RoundType.TOP -> GranularRoundedCorners(radiusPx.toFloat(), radiusPx.toFloat(), 0f, 0f)
        }
        options = options.transform(CenterCrop(), corners)
    }
    Glide.with(this).load(url).apply(options).into(this)
}
