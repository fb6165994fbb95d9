package com.huawei.it.auth.exception;

/**
 * Checked exception of the authentication and authorization client.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the prefix and the detail joined.
     */
    public AuthException(String prefix, String detail, Throwable cause) {
        super(prefix + detail, cause);
    }
}
