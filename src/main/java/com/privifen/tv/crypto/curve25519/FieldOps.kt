package com.privifen.tv.crypto.curve25519

import org.bouncycastle.math.ec.rfc7748.X25519Field

/**
 * Arithmetic mod 2^255 - 19 on field elements of 10 limbs (26, 26, 25, 26 and 25 bits, twice),
 * handed on to Bouncy Castle's X25519Field. Masks are -1 for true and 0 for false.
 */
object FieldOps {

    @JvmStatic fun copy(srcOff: Int, dstOff: Int, src: IntArray, dst: IntArray) = X25519Field.copy(src, srcOff, dst, dstOff)

    @JvmStatic fun one(z: IntArray) = X25519Field.one(z)

    @JvmStatic fun add(x: IntArray, y: IntArray, z: IntArray) = X25519Field.add(x, y, z)

    @JvmStatic fun sub(x: IntArray, y: IntArray, z: IntArray) = X25519Field.sub(x, y, z)

    /** sum = x + y and difference = x - y; the outputs may be the inputs. */
    @JvmStatic fun apm(x: IntArray, y: IntArray, sum: IntArray, difference: IntArray) = X25519Field.apm(x, y, sum, difference)

    @JvmStatic fun mul(x: IntArray, y: IntArray, z: IntArray) = X25519Field.mul(x, y, z)

    /** z = x * (A + 2) / 4 = x * 121666, the constant of the Montgomery ladder. */
    @JvmStatic fun mulA24(x: IntArray, z: IntArray) = X25519Field.mul(x, 121666, z)

    @JvmStatic fun sqr(x: IntArray, z: IntArray) = X25519Field.sqr(x, z)

    @JvmStatic fun inv(x: IntArray, z: IntArray) = X25519Field.inv(x, z)

    /** Reduces z to its canonical form below 2^255 - 19. */
    @JvmStatic fun normalize(z: IntArray) = X25519Field.normalize(z)

    @JvmStatic fun isZero(x: IntArray): Int = X25519Field.isZero(x)

    /** Copies the 10 limbs at table[offset] into dst when cond is -1; leaves dst as it is when cond is 0. */
    @JvmStatic fun cmov(cond: Int, offset: Int, table: IntArray, dst: IntArray) = X25519Field.cmov(cond, table, offset, dst, 0)

    /** Negates z when flag is 1. */
    @JvmStatic fun cnegate(z: IntArray, flag: Int) = X25519Field.cnegate(flag, z)

    /** Swaps a and b when flag is 1. */
    @JvmStatic fun cswap(flag: Int, a: IntArray, b: IntArray) = X25519Field.cswap(flag, a, b)

    /** Writes the 5 limbs at limbOffset (128 bits) as 16 little-endian bytes at byteOffset. */
    @JvmStatic fun encode128(limbOffset: Int, byteOffset: Int, bytes: ByteArray, limbs: IntArray) {
        val x0 = limbs[limbOffset]
        val x1 = limbs[limbOffset + 1]
        val x2 = limbs[limbOffset + 2]
        val x3 = limbs[limbOffset + 3]
        val x4 = limbs[limbOffset + 4]
        encode32(x0 or (x1 shl 26), bytes, byteOffset)
        encode32((x1 ushr 6) or (x2 shl 20), bytes, byteOffset + 4)
        encode32((x2 ushr 12) or (x3 shl 13), bytes, byteOffset + 8)
        encode32((x3 ushr 19) or (x4 shl 7), bytes, byteOffset + 12)
    }

    /** Reads 16 little-endian bytes at byteOffset into the 5 limbs at limbOffset. */
    @JvmStatic fun decode128(byteOffset: Int, limbOffset: Int, bytes: ByteArray, limbs: IntArray) {
        val t0 = decode32(bytes, byteOffset)
        val t1 = decode32(bytes, byteOffset + 4)
        val t2 = decode32(bytes, byteOffset + 8)
        val t3 = decode32(bytes, byteOffset + 12)
        limbs[limbOffset] = t0 and 0x3FFFFFF
        limbs[limbOffset + 1] = ((t1 shl 6) or (t0 ushr 26)) and 0x3FFFFFF
        limbs[limbOffset + 2] = ((t2 shl 12) or (t1 ushr 20)) and 0x1FFFFFF
        limbs[limbOffset + 3] = ((t3 shl 19) or (t2 ushr 13)) and 0x3FFFFFF
        limbs[limbOffset + 4] = t3 ushr 7
    }

    private fun encode32(n: Int, bytes: ByteArray, off: Int) {
        for (i in 0 until 4) {
            bytes[off + i] = (n ushr (8 * i)).toByte()
        }
    }

    private fun decode32(bytes: ByteArray, off: Int): Int {
        var n = 0
        for (i in 0 until 4) {
            n = n or ((bytes[off + i].toInt() and 0xFF) shl (8 * i))
        }
        return n
    }
}
