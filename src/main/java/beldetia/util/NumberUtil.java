package beldetia.util;

/**
 * Number helpers: greatest common divisors and fractions.
 */
public class NumberUtil {

    /**
     * The largest denominator tried when a decimal is turned into a fraction.
     */
    private static final int MAX_DENOMINATOR = 1000;

    public NumberUtil() {
    }

    /**
     * Returns the greatest common divisor of the numbers (of their absolute values); 1 for
     * no numbers or only zeros.
     */
    public static int findGreatestCommonDivisor(int[] numbers) {
        int g = 0;
        for (int i = 0; i < numbers.length; ++i) {
            g = gcd(g, Math.abs(numbers[i]));
        }
        return g == 0 ? 1 : g;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /**
     * Returns the fraction {numerator, denominator} closest to a number, with the smallest
     * denominator that gives it within 1e-6 (denominators up to 1000).
     */
    public int[] findFraction(double x) {
        int bestNum = (int) Math.round(x);
        int bestDen = 1;
        double bestErr = Math.abs(x - bestNum);
        for (int d = 2; d <= MAX_DENOMINATOR && bestErr > 1e-6; ++d) {
            int n = (int) Math.round(x * d);
            double err = Math.abs(x - (double) n / d);
            if (err < bestErr - 1e-12) {
                bestErr = err;
                bestNum = n;
                bestDen = d;
            }
        }
        int g = gcd(Math.abs(bestNum), bestDen);
        if (g > 1) {
            bestNum /= g;
            bestDen /= g;
        }
        return new int[] {bestNum, bestDen};
    }
}
