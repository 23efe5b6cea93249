// Stand-in for the host SDK's ad context: what the host knows about the place an ad is asked for.
package com.torsano.domain.ads.ports

import android.app.Activity
import android.content.Context

class AdContext(
    val context: Context,
    val activity: Activity? = null,
    val isActive: Boolean = true,
    val isMuted: Boolean = false,
)
