/*
 * Throwable with a fixed message stating that the certificate is invalid.
 */
package com.talrania.http.exception;

public class TokenException extends Throwable {

    public TokenException() {
        super("证书无效");
    }
}
