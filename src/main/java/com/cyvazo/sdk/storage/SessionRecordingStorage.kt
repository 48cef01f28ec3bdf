/*
 * Writes a record's JSON, its metrics and its wireframe bytes as separate files, with one
 * directory for each session and record index.
 */
package com.cyvazo.sdk.storage

import java.io.File

internal interface ISessionRecordingStorage {
    fun writeRecord(sessionId: String, recordIndex: Int, record: String)
    fun writeMetrics(sessionId: String, recordIndex: Int, metrics: String)
    fun writeWireframe(sessionId: String, recordIndex: Int, wireframe: ByteArray)
}

internal class SessionRecordingStorage(private val root: File) : ISessionRecordingStorage {

    override fun writeRecord(sessionId: String, recordIndex: Int, record: String) =
        file(sessionId, recordIndex, "record.json").writeText(record)

    override fun writeMetrics(sessionId: String, recordIndex: Int, metrics: String) =
        file(sessionId, recordIndex, "metrics.json").writeText(metrics)

    override fun writeWireframe(sessionId: String, recordIndex: Int, wireframe: ByteArray) =
        file(sessionId, recordIndex, "wireframe.json.gz").writeBytes(wireframe)

    /**
     * Builds root/sessionId/recordIndex/name, so session s1 with index 3 writes s1/3/record.json
     * under root. mkdirs creates any missing directories on each call, and a write replaces an
     * existing file.
     */
    private fun file(sessionId: String, recordIndex: Int, name: String): File =
        File(root, "$sessionId/$recordIndex").apply { mkdirs() }.resolve(name)
}
