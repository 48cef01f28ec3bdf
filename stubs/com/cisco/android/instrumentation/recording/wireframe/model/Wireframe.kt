// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.wireframe.model

import android.graphics.Rect
import java.util.concurrent.Future

class Wireframe(val start: Long, internal val framesTask: Future<List<Frame>>) {

    val frames: List<Frame>
        get() = framesTask.get()

    companion object
}

class Frame(val timestamp: Long, val scenes: List<Scene>)

class Scene(val rect: Rect, val wires: List<Rect>)
