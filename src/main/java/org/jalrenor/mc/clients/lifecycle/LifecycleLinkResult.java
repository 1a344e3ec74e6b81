package org.jalrenor.mc.clients.lifecycle;

/**
 * A JPD's lifecycle link, stored in mc_jpd_lifecycle_link.
 */
public final class LifecycleLinkResult {
    /**
     * Only a holder for the nested enum; it is never instantiated.
     */
    private LifecycleLinkResult() {
    }

    /**
     * The storage_type column, stored by name; a COLD JPD takes no part in the project allotment.
     */
    public enum StorageType {
        /**
         * Read by name, so renaming a constant breaks reading the stored rows.
         */
        COLD
    }
}
