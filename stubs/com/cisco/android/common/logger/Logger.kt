// Stand-in for the maker's library.
package com.cisco.android.common.logger

import android.util.Log

object Logger {

    fun v(aspect: Long, tag: String, message: () -> String) = Log.v(tag, message())

    fun d(aspect: Long, tag: String, message: () -> String) = Log.d(tag, message())

    fun i(aspect: Long, tag: String, message: () -> String) = Log.i(tag, message())

    fun w(aspect: Long, tag: String, message: () -> String) = Log.w(tag, message())
}
