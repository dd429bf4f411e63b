/*
 * Throwable with a fixed message stating that the refresh token is invalid.
 */
package com.talrania.http.exception;

public class RefreshTokenException extends Throwable {

    public RefreshTokenException() {
        super("refresh token 无效");
    }
}
