package org.jalrenor.mc.clients.rest;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the outcome of a REST call: its entity, or the error.
 */
public interface RestCallback<T> {
    /**
     * In JpdProjectsClient, exactly one of these runs per call, before the call's future
     * completes.
     */
    void onSuccess(@NotNull T entity);

    void onError(@NotNull RestException error);
}
