/*
 * Records a session as a chain of time-limited records on the main thread. start attaches frame
 * capture and interaction tracking to the current activity's window and schedules restart after
 * the maximum record duration. restart closes the current record through the session handler and
 * starts the next one, or stops the session once the record limit is reached. Lifecycle and
 * session status contracts, close reasons and small callbacks are declared here too.
 */
package com.cyvazo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cisco.android.instrumentation.recording.capturer.FrameCapturer
import com.cisco.android.instrumentation.recording.interactions.Interactions

internal class RecorderInitializer : () -> SessionRecorder {
    override fun invoke() = SessionRecorder(Cyvazo.sessionHandler, Cyvazo.configurationHandler)
}

internal class SessionRecorder(
    private val sessionHandler: SessionHandler,
    private val configurationHandler: ConfigurationHandler
) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending record end.
     */
    private val recordEnd = Runnable { restart() }

    fun start() {
        // With no current activity nothing is attached and no record end is scheduled.
        val window = sessionHandler.getActivity()?.window ?: return
        FrameCapturer.start(window, configurationHandler.framerate.value)
        Interactions.attach(window)

        // Removing first keeps only one pending end, so calling start twice does not end a record
        // early.
        handler.removeCallbacks(recordEnd)
        handler.postDelayed(recordEnd, configurationHandler.maxRecordDuration.value)
    }

    fun restart() {
        // Checked before closing, so once the limit is reached the session stops instead of
        // opening another record.
        if (sessionHandler.isRecordLimitReached()) {
            sessionHandler.stopSession(CloseReason.RECORDING_STOPPED)
            return
        }

        sessionHandler.findSession()?.let { session ->
            closeRecord(session, forcedCapture = false, frozen = false, lastRecord = false, timeChanged = false)
        }
        release()
        start()
    }

    fun release() {
        FrameCapturer.stop()
        handler.removeCallbacks(recordEnd)
    }

    fun closeRecord(
        session: SessionData,
        forcedCapture: Boolean,
        frozen: Boolean,
        lastRecord: Boolean,
        timeChanged: Boolean
    ) {
        // Captures one more frame so the record includes the latest screen before it is closed.
        if (forcedCapture) {
            FrameCapturer.capture()
        }

        // After a time change, the close time is the timestamp of the last captured wireframe
        // frame; otherwise, or when there are no frames, it is the current time.
        val frames = if (timeChanged) FrameCapturer.frameHolder.getWireframeFramesCopy() else emptyList()
        val closeTimestamp = frames.lastOrNull()?.timestamp ?: System.currentTimeMillis()
        sessionHandler.finishRecord(session, frozen, lastRecord, lastRecord, closeTimestamp)
    }
}

internal interface LifecycleCallbacks {
    fun onAppClosed()
    fun onAppBackground()
    fun onAppStopped()
    fun onAppStarted()
    fun onRecordingStopped()
    fun onCrash(cause: Throwable)
    fun onActivityResumed(activity: Activity)
}

internal interface LifecycleEventSource {
    fun createLifecycleCallbacks(): LifecycleCallbacks
}

interface SessionStatusProvider {
    fun getSessionId(): String?
    fun getTag(): String
    fun resetSession(openNewUser: Boolean)
    fun isRecording(): Boolean
}

internal enum class CloseReason { APP_CLOSED, RECORDING_STOPPED, CRASH, SESSION_RESET, TIME_CHANGED }

internal object DoNothingCallback : () -> Unit {
    override fun invoke() = Unit
}

internal object CloseDefaultCallback : () -> Unit {
    override fun invoke() = Unit
}

internal class ResetSessionCallback(
    private val openNewUser: Boolean,
    private val sessionHandler: SessionHandler
) : () -> Unit {

    override fun invoke() {
        // Starts the new session right away by calling the app-started callback after the reset.
        sessionHandler.resetSession(openNewUser)
        sessionHandler.createLifecycleCallbacks().onAppStarted()
    }
}
