/*
 * Wraps a random UUID's text as a row id. toString returns that text and is the only way to read
 * it.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * A new unique row id, written as text.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class EntityId {
    private final String value;

    public static EntityId generate() {
        return new EntityId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return value;
    }
}
