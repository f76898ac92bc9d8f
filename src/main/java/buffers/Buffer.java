/*
 * A growable byte buffer that RentDocuments writes big-endian values into and reads text back
 * out of. size is the number of bytes held; reads take bytes from the front.
 */
package buffers;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class Buffer {
    public long size;

    private byte[] data = new byte[32];

    private int start;

    public Buffer writeByte(int value) {
        int end = start + (int) size;
        if (end == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[end] = (byte) value;
        size++;
        return this;
    }

    public Buffer writeShort(int value) {
        return writeByte(value >>> 8).writeByte(value);
    }

    public Buffer writeInt(int value) {
        return writeShort(value >>> 16).writeShort(value);
    }

    /** Moves every byte of source to the end of this buffer, leaving source empty. */
    public Buffer writeAll(Buffer source) {
        for (int i = 0; i < source.size; i++) {
            writeByte(source.data[source.start + i]);
        }
        source.start += (int) source.size;
        source.size = 0;
        return this;
    }

    /** Removes byteCount bytes from the front and decodes them. */
    public String readString(long byteCount, Charset charset) {
        if (byteCount < 0 || byteCount > size) {
            throw new IllegalArgumentException("byteCount: " + byteCount);
        }
        String text = new String(data, start, (int) byteCount, charset);
        start += (int) byteCount;
        size -= byteCount;
        return text;
    }
}
