/*
 * Validation error for a response without an ad, keeping its error URLs.
 */
package com.torsano.modules.vast.error

data class NoAd(val errorUrls: List<String>) : ValidationError()
