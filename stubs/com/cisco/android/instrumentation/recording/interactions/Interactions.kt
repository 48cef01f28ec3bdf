// Stand-in for the maker's library.
package com.cisco.android.instrumentation.recording.interactions

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.cisco.android.instrumentation.recording.capturer.visibleRect
import com.cisco.android.instrumentation.recording.interactions.model.Interaction
import com.cisco.android.instrumentation.recording.interactions.model.LegacyData
import kotlin.math.hypot

object Interactions {

    val interactionsHolder = InteractionsHolder()

    fun attach(window: Window) {
        if (window.callback is TouchCallback) return
        window.callback = TouchCallback(window.callback, window.decorView)
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            val now = System.currentTimeMillis()
            oldFocus?.let { interactionsHolder.add(Interaction.Focus(now, false), it) }
            newFocus?.let { interactionsHolder.add(Interaction.Focus(now, true), it) }
        }
    }

    private class TouchCallback(
        private val delegate: Window.Callback,
        private val decorView: View
    ) : Window.Callback by delegate {

        private val down = PointF()
        private val recentTaps = ArrayList<Interaction.Touch.Gesture.Tap>()

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                down.set(event.x, event.y)
            } else if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - event.downTime < 500 &&
                hypot(event.x - down.x, event.y - down.y) < 20
            ) {
                onTap(Interaction.Touch.Gesture.Tap(System.currentTimeMillis(), event.x, event.y))
            }
            return delegate.dispatchTouchEvent(event)
        }

        private fun onTap(tap: Interaction.Touch.Gesture.Tap) {
            val view = decorView.findViewAt(tap.x.toInt(), tap.y.toInt())
            interactionsHolder.add(tap, view)

            recentTaps.removeAll { tap.timestamp - it.timestamp > 1000 || hypot(it.x - tap.x, it.y - tap.y) > 100 }
            recentTaps += tap
            if (recentTaps.size >= 3) {
                val rageTap = Interaction.Touch.Gesture.RageTap(tap.timestamp, tap.x, tap.y, recentTaps.size)
                interactionsHolder.add(rageTap, view)
            }
        }

        private fun View.findViewAt(x: Int, y: Int): View? {
            if (visibleRect()?.contains(x, y) != true) return null
            val children = if (this is ViewGroup) (childCount - 1 downTo 0).map(::getChildAt) else emptyList()
            return children.firstNotNullOfOrNull { it.findViewAt(x, y) } ?: this
        }
    }

    class InteractionsHolder {

        private val interactions = LinkedHashMap<Interaction, LegacyData?>()

        @Synchronized
        fun add(interaction: Interaction, view: View?) {
            interactions[interaction] = view?.let { LegacyData(it.javaClass.simpleName, it.id) }
        }

        @Synchronized
        fun getInteractionsCopy(): List<Interaction> = ArrayList(interactions.keys)

        @Synchronized
        fun getLegacyData(interaction: Interaction): LegacyData? = interactions[interaction]
    }
}
