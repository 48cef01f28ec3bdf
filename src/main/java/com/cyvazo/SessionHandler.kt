/*
 * Drives the recording session lifecycle. App lifecycle callbacks and activity attachment switch
 * recording on, start or resume a session on the current activity, and start the recorder once the
 * activity's orientation is known. Stop, reset, close and crash paths close the session, move it
 * from currentSession into sessionsById and leave a continuation bundle for the next start.
 * finishRecord moves a session on to its next record, and storeRecord writes the finished record,
 * its metrics and its compressed wireframe before handing it to the active-session handler.
 * Session and visitor URLs are pushed to listeners when a session is created, when a URL pattern
 * changes and when a listener is added.
 */
package com.cyvazo

import android.app.Activity
import com.cisco.android.common.id.NanoId
import com.cisco.android.common.logger.Logger
import com.cisco.android.common.utils.MutableListObserver
import com.cisco.android.common.utils.runOnUiThread
import com.cisco.android.common.utils.extensions.compress
import com.cisco.android.common.utils.extensions.getSimpleClassName
import com.cisco.android.common.utils.extensions.plusAssign
import com.cisco.android.common.utils.extensions.safeSubmit
import com.cisco.android.instrumentation.recording.capturer.FrameCapturer
import com.cisco.android.instrumentation.recording.interactions.Interactions
import com.cisco.android.instrumentation.recording.interactions.extension.sampled
import com.cisco.android.instrumentation.recording.interactions.extension.toJSONArray
import com.cisco.android.instrumentation.recording.interactions.model.Interaction
import com.cisco.android.instrumentation.recording.wireframe.extension.create
import com.cisco.android.instrumentation.recording.wireframe.extension.toJSONObject
import com.cisco.android.instrumentation.recording.wireframe.extension.waitToFinish
import com.cisco.android.instrumentation.recording.wireframe.model.Wireframe
import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.android.core.api.Session
import com.cyvazo.android.core.api.User
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.net.URL
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers status queries through SessionStatusProvider and supplies the lifecycle callbacks
 * through LifecycleEventSource; all session state below lives in this instance except
 * lastContinuation.
 */
internal class SessionHandler(
    private val recordNormalizationHandler: NormalizationHandler,
    private val trackingHandler: TrackingHandler,
    private val activeSessionRecordHandler: ActiveSessionRecordHandler,
    private val closedSessionRecordHandler: ClosedSessionRecordHandler,
    private val configurationHandler: ConfigurationHandler,
    private val storage: ISessionRecordingStorage,
    private val visitorHandler: VisitorHandler,
    private val metricsHandler: Metrics
) : SessionStatusProvider, LifecycleEventSource {

    /**
     * The open session. It is null before the first session, and saveCurrentSession sets it back
     * to null when a close moves it into sessionsById.
     */
    private var currentSession: SessionData? = null
    /**
     * Held weakly, so getActivity and startRecording get null once the activity has been
     * collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Closed sessions keyed by id, so findSession can still return them after currentSession is
     * cleared.
     */
    private val sessionsById: HashMap<String, SessionData> = HashMap()
    /**
     * Fallback orientations by session id, read by getOrientation when a record holds no
     * orientation change.
     */
    private val orientationsById: HashMap<String, Orientation> = HashMap()
    /**
     * The observer sends the current visitor URL to each listener as it is added, so a late
     * listener does not wait for the next change.
     */
    private var userListeners: MutableListObserver<User.Listener> = MutableListObserver(
        ArrayList(), createUserListenerObserver()
    )
    /**
     * Same as userListeners, but pushes the current session URL to each newly added session
     * listener.
     */
    private var sessionListeners: MutableListObserver<Session.Listener> = MutableListObserver(
        ArrayList(), createSessionListenerObserver()
    )

    /**
     * Gates onActivityAttached and the recorder restart in modeListener. startRecording sets it;
     * onAppStopped and stopSession clear it.
     */
    private val recording: AtomicBoolean = AtomicBoolean(false)
    /**
     * Stops repeated onActivityAttached calls from starting the session again. onActivityResumed
     * and stopSession clear it so the next attach goes through.
     */
    private val activityAttached: AtomicBoolean = AtomicBoolean(false)
    /**
     * Built by RecorderInitializer on first use, which is the first call to start, restart or
     * closeRecord.
     */
    private val recorder: SessionRecorder by lazy(RecorderInitializer())

    /**
     * One thread with an unbounded queue, so submitted close tasks run one at a time in submission
     * order. Its activeCount tells closeSessionWithCallback whether a task is already running.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    private val modeListener = object : ModeListener {

        // Null until the first mode arrives, which marks the first notification as initialization
        // rather than a change.
        private var lastMode: Mode? = null

        override fun onModeChanged(mode: Mode) {
            // Computed before lastMode is overwritten, so it is true only on the very first
            // notification.
            val shouldInitialize = lastMode == null
            if (mode == lastMode) return
            lastMode = mode

            runOnUiThread(ModeUpdate(mode))

            // Example: modes A then B arrive while recording. A only posts ModeUpdate; B posts
            // ModeUpdate and restarts the recorder. A repeated B returns at the check above and
            // does neither.
            if (recording.get() && !shouldInitialize) {
                recorder.restart()
            }
        }
    }

    private fun saveCurrentSession() {
        Logger.d(1L, "SessionHandler") { "saveCurrentSession()" }

        // A session with a null id is not saved and stays in currentSession.
        currentSession?.let { session ->
            session.id?.let { id ->
                sessionsById[id] = session
                currentSession = null
            }
        }
    }

    private fun createSessionListenerObserver(): MutableListObserver.Observer<Session.Listener> {
        return object : MutableListObserver.Observer<Session.Listener> {
            override fun onAdded(element: Session.Listener) {
                // buildSessionUrl returns null when there is no session, visitor id or pattern;
                // the listener then gets nothing now and waits for notifyUrlChanges.
                buildSessionUrl()?.let { sessionUrl ->
                    element.onUrlChanged(sessionUrl)
                }
            }
        }
    }

    private fun createUserListenerObserver(): MutableListObserver.Observer<User.Listener> {
        return object : MutableListObserver.Observer<User.Listener> {
            override fun onAdded(element: User.Listener) {
                buildVisitorUrl()?.let { visitorUrl ->
                    element.onUrlChanged(visitorUrl)
                }
            }
        }
    }

    private fun startRecording() {
        Logger.d(1L, "SessionHandler") { "startRecording()" }

        // Set before the attach check, because onActivityAttached returns early unless recording
        // is true.
        recording.set(true)
        activityRef?.get()?.let {
            // Only attaches when no session is open. An existing session continues, and the
            // recorder is not started again here.
            if (currentSession == null) {
                onActivityAttached(it)
            }
        } ?: run {
            Logger.v(1L, "SessionHandler") { "startRecording(): no activity available" }
        }

        // Added on every start; closeSession and stopSession remove it again.
        configurationHandler.modeListeners += modeListener
    }

    fun onActivityAttached(activity: Activity) {
        Logger.d(1L, "SessionHandler") { "onActivityAttached(): activity = ${activity.getSimpleClassName()}" }

        // Stored before the checks, so a later startRecording can reuse this activity even when
        // recording is off now.
        activityRef = WeakReference(activity)

        // Example: with recording off, the call only remembers the activity. With recording on and
        // activityAttached already true, it does nothing more either.
        if (!recording.get() || activityAttached.get()) return

        activityAttached.set(true)
        startSessionOnActivity(activity)
    }

    override fun createLifecycleCallbacks(): LifecycleCallbacks {
        return object : LifecycleCallbacks {
            override fun onAppClosed() {
                Logger.d(1L, "SessionHandler") { "onAppClosed()" }
                // Closes with CloseDefaultCallback and, unlike stopSession, leaves the recording
                // flag and the mode listener in place.
                closeSessionWithCallback(CloseReason.APP_CLOSED)
            }

            override fun onAppBackground() {
                Logger.d(1L, "SessionHandler") { "onAppBackground()" }
                doNothing()
            }

            override fun onAppStopped() {
                Logger.d(1L, "SessionHandler") { "onAppStopped()" }
                // Only the flag changes; the open session and the recorder are left as they are.
                recording.set(false)
            }

            override fun onAppStarted() {
                Logger.d(1L, "SessionHandler") { "onAppStarted()" }
                startRecording()
            }

            override fun onRecordingStopped() {
                Logger.d(1L, "SessionHandler") { "onRecordingStopped()" }
                stopSession(CloseReason.RECORDING_STOPPED)
            }

            override fun onCrash(cause: Throwable) {
                Logger.d(1L, "SessionHandler") { "onCrash(): cause = ${cause.message}" }
                // CRASH makes closeSessionWithCallback close synchronously on the calling thread,
                // unless an executor task is already running.
                closeSessionWithCallback(CloseReason.CRASH)
            }

            override fun onActivityResumed(activity: Activity) {
                Logger.d(1L, "SessionHandler") { "onActivityResumed(): activity = ${activity.getSimpleClassName()}" }
                // Clearing the flag lets the resumed activity pass the check in
                // onActivityAttached. With a session already open, startSessionOnActivity keeps
                // that session but still tracks orientation and starts the recorder.
                activityAttached.set(false)
                onActivityAttached(activity)
            }
        }
    }

    fun isRecordLimitReached() =
        currentSession?.let { session -> session.recordCount >= configurationHandler.recordLimit.value } ?: false

    fun getActivity() = activityRef?.get()

    fun getSessionListeners() = sessionListeners

    fun getUserListeners() = userListeners

    override fun getSessionId(): String? = findSession()?.id

    override fun getTag() = SessionHandler::class.java.canonicalName.orEmpty()

    override fun resetSession(openNewUser: Boolean) {
        Logger.d(1L, "SessionHandler") { "resetSession(): openNewUser = $openNewUser" }

        if (recording.get()) {
            Logger.d(1L, "SessionHandler") { "resetSession(): recording, closing session, openNewUser = $openNewUser" }

            // While recording, the close goes through stopSession, which also clears both flags.
            // ResetSessionCallback receives openNewUser and this handler and runs after the close.
            stopSession(CloseReason.SESSION_RESET, ResetSessionCallback(openNewUser, this))
        } else {
            Logger.d(1L, "SessionHandler") { "resetSession(): not recording, openNewUser = $openNewUser" }

            // With nothing recording there is no session to close. Dropping the continuation makes
            // the next start create a new session id instead of resuming.
            lastContinuation = null

            if (openNewUser) {
                visitorHandler.reset()
            }
        }
    }

    override fun isRecording() = recording.get()

    fun findSession(sessionId: String? = null): SessionData? {
        // Example: a null id with no open session matches here as null == null and returns null.
        // The id of a closed session falls through to sessionsById, and an unknown id gives null.
        return if (sessionId == currentSession?.id) {
            currentSession
        } else if (sessionId == null) {
            currentSession
        } else {
            sessionsById[sessionId]
        }
    }

    fun stopSession(reason: CloseReason, onCompleted: () -> Unit = DoNothingCallback) {
        Logger.d(1L, "SessionHandler") { "stopSession(): reason = $reason" }

        // The mode listener is removed before the flags are cleared; closeSession removes it again
        // when a session is open.
        configurationHandler.modeListeners -= modeListener

        // Both flags are cleared before the close is scheduled, so onActivityAttached cannot start
        // a session while the close is pending.
        activityAttached.set(false)
        recording.set(false)

        closeSessionWithCallback(reason, onCompleted)
    }

    private fun resumeOrCreateSession(activity: Activity) {
        val continuation = lastContinuation
        val sessionWithinContinuationTimeout = if (continuation != null) {
            // Example: last run ended at 10,000, now is 25,000 and the timeout is 30,000. The
            // delta is 15,000, so the session resumes. A negative delta, from a clock set back,
            // creates a new session.
            val sessionContinuationDelta = System.currentTimeMillis() - continuation.lastRunEndTimestamp
            sessionContinuationDelta < configurationHandler.sessionTimeout.value && sessionContinuationDelta >= 0
        } else {
            false
        }

        if (sessionWithinContinuationTimeout) {
            Logger.d(1L, "SessionHandler") { "resumeOrCreateSession(): continuing session, bundle = $continuation" }

            // Resumes with the stored id, the stored record index (already one past the last
            // closed record) and the original start timestamp.
            createSession(
                activity,
                continuation!!.sessionId,
                continuation.recordIndex,
                continuation.startTimestamp
            )
        } else {
            Logger.d(1L, "SessionHandler") { "resumeOrCreateSession(): creating new session" }

            // A new session gets a NanoId, record index 0 and the current time as its start.
            createSession(
                activity,
                NanoId.generate(),
                0,
                System.currentTimeMillis()
            )
        }
    }

    fun getRecordIndex(sessionId: String? = null): Int? = findRecord(sessionId)?.recordIndex

    fun findRecord(sessionId: String? = null): SessionRecord? = findSession(sessionId)?.record

    private fun startSessionOnActivity(activity: Activity) {
        Logger.d(1L, "SessionHandler") { "startSessionOnActivity(): activity = ${activity.getSimpleClassName()}" }

        // An open session is reused; only the orientation tracking and the recorder start below
        // run again.
        if (currentSession == null) {
            resumeOrCreateSession(activity)
        }

        // The recorder starts only inside this callback, after the orientation update has been
        // posted to the UI thread.
        OrientationTracker.track(activity) {
            Logger.d(1L, "SessionHandler") { "startSessionOnActivity(): activity ready, starting recorder" }

            runOnUiThread(OrientationUpdate(this))

            recorder.start()
        }
    }

    private fun createSession(activity: Activity, sessionId: String, recordIndex: Int, startTimestamp: Long) {
        Logger.d(1L, "SessionHandler") {
            "createSession(): activity = ${activity.getSimpleClassName()}, sessionId = $sessionId, " +
                "recordIndex = $recordIndex, startTimestamp = $startTimestamp"
        }

        // The record is built before currentSession is assigned, and createRecord may already
        // track a navigation event at this point.
        currentSession = SessionData(
            sessionId,
            createRecord(activity, recordIndex, startTimestamp),
            startTimestamp
        )

        val visitorId = visitorHandler.getVisitorId(sessionId)

        // Only a brand-new session starts at index 0. Resumed sessions continue at a later index
        // and skip saving the visitor id.
        if (recordIndex == 0) {
            configurationHandler.saveVisitorId(sessionId, visitorId)
        }

        // Builds the URLs from these ids directly instead of going through buildSessionUrl.
        notifyUrlChanges(sessionId, visitorId)

        closedSessionRecordHandler.onSessionStarted(sessionId)
    }

    fun getOrientation(sessionId: String? = null): Orientation {
        // Lookup order: the record's last orientation change, then orientationsById for the given
        // id, then PORTRAIT. A null sessionId skips the map and always falls back to PORTRAIT.
        return findRecord(sessionId)?.orientationChanges?.lastOrNull()?.orientation ?: run {
            Logger.i(1L, "SessionHandler") { "getOrientation(): no orientation in record, using fallback" }
            return sessionId?.let { orientationsById[it] } ?: Orientation.PORTRAIT
        }
    }

    fun buildSessionUrl(
        sessionUrlPattern: SessionUrlPattern? = configurationHandler.sessionUrlPattern.value,
        withCurrentTimestamp: Boolean = false
    ): URL? {
        // Both the session id and the visitor id are needed; if either is missing the result is
        // null even when a pattern is set.
        val sessionId = getSessionId() ?: return null
        val visitorId = visitorHandler.findVisitorId(sessionId) ?: return null

        val url = sessionUrlPattern?.build(sessionId, visitorId)
        // Example: the record started at 1,000 and now is 6,500, giving the URL plus "?time=5500".
        // The offset always uses the current session's record, and with no record the URL is
        // returned unchanged.
        return if (url != null && withCurrentTimestamp) {
            findRecord()?.startTimestamp?.let { startTimestamp ->
                URL(url.toString() + "?time=${System.currentTimeMillis() - startTimestamp}")
            } ?: url
        } else {
            url
        }
    }

    fun buildVisitorUrl(visitorUrlPattern: VisitorUrlPattern? = configurationHandler.visitorUrlPattern.value): URL? {
        val sessionId = getSessionId() ?: return null
        val visitorId = visitorHandler.findVisitorId(sessionId) ?: return null

        return visitorUrlPattern?.build(visitorId)
    }

    fun closeSessionWithCallback(reason: CloseReason, onCompleted: () -> Unit = CloseDefaultCallback) {
        // While a task is running, only onCompleted is queued behind it; closeSession is not
        // called for this reason.
        if (executor.activeCount > 0) {
            // schedule just call
            executor.safeSubmit(onCompleted)
        } else if (reason == CloseReason.CRASH) {
            // crash: close synchronously
            closeSession(reason)
            // On a crash the close and the callback run on the caller's thread, with the callback
            // after the close.
            onCompleted()
        } else {
            // Otherwise the close and the callback run as one executor task, with the callback
            // after the close.
            executor.safeSubmit {
                closeSession(reason)
                onCompleted()
            }
        }
    }

    private fun closeSession(reason: CloseReason) {
        Logger.d(1L, "SessionHandler") { "closeSession(): reason = $reason" }

        // With no current session, only a warning is logged and lastContinuation is left
        // unchanged.
        currentSession?.let { sessionData ->
            configurationHandler.modeListeners -= modeListener

            // The id, record index and start timestamp are captured for the continuation bundle
            // built below.
            val sessionId = sessionData.id
            val recordIndex = sessionData.recordIndex
            val sessionStartTimestamp = sessionData.startTimestamp

            saveCurrentSession()

            // Reset forces a capture, a crash marks the last record, and a time change is passed
            // as the final flag.
            val forcedCapture = reason == CloseReason.SESSION_RESET
            val frozen = true
            val lastRecord = reason == CloseReason.CRASH

            recorder.closeRecord(
                sessionData,
                forcedCapture,
                frozen,
                lastRecord,
                reason == CloseReason.TIME_CHANGED
            )

            // Released only after closeRecord has been handed the session data.
            recorder.release()

            // Reset and time change drop the continuation, so the next start makes a new session.
            // Example: any other reason with recordIndex 2 stores 3, and a null index stores 0.
            // The end timestamp is later compared against sessionTimeout.
            lastContinuation = if (reason == CloseReason.SESSION_RESET || reason == CloseReason.TIME_CHANGED) {
                null
            } else {
                SessionContinuationBundle(
                    sessionId,
                    (recordIndex ?: -1) + 1,
                    sessionStartTimestamp,
                    System.currentTimeMillis(),
                    reason
                )
            }
        } ?: Logger.w(1L, "SessionHandler") { "closeSession(): no current session" }
    }

    fun finishRecord(
        session: SessionData,
        closingSession: Boolean,
        lastRecord: Boolean,
        crashIncluded: Boolean,
        closeTimestamp: Long
    ) {
        Logger.d(1L, "SessionHandler") {
            "finishRecord(): session = $session, closingSession = $closingSession, lastRecord = $lastRecord"
        }

        val record = session.record
        val recordIndex = session.recordIndex
        if (record != null && recordIndex != null) {
            // When this is not the last record, the session moves on. Example: index 4 becomes 5,
            // and the next record is built from the old one with closeTimestamp. For the last
            // record the session's record becomes null, so a later finishRecord only logs the
            // warning.
            if (!lastRecord) {
                val nextRecordIndex = recordIndex + 1
                session.recordIndex = nextRecordIndex
                session.record = SessionRecord.createNext(
                    nextRecordIndex,
                    configurationHandler.maxRecordDuration.value,
                    configurationHandler.framerate.value,
                    record,
                    configurationHandler.renderingMode.value.toRecordMode(),
                    closeTimestamp
                )
            } else {
                session.record = null
            }

            // a record starting after the close time has nothing to store
            if (record.startTimestamp > closeTimestamp) {
                return
            }

            storeRecord(session, record, closingSession, crashIncluded, closeTimestamp)
            return
        }

        // Reached when the session has no record or no record index.
        Logger.w(1L, "SessionHandler") { "finishRecord(): session has no record to finish" }
    }

    private fun storeRecord(
        session: SessionData,
        recordToStore: SessionRecord,
        closingSession: Boolean,
        crashIncluded: Boolean,
        closeTimestamp: Long
    ) {
        Logger.d(1L, "SessionHandler") {
            "storeRecord(): session = $session, record = $recordToStore, closingSession = $closingSession"
        }

        // Interactions are attached before the record is closed and serialized, so they appear in
        // the stored JSON.
        processInteractions(recordToStore, closeTimestamp)
        recordToStore.close(closingSession, closeTimestamp, trackingHandler.currentState())

        // Index 0 is reached once per session id, since resumed sessions start at a higher index.
        if (recordToStore.recordIndex == 0) {
            configurationHandler.onFirstRecordStored(session.id)
        }

        // A copy of the captured frames is turned into a wireframe for the record's time window.
        // waitToFinish blocks the current thread, which is the executor thread or the crashing
        // caller.
        val wireframeFramesCopy = FrameCapturer.frameHolder.getWireframeFramesCopy()
        val wireframe = Wireframe.create(wireframeFramesCopy, recordToStore.startTimestamp, closeTimestamp)
        wireframe.waitToFinish()

        // take the video size from the first captured frame when the record has none yet
        if (recordToStore.videoSize == VideoSizes.undefined()) {
            // The size comes from the first scene of the first frame; with no frames the size
            // stays undefined.
            wireframe.frames.firstOrNull()?.let { frame ->
                val rect = frame.scenes.first().rect
                recordToStore.videoSize = VideoSize(rect.width(), rect.height())
            }
        }

        // Normalization runs after the size is filled in and before serialization, so the stored
        // JSON reflects both.
        recordNormalizationHandler.normalize(recordToStore)

        // The record, its metrics and its wireframe are all written under the same session id and
        // record index. Metrics are written only when dumpMetrics returns a value.
        storage.writeRecord(session.id, recordToStore.recordIndex, recordToStore.toJSONObject().toString())

        metricsHandler.dumpMetrics()?.let {
            storage.writeMetrics(session.id, recordToStore.recordIndex, it.toString())
        }

        storage.writeWireframe(session.id, recordToStore.recordIndex, wireframe.toJSONObject().compress())

        // A crashed record is handed over by id and index only; otherwise the full record goes on
        // for processing.
        if (crashIncluded) {
            activeSessionRecordHandler.storeCrashedRecord(session.id, recordToStore.recordIndex)
        } else {
            activeSessionRecordHandler.processRecord(session.id, recordToStore)
        }
    }

    private fun processInteractions(recordToStore: SessionRecord, closeTimestamp: Long) {
        // The interactions are limited to the record's window and serialized with times relative
        // to the record's start.
        val interactions = Interactions.interactionsHolder.getInteractionsCopy()
            .sampled(recordToStore.startTimestamp, closeTimestamp)
        recordToStore.interactions = interactions.toJSONArray(recordToStore.startTimestamp)

        for (interaction in interactions) {
            // Only focus, rage tap and tap interactions that have legacy data produce events.
            // Others appear only in the JSON array, and a missing legacy lookup skips the
            // interaction through continue.
            if (interaction is Interaction.Focus) {
                val legacyData = Interactions.interactionsHolder.getLegacyData(interaction) ?: continue
                recordToStore.interactionEvents += LegacyInteractionMapper.fromFocus(interaction, legacyData)
                    ?.also { trackingHandler.trackInteraction(it) }
            } else if (interaction is Interaction.Touch.Gesture.RageTap) {
                val legacyData = Interactions.interactionsHolder.getLegacyData(interaction) ?: continue
                recordToStore.rageClickEvents += LegacyInteractionMapper.fromRageTap(interaction, legacyData)
                    .also { trackingHandler.trackRageClick(it) }
            } else if (interaction is Interaction.Touch.Gesture.Tap) {
                val legacyData = Interactions.interactionsHolder.getLegacyData(interaction) ?: continue
                recordToStore.interactionEvents += LegacyInteractionMapper.fromTap(interaction, legacyData)
                    .also { trackingHandler.trackInteraction(it) }
            }
        }
    }

    private fun createNavigationEvent(activity: Activity, sessionStartTimestamp: Long): NavigationEvent? {
        // When enabled, the ENTER event carries the session start timestamp and is tracked as soon
        // as it is built; otherwise the record gets null.
        return if (trackingHandler.isEnabled(1)) {
            NavigationEvent(activity.getSimpleClassName(), NavigationEvent.State.ENTER, -1, sessionStartTimestamp, null)
                .also { event -> trackingHandler.track(event) }
        } else {
            null
        }
    }

    private fun createRecord(activity: Activity, recordIndex: Int, sessionStartTimestamp: Long): SessionRecord {
        Logger.d(1L, "SessionHandler") {
            "createRecord(): activity = ${activity.getSimpleClassName()}, recordIndex = $recordIndex, " +
                "sessionStartTimestamp = $sessionStartTimestamp"
        }

        // The orientation falls back to PORTRAIT when OrientationTracker has none for the
        // activity.
        return SessionRecord.create(
            recordIndex,
            sessionStartTimestamp,
            configurationHandler.maxRecordDuration.value,
            configurationHandler.framerate.value,
            OrientationTracker.getOrientation(activity) ?: Orientation.PORTRAIT,
            createNavigationEvent(activity, sessionStartTimestamp),
            configurationHandler.renderingMode.value.toRecordMode()
        )
    }

    private fun notifyUrlChanges(currentSessionId: String, currentVisitorId: String) {
        Logger.d(1L, "SessionHandler") {
            "notifyUrlChanges(): sessionId = $currentSessionId, visitorId = $currentVisitorId"
        }

        // Only patterns that are already set notify here; a null pattern waits for the listener
        // registered below.
        configurationHandler.sessionUrlPattern.value?.let { sessionUrlPattern ->
            val currentSessionUrl = sessionUrlPattern.build(currentSessionId, currentVisitorId)
            notifySessionUrlChanged(currentSessionUrl)
        }

        configurationHandler.visitorUrlPattern.value?.let { visitorUrlPattern ->
            val visitorUrl = visitorUrlPattern.build(currentVisitorId)
            notifyUserUrlChanged(visitorUrl)
        }

        // Each call registers another UrlPatternListener. Its callbacks rebuild URLs from whatever
        // session getSessionId returns at that time, not from the ids passed here.
        configurationHandler.addUrlPatternListener(object : UrlPatternListener {
            override fun onSessionUrlPatternChanged(sessionUrlPattern: SessionUrlPattern) {
                buildSessionUrl(sessionUrlPattern)?.let { sessionUrl ->
                    notifySessionUrlChanged(sessionUrl)
                }
            }

            override fun onVisitorUrlPatternChanged(visitorUrlPattern: VisitorUrlPattern) {
                buildVisitorUrl(visitorUrlPattern)?.let { visitorUrl ->
                    notifyUserUrlChanged(visitorUrl)
                }
            }
        })
    }

    private fun notifyUserUrlChanged(visitorUrl: URL) {
        userListeners.forEach {
            it.onUrlChanged(visitorUrl)
        }
    }

    private fun notifySessionUrlChanged(sessionUrl: URL) {
        sessionListeners.forEach {
            it.onUrlChanged(sessionUrl)
        }
    }

    private fun doNothing() {}

    /**
     * Saved by closeSession and read by resumeOrCreateSession. recordIndex is already the index of
     * the next record, and lastRunEndTimestamp is the close time checked against sessionTimeout.
     */
    data class SessionContinuationBundle(
        val sessionId: String,
        val recordIndex: Int,
        val startTimestamp: Long,
        val lastRunEndTimestamp: Long,
        val reason: CloseReason
    )

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance and outlives any single handler
         * while the class stays loaded.
         */
        @Deprecated("Rebuild to store in mutable object")
        private var lastContinuation: SessionContinuationBundle? = null
    }
}
