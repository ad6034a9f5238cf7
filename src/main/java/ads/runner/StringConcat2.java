/*
 * Joins two strings through a StringBuilder presized to the given capacity.
 */
package ads.runner;

public final class StringConcat2 {
    public static String concatWithCapacity(int capacity, String arg0, String arg1) {
        return new StringBuilder(capacity).append(arg0).append(arg1).toString();
    }
}
