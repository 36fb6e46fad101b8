package com.fenlalio.slavesdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class HexUtils
{
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Converts bytes to an upper-case hex string.
     * @param bytes the bytes to convert
     * @return two hex digits per byte
     */
    public static String toHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF keeps negative bytes from sign-extending. Example: {0x0A, 0xFF}
            // becomes "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Search for sequence starting at index offset.
     * @param subarray Searching for this sequence
     * @param array Search here
     * @param offset Starting offset
     * @return Returns true if found, false otherwise
     */
    public static boolean matchesAt(byte[] subarray, byte[] array, int offset)
    {
        // The caller must keep offset + subarray.length within array, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < subarray.length; i++)
        {
            if (subarray[i] != array[offset + i])
                return false;
        }
        return true;
    }

    /**
     * Splits {@code array} at each occurrence of {@code delimiter}; a trailing empty part is dropped.
     * @param delimiter the separating bytes
     * @param array the bytes to split
     * @return the parts between the delimiters
     */
    public static ArrayList<byte[]> split(byte[] delimiter, byte[] array)
    {
        // Split byte array by delimiter into individual parts
        int offset = 0;
        ArrayList<byte[]> result = new ArrayList<>();

        for (int i = 0; i <= array.length - delimiter.length; i++) {
            if (matchesAt(delimiter, array, i)) {
                byte[] part = Arrays.copyOfRange(array, offset, i);
                result.add(part);
                offset = i + delimiter.length;
                i += delimiter.length - 1;
            }
        }
        // The bytes after the last delimiter always form a final part.
        result.add(Arrays.copyOfRange(array, offset, array.length));

        // Example: splitting {1, 0, 2, 0} on {0} gives [{1}, {2}]. An empty array gives an empty
        // list.
        if (result.get(result.size() - 1).length == 0)
            result.remove(result.size() - 1);

        return result;
    }

    public static byte[] toByteArray(List<Byte> bytes)
    {
        // A null element throws NullPointerException when unboxed.
        byte[] result = new byte[bytes.size()];

        for (int i = 0; i < result.length; i++)
            result[i] = bytes.get(i);

        return result;
    }
}
