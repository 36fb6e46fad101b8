package com.obtafen.taximeter;

import com.obtafen.util.DataUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Only setHex enforces expectedLength(). The constructors and setData accept any length.
 */
public abstract class ByteBlock implements Cloneable {

    /**
     * Gets the expected number of bytes of the record.
     */
    public abstract int expectedLength();

    byte[] data;

    /**
     * A null array leaves data null. Otherwise the bytes are copied, so later changes to the
     * caller's array do not reach this block.
     */
    public ByteBlock(byte[] data) {
        if (data == null) {
            this.data = null;
        } else {
            setData(data, 0, data.length);
        }
    }

    /**
     * Helper function, to get the unsigned value of the byte.
     *
     * @param a byte to get unsigned value
     * @return unsigned integer value.
     */
    private static int toUnsigned(byte a) {
        // Same as a & 0xFF, e.g. (byte)0xF0: sign set, low bits 0x70, result 0xF0 = 240.
        boolean sign = (a & 0x80) == 0x80;
        int positive = 0x7F & a;
        return positive + (sign ? 0x80 : 0);
    }

    protected int readInt(int offset) {
        // Needs 4 bytes from offset, or wrap throws IndexOutOfBoundsException. Big-endian, e.g. 00
        // 00 01 02 gives 258.
        ByteBuffer bb = ByteBuffer.wrap(this.data, offset, 4).order(ByteOrder.BIG_ENDIAN);
        return bb.getInt();
    }

    protected long readLong(int offset) {
        ByteBuffer bb = ByteBuffer.wrap(this.data, offset, 8).order(ByteOrder.BIG_ENDIAN);
        return bb.getLong();
    }

    /**
     * Big-endian unsigned, e.g. 2 bytes 01 02 give 258. Counts outside 1..4 return 0. With 4
     * bytes, values from 0x80000000 overflow int and come out negative.
     */
    protected int readUnsigned(int offset, int bytesCount) {
        if (bytesCount == 1) {
            return toUnsigned(data[offset]);
        } else if (bytesCount == 2) {
            return toUnsigned(data[offset]) * 256 + toUnsigned(data[offset + 1]);
        } else if (bytesCount == 3) {
            return toUnsigned(data[offset]) * 256 * 256 + toUnsigned(data[offset + 1]) * 256 + toUnsigned(data[offset + 2]);
        } else if (bytesCount == 4) {
            return toUnsigned(data[offset]) * 256 * 256 * 256 + toUnsigned(data[offset + 1]) * 256 * 256 + toUnsigned(data[offset + 2]) * 256 + toUnsigned(data[offset + 3]);
        } else {
            return 0;
        }
    }

    public ByteBlock(byte[] data, int offset, int length) {
        setData(data, offset, length);
    }

    public String toHex() {
        return DataUtils.toHexString(data);
    }

    public byte[] copyData() {
        if (this.data == null) {
            return null;
        }

        byte result[] = new byte[this.data.length];
        System.arraycopy(this.data, 0, result, 0, data.length);
        return result;
    }

    /**
     * Throws if offset + length runs past the source. The copy breaks sharing with the caller's
     * array.
     */
    public void setData(byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    /**
     * Fill the object from a hexal representation of its data.
     *
     * @param hexal string represented the binary data. must represent
     *              whole set of expectedLength() record.
     * @return true if the data was set
     */
    public boolean setHex(String hexal) {
        // Two hex characters per byte, e.g. expectedLength() 4 needs 8 characters. A non-hex pair
        // throws NumberFormatException before data is replaced, so the old data stays.
        if (hexal == null || hexal.length() != expectedLength() * 2) {
            return false;
        }
        byte [] data = new byte[this.expectedLength()];
        for(int i = 0; i < hexal.length(); i += 2) {
            String byteText = hexal.substring(i, i + 2);
            int intVal = Integer.parseInt(byteText, 16);
            // Values 0x80..0xFF become negative bytes; the cast keeps the bit pattern.
            data[i/2] = (byte)intVal;
        }
        this.data = data;

        return true;
    }
}
