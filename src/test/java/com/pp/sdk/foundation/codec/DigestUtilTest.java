/*
 * Checks DigestUtil on "abc": digest must give the 32-character hex MD5, digestTruncated parts 1
 * and 2 must take 8 and 16 characters from the start of its first half, and parts 3 and 4 the same
 * from the start of its second half.
 */
package com.pp.sdk.foundation.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {

    @Test
    public void digestIsMd5HexAndTruncatedPartsCutIt() {
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(md5, DigestUtil.digest("abc"));
        assertEquals(md5.substring(0, 8), DigestUtil.digestTruncated("abc", 1));
        assertEquals(md5.substring(0, 16), DigestUtil.digestTruncated("abc", 2));
        assertEquals(md5.substring(16, 24), DigestUtil.digestTruncated("abc", 3));
        assertEquals(md5.substring(16, 32), DigestUtil.digestTruncated("abc", 4));
    }
}
