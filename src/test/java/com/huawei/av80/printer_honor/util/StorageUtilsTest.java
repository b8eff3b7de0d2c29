/*
 * Checks md5 against the well-known MD5 digest of the ASCII bytes of abc.
 */
package com.huawei.av80.printer_honor.util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class StorageUtilsTest {

    @Test
    public void md5GivesTheDigestOfTheBytes() {
        byte[] digest = StorageUtils.md5("abc".getBytes(StandardCharsets.US_ASCII));

        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x on a Byte prints its unsigned value in two digits, so a byte of -112 gives 90,
            // matching the digest's first byte.
            hex.append(String.format("%02x", b));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex.toString());
    }
}
