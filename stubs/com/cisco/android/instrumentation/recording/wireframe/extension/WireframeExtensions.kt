// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.wireframe.extension

import com.cisco.android.instrumentation.recording.wireframe.model.Frame
import com.cisco.android.instrumentation.recording.wireframe.model.Wireframe
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

private val worker = Executors.newSingleThreadExecutor()

fun Wireframe.Companion.create(frames: List<Frame>, start: Long, end: Long): Wireframe =
    Wireframe(start, worker.submit<List<Frame>> { frames.filter { it.timestamp in start..end } })

fun Wireframe.waitToFinish() {
    framesTask.get()
}

fun Wireframe.toJSONObject(): JSONObject {
    val frames = frames.map { frame ->
        val scenes = frame.scenes.map { scene ->
            val views = JSONArray(scene.wires.map { it.flattenToString() })
            JSONObject().put("rect", scene.rect.flattenToString()).put("views", views)
        }
        JSONObject().put("time", frame.timestamp - start).put("scenes", JSONArray(scenes))
    }
    return JSONObject().put("start", start).put("frames", JSONArray(frames))
}
