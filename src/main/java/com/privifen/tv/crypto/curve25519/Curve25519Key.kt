package com.privifen.tv.crypto.curve25519

import java.security.SecureRandom

/**
 * A 32-byte X25519 key. A private key is 32 fresh random bytes, kept unclamped; the scalar is
 * clamped wherever it is used.
 */
class Curve25519Key(val data: ByteArray) {

    constructor(random: SecureRandom) : this(ByteArray(32).also { random.nextBytes(it) })
}
