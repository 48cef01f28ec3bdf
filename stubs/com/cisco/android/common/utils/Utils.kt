// Stand-in for the maker's library.
package com.cisco.android.common.utils

import android.os.Handler
import android.os.Looper

class MutableListObserver<T>(
    private val list: MutableList<T>,
    private val observer: Observer<T>
) : MutableList<T> by list {

    override fun add(element: T): Boolean = list.add(element).also { observer.onAdded(element) }

    fun interface Observer<T> {
        fun onAdded(element: T)
    }
}

fun runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
}
