/*
 * Converts bytes to lowercase hexadecimal, two characters per byte: the high nibble first, masked
 * after the shift so negative bytes still index 0–15, then the low nibble.
 */
package com.privilia.ads.sdk.crypt;

public final class Hex
{

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转为小写十六进制字符串
     *
     * @param bytes 字节数组
     * @return 每个字节两位的十六进制字符串
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }

}
