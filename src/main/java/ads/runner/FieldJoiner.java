package ads.runner;

public final class FieldJoiner
{
    /**
     * Returns the concatenation of {@code prefix}, {@code f1}, {@code sep}
     * and {@code f2}, built in a buffer of the given initial capacity.
     *
     * @param capacity is the initial capacity of the buffer
     * @param prefix is the initial string of the concatenation result
     * @param f1 is the first field value to concatenate
     * @param sep is a String separator between the fields
     * @param f2 is the second field value to concatenate
     */
    public static String joinFields(int capacity,
                                    String prefix,
                                    int f1,
                                    String sep,
                                    int f2)
    {
        // The capacity only sizes the first buffer, and a smaller one still grows as needed.
        // Example: ("id=", 3, ",", 7) gives "id=3,7".
        return new StringBuilder(capacity).append(prefix).append(f1).append(sep).append(f2).toString();
    }
}
