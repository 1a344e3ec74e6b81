/*
 * Immutable usage report with overall Eplus totals and a list of per-Jpd entries, serialized by
 * Jackson with snake_case property names.
 */
package org.jalrenor.mc.projects;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.primitives.JpdId;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectUsageSummary {
    int totalAllottedEplus;

    int totalUsedEplus;

    /**
     * Marked nullable, so consumers must handle a missing timestamp.
     */
    @Nullable
    Instant dateCalculated;

    List<JpdProjectUsageSummary> jpds;

    /**
     * Per-Jpd entry, where jpdId serializes as jpd_id under the snake_case strategy.
     */
    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class JpdProjectUsageSummary {
        JpdId jpdId;

        String name;

        int used;

        int allotted;

        LicenseType licenseType;
    }
}
