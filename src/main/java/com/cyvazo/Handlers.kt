/*
 * Small stateful helpers for a session: resolving visitor ids, tracking events behind flags,
 * queueing records that wait for processing, and mapping captured gestures to analytic events.
 * Records are added to ActiveSessionRecordHandler.waitingRecords. When a session starts,
 * ClosedSessionRecordHandler moves the waiting records of all other sessions into closedRecords.
 */
package com.cyvazo

import com.cisco.android.common.id.NanoId
import com.cisco.android.instrumentation.recording.interactions.model.Interaction
import com.cisco.android.instrumentation.recording.interactions.model.LegacyData
import com.cyvazo.android.analytic.automatic.model.InteractionEvent
import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.android.analytic.automatic.model.RageClickEvent
import java.util.Collections

internal class VisitorHandler(private val configurationHandler: ConfigurationHandler) {

    private var visitorId: String? = null

    /**
     * Prefers the id saved for this session, then the id cached on this handler, and only then
     * generates a new id and caches it. Sessions without a saved id therefore share one generated
     * id until reset.
     */
    fun getVisitorId(sessionId: String): String =
        findVisitorId(sessionId) ?: visitorId ?: NanoId.generate().also { visitorId = it }

    fun findVisitorId(sessionId: String): String? = configurationHandler.findVisitorId(sessionId)

    /**
     * Clears only the cached id; ids saved per session in the configuration handler stay.
     */
    fun reset() {
        visitorId = null
    }
}

internal class TrackingHandler {

    /**
     * Bit flags: 1 navigation, 2 interactions, 4 rage clicks. The value 7 enables all three, while
     * 5 keeps navigation and rage clicks but drops interactions.
     */
    var state = 7

    val trackedNavigationEvents = ArrayList<NavigationEvent>()
    val trackedInteractionEvents = ArrayList<InteractionEvent>()
    val trackedRageClickEvents = ArrayList<RageClickEvent>()

    /**
     * Read as (state and flag) == flag, so a flag with several bits passes only when all of its
     * bits are set.
     */
    fun isEnabled(flag: Int) = state and flag == flag

    fun track(event: NavigationEvent) {
        if (isEnabled(1)) trackedNavigationEvents += event
    }

    fun trackInteraction(event: InteractionEvent) {
        if (isEnabled(2)) trackedInteractionEvents += event
    }

    fun trackRageClick(event: RageClickEvent) {
        if (isEnabled(4)) trackedRageClickEvents += event
    }

    fun currentState() = state
}

internal data class WaitingRecord(val sessionId: String, val recordIndex: Int, val crashed: Boolean)

internal class ActiveSessionRecordHandler {

    /**
     * A synchronized wrapper, because records may be appended from different threads; compound
     * steps must hold the list's own lock.
     */
    val waitingRecords: MutableList<WaitingRecord> = Collections.synchronizedList(ArrayList())

    fun processRecord(sessionId: String, record: SessionRecord) {
        waitingRecords += WaitingRecord(sessionId, record.recordIndex, false)
    }

    fun storeCrashedRecord(sessionId: String, recordIndex: Int) {
        waitingRecords += WaitingRecord(sessionId, recordIndex, true)
    }
}

internal class ClosedSessionRecordHandler(val activeSessionRecordHandler: ActiveSessionRecordHandler) {

    val closedRecords = ArrayList<WaitingRecord>()

    fun onSessionStarted(sessionId: String) {
        val waitingRecords = activeSessionRecordHandler.waitingRecords
        synchronized(waitingRecords) {
            // Holding the list's lock makes the filter and the removal one step, so a record
            // appended in between is neither lost nor moved twice. Every record of another session
            // counts as closed: with records waiting for sessions A and B, starting B moves A's
            // records.
            val closed = waitingRecords.filter { it.sessionId != sessionId }
            waitingRecords -= closed.toSet()
            closedRecords += closed
        }
    }
}

internal object LegacyInteractionMapper {

    fun fromTap(tap: Interaction.Touch.Gesture.Tap, legacyData: LegacyData) =
        InteractionEvent("tap", tap.timestamp, legacyData.className, legacyData.id)

    fun fromRageTap(rageTap: Interaction.Touch.Gesture.RageTap, legacyData: LegacyData) =
        RageClickEvent(rageTap.timestamp, rageTap.count, rageTap.x, rageTap.y, legacyData.className)

    /**
     * Only gaining focus produces an event; losing focus returns null.
     */
    fun fromFocus(focus: Interaction.Focus, legacyData: LegacyData): InteractionEvent? =
        if (focus.focused) InteractionEvent("focus", focus.timestamp, legacyData.className, legacyData.id) else null
}
