/*
 * Checked failure for a JPD address that JpdBaseUrl rejects, keeping the cause.
 */
package org.jalrenor.mc.clients;

public class InvalidJpdBaseUrlException extends Exception {
    public InvalidJpdBaseUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
