// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.capturer

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.cisco.android.instrumentation.recording.wireframe.model.Frame
import com.cisco.android.instrumentation.recording.wireframe.model.Scene

object FrameCapturer {

    val frameHolder = FrameHolder()

    @Volatile
    var isEnabled = true

    private val handler = Handler(Looper.getMainLooper())
    private var window: Window? = null
    private var interval = 0L

    private val tick = object : Runnable {
        override fun run() {
            capture()
            handler.postDelayed(this, interval)
        }
    }

    fun start(window: Window, framerate: Int) {
        stop()
        this.window = window
        interval = 1000L / framerate
        tick.run()
    }

    fun stop() {
        handler.removeCallbacks(tick)
        window = null
    }

    fun capture() {
        val decorView = window?.peekDecorView() ?: return
        if (!isEnabled) return

        val scene = Scene(Rect(0, 0, decorView.width, decorView.height), decorView.wires())
        frameHolder.add(Frame(System.currentTimeMillis(), listOf(scene)))
    }

    private fun View.wires(): List<Rect> = if (this !is ViewGroup) emptyList() else
        (0 until childCount).map(::getChildAt).flatMap { child -> listOfNotNull(child.visibleRect()) + child.wires() }

    class FrameHolder {

        private val frames = ArrayList<Frame>()

        @Synchronized
        fun add(frame: Frame) {
            frames += frame
        }

        @Synchronized
        fun getWireframeFramesCopy(): List<Frame> = ArrayList(frames)
    }
}

fun View.visibleRect(): Rect? = Rect().takeIf { isShown && getGlobalVisibleRect(it) }
