package com.privifen.tv.crypto

/** An AES-GCM message: the 12-byte nonce and the ciphertext with its 16-byte tag. */
class EncryptedPayload(val nonce: ByteArray, val ciphertext: ByteArray)
