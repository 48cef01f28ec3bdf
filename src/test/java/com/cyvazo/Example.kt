/*
 * Runs the SDK once as a walkthrough: it sets URL patterns, prints the session URL, taps, lets
 * three virtual seconds pass, closes the app, then prints each stored file's size and the start of
 * record.json. The file also holds the tap and awaitSessionHandler helpers that CyvazoTest uses.
 */
package com.cyvazo

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import com.cyvazo.android.core.api.Session
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        Cyvazo.setup(application)
        val configuration = Cyvazo.configurationHandler
        configuration.sessionUrlPattern.value = SessionUrlPattern("https://app.cyvazo.com/{visitorId}/{sessionId}")
        configuration.visitorUrlPattern.value = VisitorUrlPattern("https://app.cyvazo.com/{visitorId}")
        Cyvazo.sessionListeners += Session.Listener { url -> println("session URL: $url") }
        Cyvazo.start()

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.get().tap(100f, 100f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The directory is resolved before teardown, while the session id is still known.
        val sessionDir = File(application.filesDir, "cyvazo/${Cyvazo.sessionStatus.getSessionId()}")
        controller.pause().stop().destroy()
        awaitSessionHandler()

        sessionDir.walk().filter { it.isFile }.forEach { println("${it.relativeTo(sessionDir)}: ${it.length()} bytes") }
        println(File(sessionDir, "0/record.json").readText().take(300))
    }
}

/**
 * Sends DOWN then UP at the same point, both timed 0, so the press has zero duration. The decor
 * view hands the events to the window callback, where a touch wrapper can see them.
 */
fun Activity.tap(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
    window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
}

/**
 * Reads SessionHandler's private executor field by reflection, so renaming that field or changing
 * its type breaks every test that calls this.
 */
fun awaitSessionHandler() {
    val executor = SessionHandler::class.java.getDeclaredField("executor")
        .apply { isAccessible = true }.get(Cyvazo.sessionHandler) as ThreadPoolExecutor
    // Waits up to 10 seconds for an empty task and throws TimeoutException if it does not run.
    executor.submit {}.get(10, TimeUnit.SECONDS)
    // Polls for up to 1000 × 10 ms, which is 10 seconds in total, until no task is running, then
    // runs the main-looper work those tasks posted.
    repeat(1000) { if (executor.activeCount > 0) Thread.sleep(10) }
    shadowOf(Looper.getMainLooper()).idle()
}
