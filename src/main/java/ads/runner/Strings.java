/*
 * Appends the decimal int to prefix; size only presizes the builder, and a negative size throws.
 */
package ads.runner;

public final class Strings {
    public static String concat(int size, String prefix, int val) {
        return new StringBuilder(size).append(prefix)
                .append(val)
                .toString();
    }
}
