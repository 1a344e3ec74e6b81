package org.jalrenor.mc.events;

/**
 * Published when a licence bucket was added, changed or removed.
 */
public class BucketChanged {
}
