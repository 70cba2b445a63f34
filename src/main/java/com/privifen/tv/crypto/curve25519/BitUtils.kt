package com.privifen.tv.crypto.curve25519

object BitUtils {

    /** Swaps the bits of x selected by mask with the bits shift places above them. */
    fun bitPermuteStep(x: Int, mask: Int, shift: Int): Int {
        val t = (x xor (x ushr shift)) and mask
        return x xor t xor (t shl shift)
    }
}
