/*
 * Calls one JPD's projects endpoints asynchronously over a shared HttpClient. Each public method
 * builds its request against the base URL and hands it to send with a reader for the response.
 * send reports the entity or a RestException to the callback first, then completes the returned
 * future with the same outcome.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestException;

/**
 * The projects API of one JPD. Each call runs its callback before the returned future completes.
 */
@AllArgsConstructor
public class JpdProjectsClient {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient httpClient;
    private final JpdBaseUrl url;

    /**
     * The number of projects the JPD holds; empty when the JPD answers 404.
     */
    public CompletableFuture<Optional<Integer>> getUsedProjectsCount(RestCallback<Optional<Integer>> callback) {
        HttpRequest request = HttpRequest.newBuilder(url.resolve("api/v1/projects/count")).GET().build();
        return send(request, callback, response -> {
            if (response.statusCode() == 404) {
                return Optional.empty();
            }
            expectStatus(response, 200);
            // A body without "count" makes get return null, and the resulting NullPointerException
            // reaches the caller as a RestException from send.
            return Optional.of(JSON.readTree(response.body()).get("count").intValue());
        });
    }

    public CompletableFuture<Void> updateProjectLimit(RestCallback<Void> callback, int limit) {
        HttpRequest request = HttpRequest.newBuilder(url.resolve("api/v1/projects/limit"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"limit\": " + limit + "}"))
                .build();
        return send(request, callback, response -> {
            expectStatus(response, 204);
            return null;
        });
    }

    private <T> CompletableFuture<T> send(HttpRequest request, RestCallback<T> callback, ResponseReader<T> reader) {
        // handle runs on success and on failure alike. A throw inside it completes the future
        // exceptionally, with a CompletionException that wraps the thrown error.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, failure) -> {
            T entity;
            try {
                if (failure != null) {
                    throw failure;
                }
                entity = reader.read(response);
            } catch (Throwable e) {
                // A RestException from expectStatus passes through unchanged; any other failure,
                // such as no answer or an unreadable body, is wrapped with the method and URI.
                RestException error = e instanceof RestException ? (RestException) e
                        : new RestException(request.method() + " " + request.uri() + " failed", e);
                callback.onError(error);
                throw error;
            }
            // If onSuccess itself throws, the future fails and onError is not called.
            callback.onSuccess(entity);
            return entity;
        });
    }

    private static void expectStatus(HttpResponse<String> response, int status) {
        if (response.statusCode() != status) {
            throw new RestException(response.request().method() + " " + response.uri() + " answered " + response.statusCode());
        }
    }

    @FunctionalInterface
    private interface ResponseReader<T> {
        /**
         * Declared with throws Exception, so a reader can call Jackson's readTree without catching
         * IOException.
         */
        T read(HttpResponse<String> response) throws Exception;
    }
}
