/*
 * The navigation, interaction and rage click events that records carry, each converting itself
 * into a JSON object for the written record.
 */
package com.cyvazo.android.analytic.automatic.model

import org.json.JSONObject

internal class NavigationEvent(
    val name: String,
    val state: State,
    val duration: Long,
    val timestamp: Long,
    val properties: JSONObject?
) {

    enum class State { ENTER, EXIT }

    /**
     * The state is written in lower case, as in "enter"; null properties make org.json leave the
     * key out.
     */
    fun toJSONObject(): JSONObject = JSONObject()
        .put("name", name).put("state", state.name.lowercase()).put("duration", duration)
        .put("timestamp", timestamp).put("properties", properties)
}

internal class InteractionEvent(val type: String, val timestamp: Long, val viewClass: String, val viewId: Int) {

    fun toJSONObject(): JSONObject =
        JSONObject().put("type", type).put("timestamp", timestamp).put("viewClass", viewClass).put("viewId", viewId)
}

internal class RageClickEvent(val timestamp: Long, val count: Int, val x: Float, val y: Float, val viewClass: String) {

    /**
     * The coordinates go through Double because org.json's put has a double overload but none for
     * float.
     */
    fun toJSONObject(): JSONObject = JSONObject()
        .put("timestamp", timestamp).put("count", count).put("x", x.toDouble()).put("y", y.toDouble())
        .put("viewClass", viewClass)
}
