/*
 * Provides the SDK's single entry point. setup builds one set of handlers and wires one
 * ConfigurationHandler, one Metrics and one ActiveSessionRecordHandler into a SessionHandler,
 * which stores recordings under filesDir/cyvazo. It then feeds SessionHandler's lifecycle
 * callbacks from three sources: counted activity lifecycle events, a chained uncaught-exception
 * handler and the system time-change broadcast. start and stop count themselves in metrics and
 * forward to newly created lifecycle callbacks. setup must run before any other member, because
 * the lateinit fields throw UninitializedPropertyAccessException until they are assigned.
 */
package com.cyvazo

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.cyvazo.android.core.api.Session
import com.cyvazo.android.core.api.User
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.storage.SessionRecordingStorage
import java.io.File
import java.net.URL

object Cyvazo {

    /**
     * These are internal so the tests in this package can reach them. A second setup call replaces
     * each of them and registers another set of lifecycle callbacks, another receiver and another
     * exception wrapper on top of the earlier ones.
     */
    internal lateinit var configurationHandler: ConfigurationHandler
    internal lateinit var metrics: Metrics
    internal lateinit var trackingHandler: TrackingHandler
    internal lateinit var closedSessionRecordHandler: ClosedSessionRecordHandler
    internal lateinit var sessionHandler: SessionHandler

    /**
     * These are getters, not stored values, so each access goes to the sessionHandler made by the
     * latest setup call.
     */
    val sessionStatus: SessionStatusProvider get() = sessionHandler
    val sessionListeners: MutableList<Session.Listener> get() = sessionHandler.getSessionListeners()
    val userListeners: MutableList<User.Listener> get() = sessionHandler.getUserListeners()

    fun setup(application: Application) {
        configurationHandler = ConfigurationHandler()
        metrics = Metrics()
        trackingHandler = TrackingHandler()
        // The active-record handler is created here, and SessionHandler reaches it through
        // closedSessionRecordHandler, so both work on the same instance.
        closedSessionRecordHandler = ClosedSessionRecordHandler(ActiveSessionRecordHandler())
        val handler = SessionHandler(
            NormalizationHandler(),
            trackingHandler,
            closedSessionRecordHandler.activeSessionRecordHandler,
            closedSessionRecordHandler,
            configurationHandler,
            SessionRecordingStorage(File(application.filesDir, "cyvazo")),
            VisitorHandler(configurationHandler),
            metrics
        )
        sessionHandler = handler

        // One callbacks object serves both the lifecycle hooks and the crash handler, while start
        // and stop below ask the handler for new callbacks on each call.
        val callbacks = handler.createLifecycleCallbacks()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // These count live activities (created minus destroyed) and visible ones (started
            // minus stopped), and only activities created after this registration are counted.
            private var created = 0
            private var started = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created++ }

            override fun onActivityStarted(activity: Activity) { started++ }

            override fun onActivityResumed(activity: Activity) = callbacks.onActivityResumed(activity)

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                // The decrement runs before the check, even during a configuration change, so the
                // count stays balanced when the recreated instance starts again. With one
                // activity, stopping it takes started from 1 to 0 and reports background unless
                // the activity is being recreated.
                if (--started == 0 && !activity.isChangingConfigurations) callbacks.onAppBackground()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                // The same rule applies to destruction: destroying the last activity reports the
                // app as closed, except when it is destroyed for recreation.
                if (--created == 0 && !activity.isChangingConfigurations) callbacks.onAppClosed()
            }
        })

        // The earlier default handler is kept so the crash is reported here first and then still
        // handed on; when there was no earlier handler, only onCrash runs.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            callbacks.onCrash(error)
            previousHandler?.uncaughtException(thread, error)
        }

        // The receiver is registered on the application context and is never unregistered. A clock
        // change ends the session only while one is recording, and the tests then see a new
        // session id.
        application.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (handler.isRecording()) {
                    handler.stopSession(CloseReason.TIME_CHANGED, ResetSessionCallback(false, handler))
                }
            }
        }, IntentFilter(Intent.ACTION_TIME_CHANGED))
    }

    fun start() {
        // The count is taken before the session starts, and the tests expect the first record's
        // metrics.json to read {"start":1}.
        metrics.count("start")
        sessionHandler.createLifecycleCallbacks().onAppStarted()
    }

    fun stop() {
        metrics.count("stop")
        sessionHandler.createLifecycleCallbacks().onRecordingStopped()
    }

    /**
     * With withCurrentTimestamp true, the URL gains a time query parameter, which the tests check
     * as ?time=; the result can be null.
     */
    fun getSessionUrl(withCurrentTimestamp: Boolean = false): URL? =
        sessionHandler.buildSessionUrl(withCurrentTimestamp = withCurrentTimestamp)

    fun getVisitorUrl(): URL? = sessionHandler.buildVisitorUrl()
}
