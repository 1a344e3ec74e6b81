package org.jalrenor.mc.events;

/**
 * Published when JPDs were added, changed or removed.
 */
public class JpdsChanged {
}
