/*
 * Immutable record of one Jpd's used and allotted project counts, plus its last update time.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.primitives.JpdId;

@Value
@Builder
public class JpdProject {
    @NonNull
    JpdId jpdId;

    int used;

    int allotted;

    long lastUpdated;
}
