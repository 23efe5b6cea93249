/*
 * Wraps StorytellerGamVastModule.createInstance as a function from an instance key to a module.
 */
package com.torsano.modules.vast

import android.content.Context

/**
 * Creates a [StorytellerGamVastModule] for an instance key.
 */
internal class GamModuleFactory(
    private val applicationContext: Context,
) : (String) -> StorytellerGamVastModule {
    /**
     * The key is ignored; every call goes to createInstance with the stored application context.
     */
    override fun invoke(key: String): StorytellerGamVastModule =
        StorytellerGamVastModule.createInstance(applicationContext)
}
