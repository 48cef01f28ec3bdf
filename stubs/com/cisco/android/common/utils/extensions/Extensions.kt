// Stand-in for the maker's library.
package com.cisco.android.common.utils.extensions

import com.cisco.android.common.logger.Logger
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.zip.GZIPOutputStream

fun JSONObject.compress(): ByteArray {
    val output = ByteArrayOutputStream()
    GZIPOutputStream(output).use { it.write(toString().toByteArray()) }
    return output.toByteArray()
}

fun Any.getSimpleClassName(): String = javaClass.simpleName

operator fun <T> MutableCollection<in T>.plusAssign(element: T?) {
    if (element != null) add(element)
}

fun ExecutorService.safeSubmit(task: () -> Unit) {
    submit {
        runCatching(task).onFailure { e -> Logger.w(1L, "ExecutorService") { "safeSubmit(): task failed: $e" } }
    }
}
