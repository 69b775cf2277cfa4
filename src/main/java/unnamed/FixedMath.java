package unnamed;

// Fixed-point helpers: 256 = 1.0, angles in degrees, vectors are int[2] changed in place.
public class FixedMath {

    public static void copy(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static void add(int[] v, int[] w) {
        v[0] += w[0];
        v[1] += w[1];
    }

    public static void subtract(int[] v, int[] w) {
        v[0] -= w[0];
        v[1] -= w[1];
    }

    public static void multiply(int[] v, int k) {
        v[0] *= k;
        v[1] *= k;
    }

    public static void divide(int[] v, int k) {
        v[0] /= k;
        v[1] /= k;
    }

    public static int dot(int[] v, int[] w) {
        return v[0] * w[0] + v[1] * w[1];
    }

    // Scales v to length 256; a zero vector stays zero.
    public static void normalize(int[] v) {
        int len = hypot(v[0], v[1]);
        if (len != 0) {
            v[0] = (int) ((long) v[0] * 256 / len);
            v[1] = (int) ((long) v[1] * 256 / len);
        }
    }

    public static void rotate(int[] v, int deg) {
        long c = cos(deg);
        long s = sin(deg);
        int x = v[0];
        v[0] = (int) (x * c - v[1] * s >> 8);
        v[1] = (int) (x * s + v[1] * c >> 8);
    }

    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
    }

    public static int cos(int deg) {
        return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 256 + 0.5);
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static int sign(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }

    public static int clamp(int x, int lo, int hi) {
        return x < lo ? lo : x > hi ? hi : x;
    }

    // Squares are taken in 1/256 units (x >> 8), so sqrt of a difference of them is a distance in
    // 1/256 units: the contact code multiplies it by a 256-long normal to get a world push.
    public static int square(int x) {
        x >>= 8;
        return x * x;
    }

    // Far apart points would overflow int; the sum is capped at Integer.MAX_VALUE.
    public static int lengthSquared(int dx, int dy) {
        dx >>= 8;
        dy >>= 8;
        long s = (long) dx * dx + (long) dy * dy;
        return s > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) s;
    }

    public static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    public static int hypot(int x, int y) {
        return (int) Math.sqrt((long) x * x + (long) y * y);
    }

    // Shift that stands for a power-of-two n: bitsFor(1) = 0, bitsFor(8) = 3.
    public static int bitsFor(int n) {
        int bits = 0;
        while ((1 << bits) < n) {
            bits++;
        }
        return bits;
    }
}
