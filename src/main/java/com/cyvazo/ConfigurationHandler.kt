/*
 * Holds the recording settings as observable values, tells registered listeners when the rendering
 * mode or a URL pattern changes, and keeps a map from session id to visitor id. Each Setting runs
 * its callback on every assignment. Writing renderingMode notifies modeListeners, and writing a
 * non-null URL pattern notifies urlPatternListeners.
 */
package com.cyvazo

import com.cisco.android.common.utils.MutableListObserver
import com.cisco.android.instrumentation.recording.capturer.FrameCapturer
import java.net.URL

internal class ConfigurationHandler {

    val recordLimit = Setting(50)
    /**
     * Five minutes in milliseconds (300000); the record duration below is 60000 ms.
     */
    val sessionTimeout = Setting(5 * 60 * 1000L)
    val maxRecordDuration = Setting(60 * 1000L)
    val framerate = Setting(2)

    /**
     * Listeners are called over a copy of the list, so a listener may add or remove listeners
     * while it is being notified.
     */
    val renderingMode: Setting<Mode> = Setting(Mode.WIREFRAME) { mode ->
        modeListeners.toList().forEach { it.onModeChanged(mode) }
    }

    /**
     * Assigning null stores the value but notifies no one.
     */
    val sessionUrlPattern = Setting<SessionUrlPattern?>(null) { pattern ->
        pattern?.let { urlPatternListeners.forEach { it.onSessionUrlPatternChanged(pattern) } }
    }

    val visitorUrlPattern = Setting<VisitorUrlPattern?>(null) { pattern ->
        pattern?.let { urlPatternListeners.forEach { it.onVisitorUrlPatternChanged(pattern) } }
    }

    val modeListeners = MutableListObserver<ModeListener>(ArrayList()) { it.onModeChanged(renderingMode.value) }

    private val urlPatternListeners = ArrayList<UrlPatternListener>()
    private val visitorIds = HashMap<String, String>()
    private val sessionsWithFirstRecord = HashSet<String>()

    fun addUrlPatternListener(listener: UrlPatternListener) {
        urlPatternListeners += listener
    }

    /**
     * Shares the handler's lock with findVisitorId; saving again for the same session replaces the
     * earlier id.
     */
    @Synchronized
    fun saveVisitorId(sessionId: String, visitorId: String) {
        visitorIds[sessionId] = visitorId
    }

    @Synchronized
    fun findVisitorId(sessionId: String): String? = visitorIds[sessionId]

    fun onFirstRecordStored(sessionId: String) {
        sessionsWithFirstRecord += sessionId
    }
}

/**
 * The callback runs on every assignment, even when the new value equals the old one; the initial
 * value does not trigger it.
 */
internal class Setting<T>(initialValue: T, private val onChanged: (T) -> Unit = {}) {

    var value: T = initialValue
        set(value) {
            field = value
            onChanged(value)
        }
}

internal enum class Mode {
    WIREFRAME, NO_RENDERING;

    /**
     * WIREFRAME gives "wireframe".
     */
    fun toRecordMode() = name.lowercase()
}

internal interface ModeListener {
    fun onModeChanged(mode: Mode)
}

internal class ModeUpdate(private val mode: Mode) : () -> Unit {

    override fun invoke() {
        // Frame capture is off only for NO_RENDERING and on for any other mode.
        FrameCapturer.isEnabled = mode != Mode.NO_RENDERING
    }
}

internal interface UrlPatternListener {
    fun onSessionUrlPatternChanged(sessionUrlPattern: SessionUrlPattern)
    fun onVisitorUrlPatternChanged(visitorUrlPattern: VisitorUrlPattern)
}

internal class SessionUrlPattern(private val pattern: String) {

    /**
     * Replaces every {sessionId} and {visitorId} placeholder; the URL constructor throws
     * MalformedURLException if the result is not a valid URL.
     */
    fun build(sessionId: String, visitorId: String) =
        URL(pattern.replace("{sessionId}", sessionId).replace("{visitorId}", visitorId))
}

internal class VisitorUrlPattern(private val pattern: String) {

    fun build(visitorId: String) = URL(pattern.replace("{visitorId}", visitorId))
}
