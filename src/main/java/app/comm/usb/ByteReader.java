package app.comm.usb;

/** Reads numbers out of byte arrays in either byte order. */
class ByteReader {
    enum Endian {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    private static final ByteReader instance = new ByteReader();

    static ByteReader getInstance() {
        return instance;
    }

    /** The four bytes from offset on, as an int. */
    int toInt(byte[] data, int offset, Endian endian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int index = endian == Endian.LITTLE_ENDIAN ? offset + 3 - i : offset + i;
            value = value << 8 | (data[index] & 0xFF);
        }
        return value;
    }
}
