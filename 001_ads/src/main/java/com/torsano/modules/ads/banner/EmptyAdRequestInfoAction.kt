/*
 * A function object that ignores the request info it gets and always returns null.
 */
package com.torsano.modules.ads.banner

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo

internal object EmptyAdRequestInfoAction : (StorytellerAdRequestInfo) -> Any? {
    override fun invoke(requestInfo: StorytellerAdRequestInfo): Any? = null
}
