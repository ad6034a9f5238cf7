/*
 * Static text helpers that drain a Reader into a String, check that a radix lies in 2..36, compare
 * two chars with optional case folding and test for blank chars.
 */
package ads.runner;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import androidx.appcompat.widget.a_2;
import core.CoreComponent;
import ranges.IntRange;
import runtime.Intrinsics;

public class TextUtilsKt implements CoreComponent {
    public static final String readAll(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] buffer = new char[8192];
        // Reads 8192 chars at a time until read returns a negative count at end of stream; the
        // reader is left open.
        while (true) {
            int read = reader.read(buffer);
            if (read >= 0) {
                stringWriter.write(buffer, 0, read);
            } else {
                String text = stringWriter.toString();
                Intrinsics.checkNotNullExpressionValue(text, "buffer.toString()");
                return text;
            }
        }
    }

    public static final int checkRadix(int radix) {
        boolean valid = false;
        // Accepts 2 through 36 inclusive; 1 or 37 throws IllegalArgumentException naming the
        // radix.
        if (2 <= radix && radix < 37) {
            valid = true;
        }
        if (valid) {
            return radix;
        }
        StringBuilder message = a_2.a("radix ", radix, " was not in valid range ");
        message.append(new IntRange(2, 36));
        throw new IllegalArgumentException(message.toString());
    }

    public static final boolean charEquals(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(first);
        char upperCase2 = Character.toUpperCase(second);
        // When the upper cases differ, their lower cases are still compared, which catches letters
        // whose upper forms differ but whose lower forms match.
        if (upperCase != upperCase2) {
            return Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
        }
        return true;
    }

    public static final boolean isBlankChar(char c) {
        // isSpaceChar adds Unicode space separators such as the no-break space, which isWhitespace
        // excludes.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
