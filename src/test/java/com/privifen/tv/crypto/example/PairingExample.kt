package com.privifen.tv.crypto.example

import com.privifen.tv.crypto.TvCrypto

/** Pairs a TV side and a phone side, sends the message given on the command line from the phone and prints what the TV read. */
fun main(args: Array<String>) {
    val message = args.joinToString(" ").ifEmpty { "hello from the phone" }
    val tv = TvCrypto()
    val phone = TvCrypto()
    println("TV fingerprint:    " + tv.getPublicKeyFingerprint())
    println("Phone fingerprint: " + phone.getPublicKeyFingerprint())

    tv.deriveSharedSecret(phone.publicKey)
    phone.deriveSharedSecret(tv.publicKey)

    val payload = phone.encrypt(message.toByteArray(Charsets.UTF_8))
    val read = tv.decrypt(payload.nonce, payload.ciphertext)
    println("TV read: " + String(read, Charsets.UTF_8))
}
