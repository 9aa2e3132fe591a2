/*
 * Base64-decodes a string with default flags and turns the IllegalArgumentException that malformed
 * input raises into a checked CodecException.
 */
package com.pp.sdk.foundation.codec;

import android.util.Base64;

/**
 * Base64字符串解码
 */
public class StringDecoder {

    public static byte[] decode(String data) throws CodecException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException(e);
        }
    }
}
