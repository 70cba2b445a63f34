package com.privifen.tv.crypto.curve25519

class CurveState

object CurveStates {
    val current: ThreadLocal<CurveState> = ThreadLocal.withInitial { CurveState() }
}
