/*
 * Provides a symmetric byte transform for cached statistics files: XOR with 0xFF undoes itself, so
 * encode and decode give the same result although they walk the array in opposite directions.
 */
package com.pp.sdk.stat.config;

import com.pp.sdk.stat.payload.ByteSink;

/**
 * Inverts every bit of the given bytes in place.
 */
public class XorCipher implements ByteSink {

    @Override
    public void encode(byte[] bytes) {
        xorForward(bytes);
    }

    @Override
    public void decode(byte[] bytes) {
        xorBackward(bytes);
    }

    private void xorForward(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= 0xFF;
        }
    }

    private void xorBackward(byte[] data) {
        for (int i = data.length - 1; i >= 0; --i) {
            data[i] ^= 0xFF;
        }
    }
}
