/*
 * Wraps one raw-typed ConcurrentHashMap, which starts empty with each holder instance.
 */
package com.torsano.modules.ads.cache;

import com.torsano.domain.ads.entities.StorytellerPlayerAction;

import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.flow.MutableSharedFlow;

public final class ConcurrentMapHolder {
    public final ConcurrentHashMap<String, MutableSharedFlow<StorytellerPlayerAction>> entries = new ConcurrentHashMap<>();
}
