/*
 * Checked error for x2y calls. The code constructor prefixes the message with the code in hex, so
 * -100 becomes "ffffff9c:".
 */
package com.dorvador.rpc.x2y;

public class X2YException extends Exception{
	private static final long serialVersionUID = 3199154509641563159L;
	public static final int NO_PLUGIN = -100;
	public X2YException(String message) {
		super(message);
	}

	public X2YException(Throwable cause) {
		super(cause);
	}

	public X2YException(Integer code, String message) {
		this(Integer.toHexString(code) + ":" + message);
	}
}
