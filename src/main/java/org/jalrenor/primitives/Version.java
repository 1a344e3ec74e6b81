/*
 * Parses a dotted version into int parts and orders versions part by part, padding the shorter
 * with zeros in compareTo.
 */
package org.jalrenor.primitives;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * A dotted numeric version such as 7.17.0, compared part by part; missing parts count as 0.
 */
@EqualsAndHashCode
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        // Each part must be a plain integer: "7.17.0-rc" or an empty string throws
        // NumberFormatException.
        this.parts = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(Version other) {
        // Numeric rather than text order: 7.9.0 against 7.17.0 ties at 7, then 9 < 17, so 7.9.0 is
        // the lower.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int compared = Integer.compare(part(i), other.part(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }
}
