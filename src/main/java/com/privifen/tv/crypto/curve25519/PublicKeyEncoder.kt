package com.privifen.tv.crypto.curve25519

object PublicKeyEncoder {

    /** The raw 32-byte X25519 public key, as a copy, in the form a peer hands to deriveSharedSecret. */
    fun encode(bytes: ByteArray): ByteArray = bytes.copyOf()
}
