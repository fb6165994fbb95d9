/*
 * Checked exception used as the base for UMP errors; each constructor passes its optional message
 * and cause straight to Exception.
 */
package com.huawei.it.eip.ump.common.exception;

/**
 * Base class of UMP exceptions.
 */
public class UmpException extends Exception {
	private static final long serialVersionUID = 5755356574640041094L;

	public UmpException() {
    }

    public UmpException(String message) {
        super(message);
    }

    public UmpException(Throwable throwable) {
        super(throwable);
    }

    public UmpException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
