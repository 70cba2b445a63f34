package com.privifen.tv.crypto.curve25519

/** The point that the comb and the tables accumulate into, in extended coordinates with T kept as u * v. */
class AccumPoint {
    @JvmField val x = IntArray(10)
    @JvmField val y = IntArray(10)
    @JvmField val z = IntArray(10)
    @JvmField val u = IntArray(10)
    @JvmField val v = IntArray(10)
}
