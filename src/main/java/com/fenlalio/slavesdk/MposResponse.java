/*
 * Holds the fields of a reply message and parses them from raw name=value lines that end in CRLF.
 * parse walks the bytes once as a small state machine. Ordinary fields end at CRLF, chain fields
 * keep '=' and lone line-break bytes in their values, and DATA or CERT fields are read as binary
 * with a two-byte length prefix. Callers read fields through getParam or hasParam.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MposResponse {
    private Map<String, byte[]> params = new LinkedHashMap<>();

    public MposResponse() {
    }

    /**
     * index is the first byte to read and count is the exclusive end position, not a length;
     * out-of-range bounds or empty input give an empty response instead of an error.
     */
    public static MposResponse parse(byte[] rawData, int index, int count) {
        MposResponse response = new MposResponse();
        int length;

        if (rawData == null || rawData.length == 0 || count <= 0 || index < 0 || index > rawData.length || count > rawData.length) {
        } else {
            byte[] lineEnd = ("\r\n").getBytes();

            List<Byte> key = new ArrayList<>();
            List<Byte> value = new ArrayList<>();
            // Set after a DATA or CERT key; while it is set, every byte, including '=', CR and LF,
            // goes into the value until the length taken from the first two value bytes is
            // reached.
            boolean isDataOrCertKey = false;
            byte lastByte = 0;
            // Set after a PRIMARY_CHAIN, SECONDARY_CHAIN or CHAIN key, so that later '=' bytes are
            // kept in the value instead of being taken as a separator.
            boolean isChain = false;
            boolean isKey = true;
            length = 2;
            for (int i = index; i < count; i++) {

                if (!isDataOrCertKey && rawData[i] != '=' && rawData[i] != lineEnd[0] && rawData[i] != lineEnd[1]) {
                    if (isKey) {
                        key.add(rawData[i]);
                    } else {
                        value.add(rawData[i]);
                    }
                } else if (isDataOrCertKey || rawData[i] != '=') {
                    // An LF directly after a CR ends the field. The key.size() check skips the
                    // CRLF that follows a binary value, since it arrives with no key collected.
                    if (!isDataOrCertKey && lastByte == lineEnd[0] && rawData[i] == lineEnd[1]) {
                        if (key.size() > 0) {
                            byte[] result = HexUtils.toByteArray(key);
                            String paramName = new String(result);
                            result = HexUtils.toByteArray(value);
                            response.addParam(paramName, result);
                        }
                        key.clear();
                        value.clear();
                        isKey = true;
                        isChain = false;
                    } else if (!isDataOrCertKey) {

                        if (isChain && rawData[i] == '=') {
                            value.add(rawData[i]);
                        } else if (isChain && i + 1 < rawData.length && rawData[i + 1] != lineEnd[1]) {
                            value.add(rawData[i]);
                        }
                    } else {
                        value.add(rawData[i]);
                        if (value.size() == 2) {
                            // Runs once, when the value holds its first two bytes. They go through
                            // HexUtils.toHex and are read in base 16 as the total value length,
                            // prefix included; for example, if toHex gives 0010, the field ends
                            // after 16 bytes.
                            length = Integer.parseInt(HexUtils.toHex(HexUtils.toByteArray(value)), 16);

                        }
                        // The stored value keeps the two length bytes, and the field ends here
                        // without needing a CRLF.
                        if (value.size() >= 2 && value.size() >= length) {
                            if (key.size() > 0) {
                                byte[] result = HexUtils.toByteArray(key);
                                String paramName = new String(result);
                                result = HexUtils.toByteArray(value);
                                response.addParam(paramName, result);
                            }
                            key.clear();
                            value.clear();
                            isKey = true;
                            isDataOrCertKey = false;
                        }
                    }

                } else if (!isChain) {
                    byte[] paramName = HexUtils.toByteArray(key);
                    String name = new String(paramName);

                    if (name.equalsIgnoreCase("DATA") || name.equalsIgnoreCase("CERT")) {
                        isDataOrCertKey = true;
                    } else if (name.equalsIgnoreCase("PRIMARY_CHAIN") || name.equalsIgnoreCase("SECONDARY_CHAIN") || name.equalsIgnoreCase(("CHAIN"))) {
                        isChain = true;
                    } else {
                        isChain = false;
                    }
                    isKey = false;
                } else {
                    value.add(rawData[i]);
                }

                lastByte = rawData[i];
            }
        }

        return response;
    }

    /**
     * An absent name gives an empty array rather than null; use hasParam to tell an absent field
     * from an empty one.
     */
    public byte[] getParam(String paramName) {
        byte[] temp;
        if (params.containsKey(paramName)) {
            temp = params.get(paramName);
        } else {
            temp = new byte[]{};
        }
        return temp;
    }

    public boolean hasParam(String paramName) {

        return params.containsKey(paramName);
    }

    public void addParam(String paramName, byte[] paramValue) {
        this.params.put(paramName, paramValue);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MPOSResponse\r\n");
        stringBuilder.append("{\r\n");
        for (Map.Entry<String, byte[]> param : params.entrySet()
                ) {
            stringBuilder.append("\tKey = ");
            stringBuilder.append(param.getKey());
            // Only the exact upper-case key DATA is masked; CERT and all other values are decoded
            // with the default charset.
            if (!param.getKey().equals("DATA")) {
                stringBuilder.append(", Value = ");
                stringBuilder.append(new String(param.getValue()));
            } else {
                stringBuilder.append(", Value = Crypt Data");
            }

            stringBuilder.append(";\r\n");
        }
        stringBuilder.append("}\r\n");
        return stringBuilder.toString();
    }
}
