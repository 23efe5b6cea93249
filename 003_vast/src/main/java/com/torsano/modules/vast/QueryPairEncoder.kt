package com.torsano.modules.vast

/**
 * `joinToString` transform for URL query strings. Encodes one `(key, value)` entry as
 * `key=value`, with key and value encoded separately.
 */
internal val queryPairEncoder: (Map.Entry<String, String>) -> CharSequence =
    { (key, value) -> "${StorytellerGamVastModule.encode(key)}=${StorytellerGamVastModule.encode(value)}" }
