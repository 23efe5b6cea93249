/*
 * Gives a view a rounded-rectangle outline over its full bounds, using the passed corner radius
 * or, when null, a dimension resource.
 */
package com.torsano.modules.ads.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.Keep
import com.torsano.modules.ads.R

@Keep
class RoundCornersOutlineProvider(
    private val corners: Float? = null
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val radius: Float =
            corners ?: view.resources.getDimension(R.dimen.storyteller_ads_cardView_cornerRadius)
        // Reads the current width and height, so the outline matches the view only once it has
        // been laid out.
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
