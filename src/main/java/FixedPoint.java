/**
 * Fixed-point table of powers of e and division.
 */
public abstract class FixedPoint {
	/**
	 * Values are scaled by 4096, the scale fixedDivide treats as 1.0.
	 */
	protected final static int[] fixedSteps = {4096, 11134, 30266, 82270, 223634};
	public final static int firstStep = fixedSteps[1];

	public static int fixedDivide (int dividend, int divisor) {
		int negative = 0;
		int shift = 12;

		// 4096 is 1.0, and a divisor that is a whole number in this scale needs only a plain
		// integer division, as 8192 divides by 2.
		if (divisor == 4096)
			return dividend;
		if ((divisor & 0xFFF) == 0)
			return dividend / (divisor >> shift);

		if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0))
			negative = 1;
		if (dividend < 0)
			dividend = -dividend;
		if (divisor < 0)
			divisor = -divisor;

		// normalize value
		while ((dividend > divisor ? dividend : divisor) >= (1 << (31 - shift))) {
			// Halves both magnitudes until the larger is below 2^(31 - shift), so the left shift
			// of the dividend cannot overflow; the last shift puts back the lost scale.
			dividend >>= 1;
			divisor >>= 1;
			--shift;
		}

		// perform division
		int result = (((dividend << shift) / divisor) << (12 - shift));
		// Example: 6144 (1.5) over 3000 needs no halving: (6144 << 12) / 3000 = 8388, about 2.048.
		return (negative == 1) ? -result : result;
	}
}
