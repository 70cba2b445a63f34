package com.privifen.tv.crypto.curve25519

/** A table point (x, y) stored as (y + x) / 2, (y - x) / 2 and x * y * d. */
class PrecompEntry(kind: Int) {
    @JvmField val ypxH = IntArray(10)
    @JvmField val ymxH = IntArray(10)
    @JvmField val xyd = IntArray(10)
}
