package com.privifen.tv.crypto.curve25519

/** Scratch field elements for Curve25519.pointAdd. */
class FieldCtx(kind: Int, flag: Boolean) {
    lateinit var r0: IntArray
    lateinit var r1: IntArray
}
