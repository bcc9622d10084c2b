/*
 * Checked exception used throughout this package for any failed billing request, carrying either a
 * message or the remote, JSON or task failure that caused it.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

public class RequestFailedException extends Exception {

    private static final long serialVersionUID = 7139226889661373201L;

    public RequestFailedException() {
        super();
    }

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
    }
}
