// Stand-in for the maker's library.
package com.cisco.android.common.id

import java.security.SecureRandom

object NanoId {

    private const val ALPHABET = "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val random = SecureRandom()

    fun generate(): String = String(CharArray(21) { ALPHABET[random.nextInt(ALPHABET.length)] })
}
