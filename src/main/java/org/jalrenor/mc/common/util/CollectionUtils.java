/*
 * Null-tolerant emptiness check: a null collection counts as empty.
 */
package org.jalrenor.mc.common.util;

import java.util.Collection;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CollectionUtils {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
