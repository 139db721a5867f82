/*
 * Checks that ASCII and UTF-8 strings digest to fixed lowercase hexadecimal strings.
 */
package com.privilia.ads.sdk.crypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test
{
    @Test
    public void digestsAsciiAndUtf8AsLowercaseHex()
    {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5.md5("中文"));
    }
}
