/*
 * Checked exception that carries the cause of a failed encode or decode, as StringDecoder does for
 * malformed Base64.
 */
package com.pp.sdk.foundation.codec;

/**
 * 编解码失败
 */
public class CodecException extends Exception {

    public CodecException(Throwable cause) {
        super(cause);
    }
}
