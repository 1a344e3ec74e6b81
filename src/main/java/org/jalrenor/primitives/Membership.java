package org.jalrenor.primitives;

import java.util.SortedSet;

import lombok.Value;

/**
 * The ids of the nodes that are members of the cluster, in sorted order.
 */
@Value
public class Membership {
    /**
     * Iteration follows the set's sort order, not the order of insertion.
     */
    SortedSet<String> nodeIds;
}
