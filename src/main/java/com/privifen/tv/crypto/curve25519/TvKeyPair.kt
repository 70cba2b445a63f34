package com.privifen.tv.crypto.curve25519

class TvKeyPair {
    lateinit var publicKey: Curve25519Key
    lateinit var privateKey: Curve25519Key
}
