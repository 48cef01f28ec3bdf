/*
 * Models a session and its current record, writes a record as JSON, and tracks screen orientation
 * and video size for it. create builds the first record and createNext continues from the previous
 * one. While active, a record collects orientation changes, interactions and events. It is then
 * closed with its end time and tracking state, and toJSONObject serializes it. OrientationUpdate
 * adds orientation changes to the record the session handler finds, and NormalizationHandler
 * adjusts its video size.
 */
package com.cyvazo

import android.app.Activity
import android.content.res.Configuration
import com.cyvazo.android.analytic.automatic.model.InteractionEvent
import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.android.analytic.automatic.model.RageClickEvent
import org.json.JSONArray
import org.json.JSONObject

internal class SessionData(val id: String, var record: SessionRecord?, val startTimestamp: Long) {

    var recordIndex: Int? = record?.recordIndex

    /**
     * The count is the index plus one: index 3 gives 4, and a session with no index yet gives 0.
     */
    val recordCount get() = recordIndex?.plus(1) ?: 0
}

internal class SessionRecord private constructor(
    val recordIndex: Int,
    val sessionStartTimestamp: Long,
    val startTimestamp: Long,
    val maxRecordDuration: Long,
    val framerate: Int,
    val recordMode: String,
    orientation: Orientation,
    val navigationEvent: NavigationEvent?,
    var videoSize: VideoSize = VideoSizes.undefined()
) {

    /**
     * Starts with the record's initial orientation, so the list is never empty and createNext can
     * read its last entry.
     */
    val orientationChanges = mutableListOf(OrientationChange(startTimestamp, orientation))
    var interactions = JSONArray()
    val interactionEvents = ArrayList<InteractionEvent>()
    val rageClickEvents = ArrayList<RageClickEvent>()

    private var closingSession = false
    private var closeTimestamp = 0L
    private var trackingState = 0

    /**
     * Call this before toJSONObject; until then end is 0, and closingSession and trackingState
     * keep their defaults.
     */
    fun close(closingSession: Boolean, closeTimestamp: Long, trackingState: Int) {
        this.closingSession = closingSession
        this.closeTimestamp = closeTimestamp
        this.trackingState = trackingState
    }

    /**
     * Duration is end minus start, so a record started at 1000 and closed at 61000 reports 60000.
     * A null navigation event makes org.json leave out the navigation key.
     */
    fun toJSONObject(): JSONObject {
        val orientations = orientationChanges.map { change ->
            JSONObject().put("timestamp", change.timestamp).put("orientation", change.orientation)
        }
        return JSONObject()
            .put("index", recordIndex)
            .put("sessionStart", sessionStartTimestamp)
            .put("start", startTimestamp)
            .put("end", closeTimestamp)
            .put("duration", closeTimestamp - startTimestamp)
            .put("maxDuration", maxRecordDuration)
            .put("closingSession", closingSession)
            .put("framerate", framerate)
            .put("mode", recordMode)
            .put("orientations", JSONArray(orientations))
            .put("videoSize", JSONObject().put("width", videoSize.width).put("height", videoSize.height))
            .put("interactions", interactions)
            .put("navigation", navigationEvent?.toJSONObject())
            .put("interactionEvents", JSONArray(interactionEvents.map { it.toJSONObject() }))
            .put("rageClickEvents", JSONArray(rageClickEvents.map { it.toJSONObject() }))
            .put("trackingState", trackingState)
    }

    companion object {

        /**
         * Takes the current wall-clock time as the record start and uses an undefined 0 by 0 video
         * size.
         */
        fun create(
            recordIndex: Int,
            sessionStartTimestamp: Long,
            maxRecordDuration: Long,
            framerate: Int,
            orientation: Orientation,
            navigationEvent: NavigationEvent?,
            recordMode: String
        ) = SessionRecord(
            recordIndex, sessionStartTimestamp, System.currentTimeMillis(), maxRecordDuration, framerate, recordMode,
            orientation, navigationEvent
        )

        /**
         * Continues the session with the previous record's session start, last orientation and
         * video size, and no navigation event.
         */
        fun createNext(
            recordIndex: Int,
            maxRecordDuration: Long,
            framerate: Int,
            previousRecord: SessionRecord,
            recordMode: String,
            startTimestamp: Long
        ) = SessionRecord(
            recordIndex, previousRecord.sessionStartTimestamp, startTimestamp, maxRecordDuration, framerate, recordMode,
            previousRecord.orientationChanges.last().orientation, null, previousRecord.videoSize
        )
    }
}

internal class OrientationChange(val timestamp: Long, val orientation: Orientation)

internal data class VideoSize(val width: Int, val height: Int)

internal object VideoSizes {
    fun undefined() = VideoSize(0, 0)
}

internal class NormalizationHandler {

    /**
     * Rounds each side down to an even number, so 1081 by 721 becomes 1080 by 720; even sizes stay
     * the same.
     */
    fun normalize(record: SessionRecord) {
        val size = record.videoSize
        record.videoSize = VideoSize(size.width / 2 * 2, size.height / 2 * 2)
    }
}

internal enum class Orientation { PORTRAIT, LANDSCAPE }

internal object OrientationTracker {

    /**
     * Any other configuration value, including undefined, gives null.
     */
    fun getOrientation(activity: Activity): Orientation? {
        return when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> null
        }
    }

    fun track(activity: Activity, onReady: () -> Unit) {
        // The callback runs later on the UI thread through the decor view's message queue.
        activity.window.decorView.post(onReady)
    }
}

internal class OrientationUpdate(private val sessionHandler: SessionHandler) : () -> Unit {

    override fun invoke() {
        // Returns without change when there is no activity, the orientation is unknown, or there
        // is no current record.
        val orientation = sessionHandler.getActivity()?.let { OrientationTracker.getOrientation(it) } ?: return
        val record = sessionHandler.findRecord() ?: return

        // Adds an entry only when the orientation differs from the last one, so repeated calls do
        // not duplicate it.
        if (record.orientationChanges.lastOrNull()?.orientation != orientation) {
            record.orientationChanges += OrientationChange(System.currentTimeMillis(), orientation)
        }
    }
}
