// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.interactions.extension

import com.cisco.android.instrumentation.recording.interactions.model.Interaction
import org.json.JSONArray
import org.json.JSONObject

fun List<Interaction>.sampled(start: Long, end: Long) = filter { it.timestamp in start..end }

fun List<Interaction>.toJSONArray(start: Long): JSONArray = JSONArray(map { interaction ->
    val json = JSONObject()
        .put("type", interaction.javaClass.simpleName.lowercase())
        .put("time", interaction.timestamp - start)
    when (interaction) {
        is Interaction.Focus -> json.put("focused", interaction.focused)
        is Interaction.Touch -> json.put("x", interaction.x.toDouble()).put("y", interaction.y.toDouble())
    }
    if (interaction is Interaction.Touch.Gesture.RageTap) json.put("count", interaction.count)
    json
})
