/*
 * Joins three strings in order using a StringBuilder presized to capacity.
 */
package ads.runner;

public final class StringConcat3 {
    public static String concatWithCapacity(int capacity, String arg0, String arg1, String arg2) {
        return new StringBuilder(capacity).append(arg0).append(arg1).append(arg2).toString();
    }
}
