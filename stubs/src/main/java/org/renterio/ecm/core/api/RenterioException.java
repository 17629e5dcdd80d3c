/*
 * Stand-in of the Renterio platform API: the platform's unchecked exception.
 */
package org.renterio.ecm.core.api;

public class RenterioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RenterioException(String message) {
        super(message);
    }

    public RenterioException(String message, Throwable cause) {
        super(message, cause);
    }
}
