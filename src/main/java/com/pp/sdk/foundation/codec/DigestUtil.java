/*
 * Produces MD5 digests of text or bytes as lowercase 32-character hex strings, optionally cut down
 * to an 8- or 16-character slice. digest calls digestTruncated with part 0. digestTruncated
 * encodes the text as UTF-8 and hands it to digestBytes, which does the hashing, hex formatting
 * and slicing. Failures are printed and turn into a null result.
 */
package com.pp.sdk.foundation.codec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DigestUtil {

    /**
     * 计算字符串的摘要
     */
    public static String digest(String content) {
        return digestTruncated(content, 0);
    }

    /**
     * 计算字符串的摘要，<br>
     * 并且取摘要的一部分，不同的<i>part</i>值，获取的部分不同
     */
    public static String digestTruncated(String content, int part) {
        String ret = null;
        try {
            // A null content throws here, outside the catch. Empty content reaches digestBytes as
            // an empty array and yields null.
            ret = digestBytes(content.getBytes("UTF-8"), part);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String digestBytes(final byte[] digestBytes, int part) {

        String digest = null;

        try {
            // Null or empty input skips hashing, so the method returns null.
            if (digestBytes != null && digestBytes.length != 0) {

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.reset();
                messageDigest.update(digestBytes);
                byte[] result = messageDigest.digest();

                // get hex string
                StringBuffer sb = new StringBuffer();
                for (byte aResult : result) {

                    // bt & 0xff convert to unsigned
                    int val = ((int) aResult) & 0xff;
                    // convert 10 base to 16
                    String hex = Integer.toHexString(val);
                    // Pads single-digit values so every byte takes two chars and the string is 32
                    // long; e.g. byte 0x0A gives "a", which is written as "0a".
                    if (hex.length() == 1) {
                        sb.append("0");
                    }
                    sb.append(hex);
                }

                // Part 1 gives chars 0-8, part 3 gives 16-24, part 2 gives 0-16 and part 4 gives
                // 16-32. Any other value leaves digest null.
                switch (part) {

                    case 0: // 完整摘要
                        digest = sb.toString();
                        break;

                    case 1:// 1/4摘要
                    case 3:// 3/4摘要
                        digest = sb.substring((part - 1) * 8, part * 8);
                        break;

                    case 2:// 1/2摘要
                    case 4:// 后1/2摘要
                        digest = sb.substring((part - 2) * 8, part * 8);
                        break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return digest;
    }

}
