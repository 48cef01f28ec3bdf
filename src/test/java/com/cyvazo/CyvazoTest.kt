/*
 * Drives Cyvazo end to end under Robolectric with a plain Activity, checking URLs, listener calls
 * and the files written under filesDir/cyvazo/<sessionId>/<recordIndex>/. Each test gets a fresh
 * setup: the default crash handler is cleared, then Cyvazo is set up, its session is reset and
 * recording is started. Work then moves through two queues: idle advances the main looper in
 * virtual time, and awaitSessionHandler drains the SessionHandler executor. A test drains both
 * before reading files. Record contents are checked with substring and regex matches on the stored
 * JSON rather than with parsed fields.
 */
package com.cyvazo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.*
import com.cyvazo.android.core.api.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class CyvazoTest {

    private val application = RuntimeEnvironment.getApplication()
    private val configuration get() = Cyvazo.configurationHandler
    private lateinit var controller: ActivityController<Activity>

    @Before
    fun setUp() {
        // With no default handler, the wrapper installed by setup has nothing to forward to. The
        // crash test's direct call therefore only reaches onCrash, and wrappers from earlier tests
        // are not chained.
        Thread.setDefaultUncaughtExceptionHandler(null)
        Cyvazo.setup(application)
        // Passing false keeps the current visitor, as the reset test below asserts.
        Cyvazo.sessionStatus.resetSession(false)
        Cyvazo.start()
    }

    /**
     * idleFor runs the main-looper tasks that fall due within the given virtual seconds; with 0 it
     * runs only the tasks that are due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openActivity(): String {
        // setup() takes the activity through create, start and resume, and the resume is what
        // opens the session; the !! fails the test when no session id exists.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        return Cyvazo.sessionStatus.getSessionId()!!
    }

    private fun stop() {
        Cyvazo.stop()
        awaitSessionHandler()
    }

    private fun read(sessionId: String, recordIndex: Int, name: String = "record.json"): String {
        val file = File(application.filesDir, "cyvazo/$sessionId/$recordIndex/$name")
        // Files whose name ends in .gz are gunzipped before being read as text.
        return if (name.endsWith(".gz")) GZIPInputStream(file.inputStream()).reader().readText() else file.readText()
    }

    /**
     * Collects every "type" value, in order, from the named array of record.json and joins them
     * with ", ". For example, [{"type":"tap"},{"type":"focus"}] gives "tap, focus". A missing
     * array name throws JSONException.
     */
    private fun types(sessionId: String, recordIndex: Int, array: String) =
        Regex("\"type\":\"(\\w+)\"").findAll("${JSONObject(read(sessionId, recordIndex))[array]}")
            .joinToString { it.groupValues[1] }

    @Test
    fun resumedActivityOpensSessionAndTellsUrls() {
        val urls = ArrayList<String>()
        configuration.sessionUrlPattern.value = SessionUrlPattern("https://c.test/{visitorId}/{sessionId}")
        configuration.visitorUrlPattern.value = VisitorUrlPattern("https://c.test/{visitorId}")
        // The session listener is added before the session opens, and the user listener is added
        // after it opens.
        Cyvazo.sessionListeners += Session.Listener { urls += "$it" }
        val sessionId = openActivity()
        Cyvazo.userListeners += User.Listener { urls += "$it" }
        // The expected list shows the session URL sent again after this pattern change, and the
        // visitor URL reaching a user listener that was added only after the session opened.
        configuration.sessionUrlPattern.value = SessionUrlPattern("https://c.test/{sessionId}")

        val visitorId = configuration.findVisitorId(sessionId)
        assertEquals(listOf("$visitorId/$sessionId", "$visitorId", sessionId).map { "https://c.test/$it" }, urls)
        assertTrue("${Cyvazo.getSessionUrl(true)}".contains("/$sessionId?time="))
    }

    @Test
    @Config(qualifiers = "w321dp-h470dp")
    fun closedAppStoresRecordAndNewSessionClosesItAfterTimeout() {
        val sessionId = openActivity()
        // recreate is a configuration change, so the activity's stop and destroy carry
        // isChangingConfigurations, and the log check confirms that onAppBackground was not
        // reported.
        controller.recreate()
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("onAppBackground") })
        // A full teardown brings created to 0, which reports the app as closed and lets record 0
        // be written.
        controller.pause().stop().destroy()
        awaitSessionHandler()
        assertTrue(read(sessionId, 0).contains("\"videoSize\":{\"width\":320,\"height\":470}"))
        assertEquals("{\"start\":1}", read(sessionId, 0, "metrics.json"))
        // With a timeout of 0, the next activity opens a new session, and the old session's first
        // record shows up as closed.
        configuration.sessionTimeout.value = 0
        assertNotEquals(sessionId, openActivity())
        assertEquals(listOf(WaitingRecord(sessionId, 0, false)), Cyvazo.closedSessionRecordHandler.closedRecords)
    }

    @Test
    fun interactionsAreStoredWithTheirEventsAndTrackedByFlag() {
        // Under this tracking state, the last two assertions expect no tracked interaction events
        // and one tracked rage click.
        Cyvazo.trackingHandler.state = 5
        val sessionId = openActivity()
        val activity = controller.get()
        val fields = List(2) { EditText(activity) }
        activity.setContentView(LinearLayout(activity).apply { (fields + Button(activity)).forEach { addView(it) } })
        idle()
        // Three taps at one point follow each other within virtual milliseconds. The expected
        // interactions contain one ragetap after them, and interactionEvents contains none.
        repeat(3) { activity.tap(200f, 140f) }
        fields.forEach { it.requestFocus() }
        // stop() drains the executor, so record 0 exists before the assertions read it.
        stop()
        assertEquals("tap, tap, tap, ragetap, focus, focus, focus", types(sessionId, 0, "interactions"))
        assertEquals("tap, tap, tap, focus, focus", types(sessionId, 0, "interactionEvents"))
        assertEquals(0, Cyvazo.trackingHandler.trackedInteractionEvents.size)
        assertEquals(1, Cyvazo.trackingHandler.trackedRageClickEvents.size)
    }

    @Test
    fun recordsAreCutAtMaxDurationUntilTheRecordLimit() {
        // With a one-second cap and a limit of two records, the first idle(1) closes record 0
        // without closing the session, and the second idle(1) closes record 1 as the session's
        // last record and stops recording.
        configuration.maxRecordDuration.value = 1000
        configuration.recordLimit.value = 2
        val sessionId = openActivity()
        idle(1)
        assertTrue(read(sessionId, 0).contains("\"closingSession\":false"))
        idle(1)
        awaitSessionHandler()
        assertTrue(read(sessionId, 1).contains("\"closingSession\":true"))
        assertFalse(Cyvazo.sessionStatus.isRecording())
    }

    @Test
    fun resetSessionOpensNewSessionWithNewOrSameVisitor() {
        val sessionIds = mutableListOf(openActivity())
        // The first reset takes a new visitor and the second keeps it, which gives three session
        // ids but only two visitor ids, with sessions 1 and 2 sharing one visitor.
        for (openNewUser in listOf(true, false)) {
            Cyvazo.sessionStatus.resetSession(openNewUser)
            awaitSessionHandler()
            sessionIds += Cyvazo.sessionStatus.getSessionId()!!
        }
        assertTrue(read(sessionIds[0], 0).contains("\"closingSession\":true"))
        val visitorIds = sessionIds.map { configuration.findVisitorId(it) }
        assertEquals(listOf(3, 2), listOf(sessionIds.toSet().size, visitorIds.toSet().size))
        assertEquals(visitorIds[1], visitorIds[2])
    }

    @Test
    fun crashStoresRecordAtOnceThenSessionContinuesUntilStop() {
        // The list reference is taken before the crash, so the assertions see entries added later.
        val waitingRecords = Cyvazo.closedSessionRecordHandler.activeSessionRecordHandler.waitingRecords
        val sessionId = openActivity()
        // This calls the wrapper installed by setup directly. Because setUp cleared the earlier
        // handler, nothing else runs and the test thread survives.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error())
        assertEquals(listOf(WaitingRecord(sessionId, 0, true)), waitingRecords)
        // The crash does not end the session: reopening returns the same id, and stop later closes
        // record 1.
        assertEquals(sessionId, openActivity())
        stop()
        assertEquals(WaitingRecord(sessionId, 1, false), waitingRecords.last())
        assertFalse(Cyvazo.sessionStatus.isRecording())
    }

    @Test
    fun noRenderingModeClosesRecordAndCapturesNoFrames() {
        val sessionId = openActivity()
        // Switching the mode mid-session is expected to put no_rendering and an empty frames list
        // into record 1.
        configuration.renderingMode.value = Mode.NO_RENDERING
        idle(2)
        stop()
        assertTrue(read(sessionId, 1).contains("\"mode\":\"no_rendering\""))
        assertTrue(read(sessionId, 1, "wireframe.json.gz").contains("\"frames\":[]"))
    }

    @Test
    fun timeChangeClosesSessionAndStartsNewOne() {
        val sessionId = openActivity()
        // The broadcast is delivered on the main looper by idle(), and the session closing it
        // starts finishes on the executor.
        application.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idle()
        awaitSessionHandler()
        assertTrue(read(sessionId, 0).contains("\"closingSession\":true"))
        assertNotEquals(sessionId, Cyvazo.sessionStatus.getSessionId()!!)
    }
}
