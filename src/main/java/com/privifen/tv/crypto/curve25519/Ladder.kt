package com.privifen.tv.crypto.curve25519

/** An edwards25519 point in extended coordinates with T kept as the product u * v. */
class Ladder {
    @JvmField val x = IntArray(10)
    @JvmField val y = IntArray(10)
    @JvmField val z = IntArray(10)
    @JvmField val u = IntArray(10)
    @JvmField val v = IntArray(10)
}
