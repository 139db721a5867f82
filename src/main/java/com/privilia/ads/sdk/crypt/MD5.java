/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text from Hex.
 */
package com.privilia.ads.sdk.crypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5
{

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String md5(String data)
    {
        byte[] bytes = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The charset is fixed to UTF-8 so the same string gives the same hash whatever the
            // platform's default charset is.
            messageDigest.update(data.getBytes(UTF_8));
            bytes = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return Hex.bytesToHexString(bytes);
    }

}
