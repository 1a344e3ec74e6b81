package org.jalrenor.mc.clients.rest;

/**
 * A REST call that failed: no answer, or an answer with an unexpected status or body.
 */
public class RestException extends RuntimeException {
    /**
     * Unchecked, so response readers and future handlers can throw it without declaring it.
     */
    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
