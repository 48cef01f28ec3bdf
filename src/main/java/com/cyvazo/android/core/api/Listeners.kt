/*
 * Callbacks for session and user URL changes; as fun interfaces they accept lambdas.
 */
package com.cyvazo.android.core.api

import java.net.URL

object Session {
    fun interface Listener {
        fun onUrlChanged(url: URL)
    }
}

object User {
    fun interface Listener {
        fun onUrlChanged(url: URL)
    }
}
