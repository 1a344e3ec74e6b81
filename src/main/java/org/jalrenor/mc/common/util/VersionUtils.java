/*
 * True when version is minimum or later; 7.17 meets 7.17.0.
 */
package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.Version;

@UtilityClass
public class VersionUtils {

    public static boolean isAtLeast(Version version, Version minimum) {
        return version.compareTo(minimum) >= 0;
    }
}
