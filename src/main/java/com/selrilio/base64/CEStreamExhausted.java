/*
 * Checked IOException with no message or fields of its own.
 */
package com.selrilio.base64;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
}
