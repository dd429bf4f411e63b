package com.talrania.http;

/**
 * An error answered by the HYIoT cloud: the server's code and the message that RequestCodeUtils gives it.
 */
public class HyiotException extends RuntimeException {

    private final int code;

    public HyiotException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
