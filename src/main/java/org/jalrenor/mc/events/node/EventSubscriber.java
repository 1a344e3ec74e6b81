/*
 * Receives events of type T synchronously in the publisher's thread.
 */
package org.jalrenor.mc.events.node;

public interface EventSubscriber<T> {
    void onEvent(T event);
}
