package org.jalrenor.primitives;

/**
 * Gives the id of the local node.
 */
@FunctionalInterface
public interface NodeIdSupplier {
    /**
     * In Main this supplies the node.id setting.
     */
    String get();
}
