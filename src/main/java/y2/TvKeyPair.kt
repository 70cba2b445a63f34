package y2

import B2.Curve25519Key

class TvKeyPair {
    lateinit var publicKey: Curve25519Key
    lateinit var privateKey: Curve25519Key
}
