/*
 * Throwable with a fixed message saying the refresh token is empty because the program has logged
 * out.
 */
package com.talrania.http.exception;

public class LoggedOutException extends Throwable {

    public LoggedOutException() {
        super("refreshToken为空,原因是程序已经退出登录！");
    }
}
