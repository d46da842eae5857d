/*
 * Checked exception for a failed remote call, built from either a message or a cause.
 */
package com.dorvador.rpc;

/**
 * 远程调用错误
 */
public class CallException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallException(String message) {
        super(message);
    }

    public CallException(Throwable cause) {
        super(cause);
    }
}
