package org.jalrenor.mc.events.node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The events of this node: each published event goes at once, in the publisher's thread, to the
 * subscribers of its class.
 */
public class NodeEventBus {
    private final Map<Class<?>, List<EventSubscriber<?>>> subscribers = new ConcurrentHashMap<>();

    public <T> void subscribe(Class<T> eventClass, EventSubscriber<T> subscriber) {
        // A copy-on-write list, so a publish can iterate while another thread subscribes.
        subscribers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    @SuppressWarnings("unchecked")
    public void publish(Object event) {
        // Matched by exact class: subscribers to a superclass or an interface get nothing. An
        // event with no subscriber is dropped.
        subscribers.getOrDefault(event.getClass(), List.of())
                .forEach(subscriber -> ((EventSubscriber<Object>) subscriber).onEvent(event));
    }
}
