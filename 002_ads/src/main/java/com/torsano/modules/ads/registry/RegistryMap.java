/*
 * Holds one raw-typed ConcurrentHashMap, which is empty when the RegistryMap is created.
 */
package com.torsano.modules.ads.registry;

import com.torsano.domain.ads.entities.StorytellerPlayerAction;

import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.flow.MutableSharedFlow;

public final class RegistryMap {
    public final ConcurrentHashMap<String, MutableSharedFlow<StorytellerPlayerAction>> entries = new ConcurrentHashMap<>();
}
