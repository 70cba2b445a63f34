package com.privifen.tv.crypto.curve25519;

/**
 * The edwards25519 curve -x^2 + y^2 = 1 + d x^2 y^2 that X25519 key generation works on: its
 * numbers, the base-point tables and the point steps in extended coordinates. Every field element
 * is 10 limbs, as in FieldOps. The inputs of a multiplication may be at most the sum or difference
 * of two multiplication outputs, so larger sums are normalized first.
 */
public final class Curve25519 {

    public static final Object PRECOMP_LOCK = new Object();

    /** Built once, under PRECOMP_LOCK, by TvCrypto's key generation; null until then. */
    public static int[] PRECOMP_BASE_COMB = null;
    public static PrecompEntry[] PRECOMP_BASE_WNAF = null;
    public static PrecompEntry[] PRECOMP_BASE128_WNAF = null;

    /** The base point B. */
    public static final int[] B_X = { 0x325D51A, 0x18B5823, 0x07B2C95, 0x304A92D, 0x0D2598E, 0x1D6DC5C, 0x1388C7F, 0x13FEC0A, 0x29E6B72, 0x042D26D };
    public static final int[] B_Y = { 0x2666658, 0x1999999, 0x0666666, 0x3333333, 0x0CCCCCC, 0x2666666, 0x1999999, 0x0666666, 0x3333333, 0x0CCCCCC };
    /** [2^128]B. */
    public static final int[] B128_X = { 0x0B7E824, 0x011EB98, 0x03E5FC8, 0x24E1739, 0x131CD0B, 0x14E29A0, 0x34E6138, 0x132C952, 0x3F9E22F, 0x0984F5F };
    public static final int[] B128_Y = { 0x3F5A66B, 0x2AF4452, 0x049E5BB, 0x0F28D26, 0x121A17C, 0x2C29C3A, 0x047AD89, 0x087D95F, 0x332936E, 0x0BE5933 };
    /** d = -121665 / 121666, and 4d. */
    public static final int[] C_D = { 0x35978A3, 0x2D37284, 0x18AB75E, 0x26A0A0E, 0x000E014, 0x379E898, 0x1D01E5D, 0x1E738CC, 0x3715B7F, 0x0A406D9 };
    public static final int[] C_D4 = { 0x165E2B2, 0x34DCA13, 0x02ADD7A, 0x1A8283B, 0x0038052, 0x1E7A260, 0x3407977, 0x19CE331, 0x1C56DFF, 0x0901B67 };
    /** The order of B, 2^252 + 27742317777372353535851937790883648493, as 8 little-endian 32-bit words. */
    public static final int[] ORDER = { 0x5CF5D3ED, 0x5812631A, 0xA2F79CD6, 0x14DEF9DE, 0x00000000, 0x00000000, 0x00000000, 0x10000000 };

    private static final int[] C_D2 = { 0x2B2F159, 0x1A6E509, 0x1156EBD, 0x0D4141D, 0x001C029, 0x2F3D130, 0x3A03CBB, 0x1CE7198, 0x2E2B6FF, 0x0480DB3 };

    private Curve25519() {
    }

    /** r = p + q. Complete, so p may be q, and r may be p or q. */
    public static void pointAdd(ProjPoint p, ProjPoint q, ProjPoint r, FieldCtx temp) {
        int[] a = new int[10], b = new int[10], c = temp.r0, d = temp.r1;
        FieldOps.apm(p.y, p.x, b, a);
        FieldOps.apm(q.y, q.x, d, c);
        FieldOps.mul(a, c, a);                  // A = (Y1 - X1)(Y2 - X2)
        FieldOps.mul(b, d, b);                  // B = (Y1 + X1)(Y2 + X2)
        FieldOps.mul(p.t, q.t, c);
        FieldOps.mul(c, C_D2, c);               // C = 2d T1 T2
        FieldOps.mul(p.z, q.z, d);
        FieldOps.add(d, d, d);                  // D = 2 Z1 Z2
        FieldOps.normalize(d);
        // p and q are not read past this point, so r may be either of them.
        FieldOps.apm(b, a, b, a);               // H = B + A, E = B - A
        FieldOps.apm(d, c, d, c);               // G = D + C, F = D - C
        FieldOps.mul(a, c, r.x);
        FieldOps.mul(d, b, r.y);
        FieldOps.mul(c, d, r.z);
        FieldOps.mul(a, b, r.t);
    }

    /** r = p, with T = u * v. */
    public static void pointCopy(AccumPoint p, ProjPoint r) {
        FieldOps.copy(0, 0, p.x, r.x);
        FieldOps.copy(0, 0, p.y, r.y);
        FieldOps.copy(0, 0, p.z, r.z);
        FieldOps.mul(p.u, p.v, r.t);
    }

    /** r = 2r. E, F, G and H are the negatives of the usual ones, which leaves the point as it is. */
    public static void pointDouble(AccumPoint r) {
        int[] a = new int[10], b = new int[10], c = new int[10], f = new int[10], g = new int[10];
        int[] e = r.u, h = r.v;
        FieldOps.sqr(r.x, a);                   // A = X^2
        FieldOps.sqr(r.y, b);                   // B = Y^2
        FieldOps.sqr(r.z, c);
        FieldOps.add(c, c, c);                  // C = 2 Z^2
        FieldOps.add(r.x, r.y, e);
        FieldOps.sqr(e, e);
        FieldOps.apm(a, b, h, g);               // H = A + B, G = A - B
        FieldOps.sub(h, e, e);                  // E = A + B - (X + Y)^2 = -2XY
        FieldOps.add(c, g, f);                  // F = G + C
        FieldOps.normalize(e);
        FieldOps.normalize(f);
        FieldOps.mul(e, f, r.x);
        FieldOps.mul(g, h, r.y);
        FieldOps.mul(f, g, r.z);
    }

    /** Sets each point's z to 1 / (2Z), so that x * z and y * z give half the affine x and y. */
    public static void invertZs(ProjPoint[] points) {
        for (ProjPoint point : points) {
            FieldOps.add(point.z, point.z, point.z);
            FieldOps.inv(point.z, point.z);
        }
    }
}
