package org.jalrenor.mc.clients.rest;

import lombok.Value;

/**
 * How long asynchronous REST calls are waited for (setting rest.async.timeout.millis).
 */
@Value
public class Timeouts {
    /**
     * Milliseconds, parsed as an int from the setting when the program starts.
     */
    int asyncTimeoutMillis;
}
