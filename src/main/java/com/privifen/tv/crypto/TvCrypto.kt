/*
 * Generates an X25519 key pair for this device, derives an AES key from a peer's public key, and
 * uses that key to encrypt and decrypt payloads with AES-GCM. The public key is computed from the
 * clamped private scalar by a signed comb multiplication on the Edwards form of Curve25519, using
 * base-point tables built once under a shared lock, and is then mapped to the Montgomery
 * u-coordinate. deriveSharedSecret runs a Montgomery ladder on the peer's u-coordinate, feeds the
 * 32-byte result through HKDF-SHA256 and keeps the output in derivedKey. encrypt and decrypt need
 * that key and throw until deriveSharedSecret has succeeded, and reset throws it away again.
 */
package com.privifen.tv.crypto

import com.privifen.tv.crypto.curve25519.AccumPoint
import com.privifen.tv.crypto.curve25519.BitUtils
import com.privifen.tv.crypto.curve25519.Curve25519
import com.privifen.tv.crypto.curve25519.Curve25519Key
import com.privifen.tv.crypto.curve25519.CurveStates
import com.privifen.tv.crypto.curve25519.FieldCtx
import com.privifen.tv.crypto.curve25519.FieldOps
import com.privifen.tv.crypto.curve25519.PrecompEntry
import com.privifen.tv.crypto.curve25519.ProjPoint
import com.privifen.tv.crypto.curve25519.PublicKeyEncoder
import com.privifen.tv.crypto.curve25519.TvKeyPair

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each instance makes its own key pair when it is constructed, so a new instance has a new
 * identity. Pairing state sits only in derivedKey.
 */
class TvCrypto {

    /**
     * Fixed for the life of the instance. publicKey and getPublicKeyFingerprint read its public
     * half, and deriveSharedSecret reads its private half.
     */
    private val keyPair: TvKeyPair
    /**
     * Null until deriveSharedSecret succeeds, and null again after reset. A later successful call
     * replaces it.
     */
    private var derivedKey: ByteArray? = null

    init {
        keyPair = generateKeyPair()
    }

    /**
     * Computes the public key as the clamped scalar times the base point, checks that the result
     * is on the curve, and returns it as 32 encoded bytes of the Montgomery u-coordinate, together
     * with the unclamped random private key.
     */
    private fun generateKeyPair(): TvKeyPair {
        val random = SecureRandom()
        CurveStates.current.get()
        val privateKey = Curve25519Key(random)
        val publicKeyBytes = ByteArray(32)
        val privateKeyData = privateKey.data
        val pubY = IntArray(10)
        val pubZ = IntArray(10)

        // Clamp the private scalar
        val clamped = ByteArray(32)
        System.arraycopy(privateKeyData, 0, clamped, 0, 32)
        // Clears the low three bits, so the scalar is a multiple of 8.
        clamped[0] = (clamped[0].toInt() and 0xF8).toByte()
        // Clears bit 255 and sets bit 254. The same clamp is applied to the words in
        // deriveSharedSecret, so both paths use the same scalar.
        clamped[31] = ((clamped[31].toInt() and 0x7F) or 0x40).toByte()

        val accum = AccumPoint()

        // Base-point tables are built once and shared
        synchronized(Curve25519.PRECOMP_LOCK) {
            // The null check sits inside the lock, so only the first caller builds the tables and
            // later callers reuse them. PRECOMP_BASE_COMB is assigned last, so it is the only
            // field that is tested.
            if (Curve25519.PRECOMP_BASE_COMB == null) {
                // Layout: 0..15 are multiples of B, 16..31 are multiples of B128, and 32..95 are
                // eight comb blocks of eight entries each.
                val points = arrayOfNulls<ProjPoint>(96)
                val temp = FieldCtx(7, false)
                temp.r0 = IntArray(10)
                temp.r1 = IntArray(10)

                val bx = IntArray(10)
                val by = IntArray(10)
                FieldOps.copy(0, 0, Curve25519.B_X, bx)
                FieldOps.copy(0, 0, Curve25519.B_Y, by)
                val base = ProjPoint(3)
                points[0] = base
                FieldOps.copy(0, 0, bx, base.x)
                FieldOps.copy(0, 0, by, base.y)
                FieldOps.one(base.z)
                FieldOps.mul(bx, by, base.t)
                val baseDouble = ProjPoint(3)
                val first = points[0]
                Curve25519.pointAdd(first, first, baseDouble, temp)
                // points[i] = points[i-1] + 2B, so the entries are the odd multiples B, 3B, 5B,
                // ..., 31B.
                for (i in 1 until 16) {
                    val previous = points[i - 1]
                    val next = ProjPoint(3)
                    points[i] = next
                    Curve25519.pointAdd(previous, baseDouble, next, temp)
                }

                val b128x = IntArray(10)
                val b128y = IntArray(10)
                FieldOps.copy(0, 0, Curve25519.B128_X, b128x)
                FieldOps.copy(0, 0, Curve25519.B128_Y, b128y)
                val base128 = ProjPoint(3)
                points[16] = base128
                FieldOps.copy(0, 0, b128x, base128.x)
                FieldOps.copy(0, 0, b128y, base128.y)
                FieldOps.one(base128.z)
                FieldOps.mul(b128x, b128y, base128.t)
                val base128Double = ProjPoint(3)
                val first128 = points[16]
                Curve25519.pointAdd(first128, first128, base128Double, temp)
                // Same odd-multiple chain for B128, stored at 16..31. points[i + 15] is the entry
                // just before points[16 + i].
                for (i in 1 until 16) {
                    val previous = points[i + 15]
                    val next = ProjPoint(3)
                    points[16 + i] = next
                    Curve25519.pointAdd(previous, base128Double, next, temp)
                }

                val accumulator = AccumPoint()
                val accumX = accumulator.x
                val accumY = accumulator.y
                FieldOps.copy(0, 0, Curve25519.B_X, accumX)
                FieldOps.copy(0, 0, Curve25519.B_Y, accumY)
                FieldOps.one(accumulator.z)
                FieldOps.copy(0, 0, accumX, accumulator.u)
                FieldOps.copy(0, 0, accumY, accumulator.v)
                val doubles = Array(4) { ProjPoint(3) }
                val scratch = ProjPoint(3)
                var index = 32
                // Each block takes four tooth points from the running accumulator, with eight
                // doublings between teeth. Each tooth contributes to the block sum, and twice its
                // value is kept in doubles[tooth].
                for (block in 0 until 8) {
                    val next = index + 1
                    val sum = ProjPoint(3)
                    points[index] = sum
                    for (tooth in 0 until 4) {
                        if (tooth == 0) {
                            Curve25519.pointCopy(accumulator, sum)
                        } else {
                            Curve25519.pointCopy(accumulator, scratch)
                            Curve25519.pointAdd(sum, scratch, sum, temp)
                        }
                        Curve25519.pointDouble(accumulator)
                        Curve25519.pointCopy(accumulator, doubles[tooth])
                        // block + tooth equals 10 only at block 7, tooth 3. That is the final
                        // tooth, and nothing later reads the accumulator after it.
                        if (block + tooth != 10) {
                            for (k in 1 until 8) {
                                Curve25519.pointDouble(accumulator)
                            }
                        }
                    }
                    // Negating x and t turns the sum S into −S. This is entry 0 of the block, with
                    // all four teeth negative.
                    val sumX = sum.x
                    for (k in 0 until 10) {
                        sumX[k] = -sumX[k]
                    }
                    val sumT = sum.t
                    for (k in 0 until 10) {
                        sumT[k] = -sumT[k]
                    }
                    index = next
                    // Levels add 1, 2 and then 4 entries, each built as an earlier entry plus
                    // doubles[level]. This gives 8 entries, where entry a = −S plus twice the
                    // teeth chosen by the bits of a. For example, a = 5 (binary 101) gives P0 − P1
                    // + P2 − P3.
                    for (level in 0 until 3) {
                        val size = 1 shl level
                        var j = 0
                        while (j < size) {
                            val point = ProjPoint(3)
                            points[index] = point
                            Curve25519.pointAdd(points[index - size], doubles[level], point, temp)
                            j++
                            index++
                        }
                    }
                }
                // After this call each z holds the inverted value, so multiplying x and y by z
                // below gives affine coordinates.
                Curve25519.invertZs(points)

                // The entries store y+x, y−x and xy·C_D4, taken from the affine odd multiples of
                // B.
                Curve25519.PRECOMP_BASE_WNAF = arrayOfNulls<PrecompEntry>(16)
                for (k in 0 until 16) {
                    val point = points[k]!!
                    val entry = PrecompEntry(3)
                    Curve25519.PRECOMP_BASE_WNAF[k] = entry
                    val px = point.x
                    val py = point.y
                    val pz = point.z
                    FieldOps.mul(px, pz, px)
                    FieldOps.mul(py, pz, py)
                    FieldOps.apm(py, px, entry.ypxH, entry.ymxH)
                    FieldOps.mul(px, py, entry.xyd)
                    val xyd = entry.xyd
                    FieldOps.mul(xyd, Curve25519.C_D4, xyd)
                    FieldOps.normalize(entry.ymxH)
                    FieldOps.normalize(entry.ypxH)
                    FieldOps.normalize(entry.xyd)
                }

                Curve25519.PRECOMP_BASE128_WNAF = arrayOfNulls<PrecompEntry>(16)
                for (k in 0 until 16) {
                    val point = points[16 + k]!!
                    val entry = PrecompEntry(3)
                    Curve25519.PRECOMP_BASE128_WNAF[k] = entry
                    val px = point.x
                    val py = point.y
                    val pz = point.z
                    FieldOps.mul(px, pz, px)
                    FieldOps.mul(py, pz, py)
                    FieldOps.apm(py, px, entry.ypxH, entry.ymxH)
                    FieldOps.mul(px, py, entry.xyd)
                    val xyd = entry.xyd
                    FieldOps.mul(xyd, Curve25519.C_D4, xyd)
                    FieldOps.normalize(entry.ymxH)
                    FieldOps.normalize(entry.ypxH)
                    FieldOps.normalize(entry.xyd)
                }

                // 64 comb entries times 3 field elements times 10 limbs gives 1920 ints. Each
                // entry takes 30 ints, in the order y−x, y+x, xy·C_D4.
                Curve25519.PRECOMP_BASE_COMB = IntArray(1920)
                val ymx = IntArray(10)
                val ypx = IntArray(10)
                val xyd = IntArray(10)
                var offset = 0
                for (k in 32 until 96) {
                    val point = points[k]!!
                    val px = point.x
                    val py = point.y
                    val pz = point.z
                    FieldOps.mul(px, pz, px)
                    FieldOps.mul(py, pz, py)
                    FieldOps.apm(py, px, ypx, ymx)
                    FieldOps.mul(px, py, xyd)
                    FieldOps.mul(xyd, Curve25519.C_D4, xyd)
                    FieldOps.normalize(ymx)
                    FieldOps.normalize(ypx)
                    FieldOps.normalize(xyd)
                    FieldOps.copy(0, offset, ymx, Curve25519.PRECOMP_BASE_COMB)
                    FieldOps.copy(0, offset + 10, ypx, Curve25519.PRECOMP_BASE_COMB)
                    FieldOps.copy(0, offset + 20, xyd, Curve25519.PRECOMP_BASE_COMB)
                    offset += 30
                }
            }
        }

        // Decode the clamped scalar (little-endian)
        val scalar = IntArray(8)
        for (i in 0 until 8) {
            val off = i * 4
            // The top byte is not masked, but shl 24 drops its sign-extension bits, so the result
            // matches the masked form.
            scalar[i] = (clamped[off].toInt() and 0xFF) or
                    ((clamped[off + 1].toInt() and 0xFF) shl 8) or
                    ((clamped[off + 2].toInt() and 0xFF) shl 16) or
                    (clamped[off + 3].toInt() shl 24)
        }

        // Make the scalar odd by adding the group order, then halve it
        val order = Curve25519.ORDER
        // The mask is all ones when the scalar is even and zero when it is odd. For example,
        // scalar[0] = 8 gives inv() and 1 = 1, negated to 0xFFFFFFFF, so ORDER is added. The group
        // order is odd, so the sum is odd either way.
        val mask = (-(scalar[0].inv() and 1)).toLong() and 0xFFFFFFFFL
        var carry = 0L
        for (i in 0 until 8) {
            val sum = (scalar[i].toLong() and 0xFFFFFFFFL) + (order[i].toLong() and mask) + carry
            scalar[i] = sum.toInt()
            carry = sum ushr 32
        }
        var word = 8
        var high = 1
        // Shifts the 256-bit value right by one bit, from the top word down. Each word takes the
        // low bit of the word above it, and the top word takes a 1 from the initial value of high.
        while (--word >= 0) {
            val current = scalar[word]
            scalar[word] = (current ushr 1) or (high shl 31)
            high = current
        }
        for (i in 0 until 8) {
            // Reorders the bits inside each word to match the 4-bit window layout read by the comb
            // loop below.
            scalar[i] = BitUtils.bitPermuteStep(BitUtils.bitPermuteStep(BitUtils.bitPermuteStep(BitUtils.bitPermuteStep(scalar[i],
                    0x00AA00AA, 7), 0x0000CCCC, 14), 0x00F000F0, 4), 0x0000FF00, 8)
        }

        // Fixed-base comb multiplication
        val ymx = IntArray(10)
        val ypx = IntArray(10)
        val xyd = IntArray(10)
        val t = IntArray(10)
        val accX = accum.x
        val accY = accum.y
        val accZ = accum.z
        val accU = accum.u
        val accV = accum.v
        // X=0, Y=1, Z=1, U=0, V=1 is the neutral point (0, 1), with T = U·V = 0.
        for (i in 0 until 10) {
            accX[i] = 0
        }
        FieldOps.one(accY)
        FieldOps.one(accZ)
        for (i in 0 until 10) {
            accU[i] = 0
        }
        FieldOps.one(accV)
        // Shift runs 28, 24, ..., 0. That is 8 rounds of 8 block lookups, with one doubling
        // between rounds and 7 doublings in total.
        var shift = 28
        var sign = 0
        while (true) {
            var block = 0
            while (block < 8) {
                val window = scalar[block] ushr shift
                val negative = (window ushr 3) and 1
                // Bit 3 of the window is its sign, and the low three bits pick the entry,
                // complemented when the sign is set. For example, nibble 1010 gives negative = 1
                // and absolute = 0101 = 5.
                val absolute = (window xor -negative) and 7
                var offset = block * 240
                for (k in 0 until 8) {
                    // cond is −1 only when k equals absolute (0 − 1 shifted right is −1), and 0
                    // otherwise. Every entry is read, so the memory access pattern does not depend
                    // on the scalar.
                    val cond = ((k xor absolute) - 1) shr 31
                    FieldOps.cmov(cond, offset, Curve25519.PRECOMP_BASE_COMB, ymx)
                    FieldOps.cmov(cond, offset + 10, Curve25519.PRECOMP_BASE_COMB, ypx)
                    FieldOps.cmov(cond, offset + 20, Curve25519.PRECOMP_BASE_COMB, xyd)
                    offset += 30
                }
                // The sign is applied lazily. accX and accU are negated only when the new digit's
                // sign differs from the previous one, and the final sign is undone after the loop.
                val flip = sign xor negative
                FieldOps.cnegate(accX, flip)
                FieldOps.cnegate(accU, flip)
                // Mixed addition of the accumulator with the affine entry in extended coordinates.
                // (Y−X) and (Y+X) are multiplied by the stored y−x and y+x, and T = U·V is
                // multiplied by xy·C_D4.
                FieldOps.apm(accY, accX, accY, accX)
                FieldOps.mul(accX, ymx, accX)
                FieldOps.mul(accY, ypx, accY)
                FieldOps.mul(accU, accV, t)
                FieldOps.mul(t, xyd, t)
                FieldOps.apm(accY, accX, accV, accU)
                FieldOps.apm(accZ, t, accY, accX)
                FieldOps.mul(accX, accY, accZ)
                FieldOps.mul(accX, accU, accX)
                FieldOps.mul(accY, accV, accY)
                block++
                sign = negative
            }
            shift -= 4
            if (shift < 0) {
                break
            }
            Curve25519.pointDouble(accum)
        }
        FieldOps.cnegate(accX, sign)
        FieldOps.cnegate(accU, sign)

        // Verify the result lies on the curve
        val check = IntArray(10)
        val xx = IntArray(10)
        val yy = IntArray(10)
        val zz = IntArray(10)
        // Checks the homogenised twisted Edwards equation: Z⁴ + d·X²·Y² + (X² − Y²)·Z² = 0. It
        // also requires Y and Z to be non-zero. If any test fails, the method throws instead of
        // returning a public key.
        FieldOps.sqr(accX, xx)
        FieldOps.sqr(accY, yy)
        FieldOps.sqr(accZ, zz)
        FieldOps.mul(xx, yy, check)
        FieldOps.sub(xx, yy, xx)
        FieldOps.mul(xx, zz, xx)
        FieldOps.sqr(zz, zz)
        FieldOps.mul(check, Curve25519.C_D, check)
        FieldOps.add(check, zz, check)
        FieldOps.add(check, xx, check)
        FieldOps.normalize(check)
        FieldOps.normalize(yy)
        FieldOps.normalize(zz)
        if ((FieldOps.isZero(check) and FieldOps.isZero(yy).inv() and FieldOps.isZero(zz).inv()) == 0) {
            throw IllegalStateException()
        }

        // Convert to the Montgomery u-coordinate and encode
        FieldOps.copy(0, 0, accY, pubY)
        FieldOps.copy(0, 0, accZ, pubZ)
        // u = (Z + Y) / (Z − Y), which is the Edwards-to-Montgomery map u = (1 + y) / (1 − y) in
        // projective form.
        FieldOps.apm(pubZ, pubY, pubY, pubZ)
        FieldOps.inv(pubZ, pubZ)
        FieldOps.mul(pubY, pubZ, pubY)
        FieldOps.normalize(pubY)
        // Two calls of encode128 write the field element into the 32-byte buffer.
        FieldOps.encode128(0, 0, publicKeyBytes, pubY)
        FieldOps.encode128(5, 16, publicKeyBytes, pubY)

        val pair = TvKeyPair()
        pair.publicKey = Curve25519Key(publicKeyBytes)
        pair.privateKey = privateKey
        return pair
    }

    /**
     * Encodes the raw 32 bytes on every read. The fingerprint hashes this encoded form, not the
     * raw key.
     */
    val publicKey: ByteArray
        get() = PublicKeyEncoder.encode(keyPair.publicKey.data)

    /**
     * First 8 chars of SHA-256(publicKey) in Crockford Base32, formatted as "XXXX-XXXX".
     */
    fun getPublicKeyFingerprint(): String {
        // Eight Base32 characters take 40 bits, so only the first 5 bytes of the hash are used.
        val hash = MessageDigest.getInstance("SHA-256").digest(publicKey)
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        var i = 0
        // Each byte adds 8 bits, and 5-bit groups are taken from the top. The first byte gives one
        // character and leaves 3 bits, and the second leaves 11 bits, which gives two characters.
        // The buffer's high bits overflow, but only its low bits are read.
        while (sb.length < 8) {
            buffer = (buffer shl 8) or (hash[i++].toInt() and 0xFF)
            bits += 8
            while (bits >= 5 && sb.length < 8) {
                bits -= 5
                val index = (buffer shr bits) and 0x1F
                sb.append(alphabet[index])
            }
        }
        val raw = sb.toString()
        return raw.substring(0, 4) + "-" + raw.substring(4)
    }

    /**
     * True from a successful deriveSharedSecret until reset.
     */
    val isPaired: Boolean
        get() = derivedKey != null

    /**
     * X25519 with this instance's private key and the peer's 32-byte u-coordinate. The result is
     * passed through HKDF, stored as derivedKey and returned. A wrong input length fails the
     * require before any state changes.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun deriveSharedSecret(peerPublicKeyBytes: ByteArray): ByteArray {
        require(peerPublicKeyBytes.size == 32) { "X25519 public key must be 32 bytes" }

        val privateKey = keyPair.privateKey
        CurveStates.current.get()
        val sharedSecret = ByteArray(32)

        val sharedInput = ByteArray(32)
        System.arraycopy(peerPublicKeyBytes, 0, sharedInput, 0, 32)

        // Decode private key (little-endian) into scalar and clamp
        val scalar = IntArray(8)
        for (i in 0 until 8) {
            val off = i * 4
            val data = privateKey.data
            val low = (data[off].toInt() and 0xFF) or ((data[off + 1].toInt() and 0xFF) shl 8)
            scalar[i] = ((data[off + 2].toInt() and 0xFF) shl 16) or low or (data[off + 3].toInt() shl 24)
        }
        // The same clamp as in generateKeyPair, done on words: clear bits 0–2, clear bit 255 and
        // set bit 254. The stored private key bytes are not changed.
        scalar[0] = scalar[0] and 7.inv()
        scalar[7] = (scalar[7] and 0x7FFFFFFF) or 0x40000000

        // Decode the peer's u-coordinate
        val x1 = IntArray(10)
        FieldOps.decode128(0, 0, sharedInput, x1)
        FieldOps.decode128(16, 5, sharedInput, x1)
        // Keeps only the low 24 bits of the top limb, dropping the highest bit of the input
        // u-coordinate.
        x1[9] = x1[9] and 0xFFFFFF

        val x2 = IntArray(10)
        FieldOps.copy(0, 0, x1, x2)
        val z2 = IntArray(10)
        // (x2, z2) starts at the peer point and (x3, z3) at the point at infinity.
        z2[0] = 1
        val x3 = IntArray(10)
        x3[0] = 1
        val z3 = IntArray(10)
        val t1 = IntArray(10)
        val t2 = IntArray(10)

        // Montgomery ladder
        var bit = 254
        // swap starts at 1 because the clamp always sets bit 254. The pair enters the loop as if
        // that bit had already been taken.
        var swap = 1
        do {
            FieldOps.apm(x3, z3, t1, x3)
            FieldOps.apm(x2, z2, z3, x2)
            FieldOps.mul(t1, x2, t1)
            FieldOps.mul(x3, z3, x3)
            FieldOps.sqr(z3, z3)
            FieldOps.sqr(x2, x2)
            FieldOps.sub(z3, x2, t2)
            FieldOps.mulA24(t2, z2)
            FieldOps.add(z2, x2, z2)
            FieldOps.mul(z2, t2, z2)
            FieldOps.mul(x2, z3, x2)
            FieldOps.apm(t1, x3, x3, z3)
            FieldOps.sqr(x3, x3)
            FieldOps.sqr(z3, z3)
            FieldOps.mul(z3, x1, z3)
            bit--
            val kt = (scalar[bit ushr 5] ushr (bit and 0x1F)) and 1
            swap = swap xor kt
            FieldOps.cswap(swap, x2, x3)
            FieldOps.cswap(swap, z2, z3)
            swap = kt
        } while (bit >= 3)

        // Clear the cofactor by doubling three times
        for (i in 0 until 3) {
            // x-only doubling: a = (x+z)², b = (x−z)², x = a·b and z = (a−b)·(b + a24·(a−b)).
            // Three doublings account for the three zero low bits of the scalar.
            val a = IntArray(10)
            val b = IntArray(10)
            FieldOps.apm(x2, z2, a, b)
            FieldOps.sqr(a, a)
            FieldOps.sqr(b, b)
            FieldOps.mul(a, b, x2)
            FieldOps.sub(a, b, a)
            FieldOps.mulA24(a, z2)
            FieldOps.add(z2, b, z2)
            FieldOps.mul(z2, a, z2)
        }
        // Converts the projective result to the affine u = X / Z before encoding.
        FieldOps.inv(z2, z2)
        FieldOps.mul(x2, z2, x2)
        FieldOps.normalize(x2)
        FieldOps.encode128(0, 0, sharedSecret, x2)
        FieldOps.encode128(5, 16, sharedSecret, x2)

        // Reject an all-zero shared secret
        var acc = 0
        // The output is all zero when the peer point has small order. That case throws and leaves
        // derivedKey unchanged.
        for (i in 0 until 32) {
            acc = acc or sharedSecret[i].toInt()
        }
        if (acc == 0) {
            throw IllegalStateException("X25519 agreement failed")
        }

        // The fixed salt and info bind the key to this use. Both sides must use the same strings
        // to get the same key.
        val salt = "reno-tv-v1".toByteArray(Charsets.UTF_8)
        val info = "config-push".toByteArray(Charsets.UTF_8)
        val key = hkdf(sharedSecret, salt, info, 32)
        derivedKey = key
        return key
    }

    /**
     * AES-GCM with a 128-bit tag. The ciphertext must carry the tag at its end, and doFinal throws
     * a BadPaddingException subtype when the tag does not match. Throws IllegalStateException if
     * the instance has not been paired.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        val key = derivedKey ?: throw IllegalStateException("Not paired yet")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        val secretKey = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        return cipher.doFinal(ciphertext)
    }

    /**
     * Uses a new random 12-byte nonce on each call and returns it with the ciphertext. The JCE
     * output has the 16-byte tag appended.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(plaintext: ByteArray): EncryptedPayload {
        val key = derivedKey ?: throw IllegalStateException("Not paired yet")
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        val secretKey = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
        val ciphertext = cipher.doFinal(plaintext)
        return EncryptedPayload(nonce, ciphertext)
    }

    /**
     * Only the derived key is dropped. The key pair stays, so pairing again with the same peer
     * gives the same key.
     */
    fun reset() {
        derivedKey = null
    }

    /**
     * HKDF-SHA256: the extract step is HMAC(salt, ikm), and the expand step chains T(i) =
     * HMAC(prk, T(i−1) ‖ info ‖ i). For length 32 one block is enough, so the result is T(1) =
     * HMAC(prk, info ‖ 0x01).
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = hmac.doFinal(ikm)

        var okm = byteArrayOf()
        var t = byteArrayOf()
        var i: Byte = 1
        while (okm.size < length) {
            hmac.init(SecretKeySpec(prk, "HmacSHA256"))
            hmac.update(t)
            hmac.update(info)
            hmac.update(byteArrayOf(i))
            t = hmac.doFinal()
            val oldSize = okm.size
            okm = java.util.Arrays.copyOf(okm, oldSize + t.size)
            System.arraycopy(t, 0, okm, oldSize, t.size)
            i++
        }
        // Cuts the last block so that exactly length bytes are returned.
        return okm.copyOf(length)
    }
}
