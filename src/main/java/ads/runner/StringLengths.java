package ads.runner;

public final class StringLengths
{
	/**
	 * Returns the length of the string form of {@code s} (a null string counts as "null"),
	 * plus an additional amount.
	 *
	 * @param s is the string whose length is to be returned
	 *
	 * @param plus is an amount to add to the string's length
	 */
	public static int lengthPlus(String s, int plus)
	{
		// Example: "ab" with plus 3 gives 5; null with plus 0 gives 4.
		return String.valueOf(s).length() + plus;
	}
}
