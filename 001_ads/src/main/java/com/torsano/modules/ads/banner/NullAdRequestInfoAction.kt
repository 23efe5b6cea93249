/*
 * Accepts any request info, reads none of it, and always yields null.
 */
package com.torsano.modules.ads.banner

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo

internal object NullAdRequestInfoAction : (StorytellerAdRequestInfo) -> Any? {
    override fun invoke(requestInfo: StorytellerAdRequestInfo): Any? = null
}
