package com.selrilio.base64;

import java.util.Base64;

/**
 * Base64 text in lines of 76 characters, as an encoded buffer is sent.
 */
public class BASE64Encoder {
    public String encodeBuffer(byte[] arr) {
        return Base64.getMimeEncoder().encodeToString(arr) + "\n";
    }
}
