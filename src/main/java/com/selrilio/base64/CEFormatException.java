/*
 * Checked IOException that carries only a caller-supplied message.
 */
package com.selrilio.base64;

import java.io.IOException;

public class CEFormatException extends IOException {
    public CEFormatException(String msg) {
        super(msg);
    }
}
