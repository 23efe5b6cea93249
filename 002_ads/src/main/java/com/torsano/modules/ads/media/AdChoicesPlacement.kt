package com.torsano.modules.ads.media

import android.view.Gravity

/**
 * Where the AdChoices badge sits on the story page, as the gravity applied to its container.
 */
enum class AdChoicesPlacement(val gravity: Int) {
    BOTTOM_END(Gravity.BOTTOM or Gravity.END),
    TOP_END(Gravity.TOP or Gravity.END),
    BOTTOM_START(Gravity.BOTTOM or Gravity.START),
}
