/*
 * Immutable JSON body for the projects summary. Jackson writes its fields in snake_case, so
 * totalAllottedEplus appears as total_allotted_eplus, and nested project entries follow the same
 * rule.
 */
package org.jalrenor.mc.projects.ui.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.license.LicenseType;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class ProjectSummaryResponse {

    int totalAllottedEplus;
    int totalUsedEplus;
    /**
     * Already formatted as an ISO instant string by the mapper, or null.
     */
    String dateCalculated;
    List<JpdProjectSummaryResponse> jpds;

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class JpdProjectSummaryResponse {
        String id;
        String name;
        int used;
        int allotted;
        LicenseType licenseType;
    }
}
