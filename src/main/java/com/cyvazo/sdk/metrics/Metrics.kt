/*
 * Counts named events and returns the totals as JSON, starting from zero after each dump.
 */
package com.cyvazo.sdk.metrics

import org.json.JSONObject

internal class Metrics {

    private val counts = HashMap<String, Int>()

    @Synchronized
    fun count(name: String) {
        counts[name] = (counts[name] ?: 0) + 1
    }

    @Synchronized
    fun dumpMetrics() = if (counts.isEmpty()) null else JSONObject(counts).also { counts.clear() }
}
