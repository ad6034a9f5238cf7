/*
 * Holds a task-listener helper, a null-tolerant comparison, and a scan that locates the
 * end-of-central-directory record at the tail of a file. The scan reads at most the last
 * maxCommentSize + 22 bytes into one little-endian buffer, searches that buffer backwards, and
 * returns a slice starting at the record together with the record's absolute file offset.
 */
package ads.runner;

import android.util.Pair;

import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import adsdk.AdExecutors;
import adsdk.ListenableTask;
import adsdk.LoggingCallback;

public class ZipUtils {

    /**
     * Registers a LoggingCallback built from json as a listener on the future, running on the
     * shared default executor.
     */
    public static void addLoggingListener(ListenableTask<?> future, String json) {
        future.addListener(new TaskRunnable2(future, new LoggingCallback(json, 0)), AdExecutors.defaultExecutor);
    }

    /**
     * Nulls sort first. Identical references give 0, a null first gives -1, a null second gives 1,
     * and otherwise the result is first.compareTo(second).
     */
    public static final <T extends Comparable<?>> int compareNullable(T first, T second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return ((Comparable) first).compareTo(second);
    }

    /**
     * Returns null when the file is shorter than 22 bytes or no record matches.
     */
    public static Pair<ByteBuffer, Long> findEndOfCentralDirectory(RandomAccessFile randomAccessFile, int maxCommentSize) {
        try {
            int eocdOffset = -1;
            // Accepts only 0..65535, the range of the unsigned 16-bit length compared below.
            if (maxCommentSize < 0 || maxCommentSize > 65535) {
                throw new IllegalArgumentException(Strings.concat(27, "maxCommentSize: ", maxCommentSize));
            }
            long length = randomAccessFile.length();
            if (length < 22) {
                return null;
            }
            int commentLength = 0;

            // Buffer size is maxCommentSize + 22, clipped to the file length. For example, a
            // 100-byte file with maxCommentSize 65535 reads all 100 bytes.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(maxCommentSize, length - 22) + 22);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            long bufferStart = length - ((long) buffer.capacity());
            randomAccessFile.seek(bufferStart);


            randomAccessFile.readFully(buffer.array(), buffer.arrayOffset(),
                    buffer.capacity());

            requireLittleEndian(buffer);
            int capacity = buffer.capacity();
            if (capacity >= 22) {
                // Steps backwards one byte at a time from the last possible start. commentLength
                // is both the distance from that start and the comment length the record must
                // declare. For example, with capacity 100, offset 78 needs length 0 and offset 77
                // needs length 1.
                int lastRecordStart = capacity - 22;
                int min = Math.min(lastRecordStart, 65535);
                while (true) {
                    // The bound includes lastRecordStart, so a record starting at buffer offset 0
                    // is examined too.
                    if (commentLength > min) {
                        break;
                    }
                    int offset = lastRecordStart - commentLength;
                    // end of central directory signature whose comment length matches its position
                    if (buffer.getInt(offset) == 101010256 &&
                            (buffer.getShort(offset + 20) &
                                    65535) == commentLength) {
                        eocdOffset = offset;
                        break;
                    }
                    commentLength++;
                }
            }

            if (eocdOffset == -1) {
                return null;
            }

            ((Buffer) buffer).position(eocdOffset);
            // The slice runs from the record to the buffer end, so it includes the comment. The
            // paired offset converts the position to file coordinates by adding bufferStart.
            ByteBuffer slice = buffer.slice();
            slice.order(ByteOrder.LITTLE_ENDIAN);
            return Pair.create(slice, bufferStart + eocdOffset);
        } catch (Throwable thrown) {
            // Any failure, including an IOException from seek or readFully, is rethrown as-is
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rejects any buffer not in little-endian order, since the scan reads multi-byte fields.
     */
    public static void requireLittleEndian(ByteBuffer byteBuffer) {
        if (byteBuffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    // rethrows checked I/O errors without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
