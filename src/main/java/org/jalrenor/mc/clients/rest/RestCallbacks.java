/*
 * Adapts two consumers into a RestCallback, so a caller passes its success and error handling
 * without writing a class.
 */
package org.jalrenor.mc.clients.rest;

import java.util.function.Consumer;

import lombok.experimental.UtilityClass;

import org.jetbrains.annotations.NotNull;

@UtilityClass
public class RestCallbacks {

    /**
     * Nothing is null-checked; a null consumer fails only when its outcome arrives.
     */
    public static <T> RestCallback<T> delegate(Consumer<T> onSuccess, Consumer<RestException> onError) {
        return new RestCallback<>() {
            @Override
            public void onSuccess(@NotNull T entity) {
                onSuccess.accept(entity);
            }

            @Override
            public void onError(@NotNull RestException error) {
                onError.accept(error);
            }
        };
    }
}
