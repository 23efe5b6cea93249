/*
 * Pricing model, currency and value, each of which may be null.
 */
package com.torsano.modules.vast.model

data class VastPricing(val model: String?, val currency: String?, val value: Double?)
