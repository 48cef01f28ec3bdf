// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.interactions.model

sealed class Interaction(val timestamp: Long) {

    class Focus(timestamp: Long, val focused: Boolean) : Interaction(timestamp)

    sealed class Touch(timestamp: Long, val x: Float, val y: Float) : Interaction(timestamp) {

        sealed class Gesture(timestamp: Long, x: Float, y: Float) : Touch(timestamp, x, y) {

            class Tap(timestamp: Long, x: Float, y: Float) : Gesture(timestamp, x, y)

            class RageTap(timestamp: Long, x: Float, y: Float, val count: Int) : Gesture(timestamp, x, y)
        }
    }
}

class LegacyData(val className: String, val id: Int)
