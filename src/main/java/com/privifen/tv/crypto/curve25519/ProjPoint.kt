package com.privifen.tv.crypto.curve25519

/** An edwards25519 point in extended coordinates: x = X/Z, y = Y/Z and T = XY/Z. */
class ProjPoint(kind: Int) {
    @JvmField val x = IntArray(10)
    @JvmField val y = IntArray(10)
    @JvmField val z = IntArray(10)
    @JvmField val t = IntArray(10)
}
