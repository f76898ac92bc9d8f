/*
 * An immutable sequence of bytes, read by index; encodeTrie's entries.
 */
package buffers;

public final class ByteSequence {
    private final byte[] data;

    public ByteSequence(byte[] data) {
        this.data = data.clone();
    }

    public int size() {
        return data.length;
    }

    public byte byteAt(int index) {
        return data[index];
    }
}
