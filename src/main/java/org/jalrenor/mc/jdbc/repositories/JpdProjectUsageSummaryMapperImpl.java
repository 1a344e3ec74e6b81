/*
 * Implements JpdProjectUsageSummaryMapper by copying the row's id, name, used and allotted values
 * into a builder, then setting the license type.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.mc.projects.ProjectUsageSummary;

class JpdProjectUsageSummaryMapperImpl implements JpdProjectUsageSummaryMapper {

    @Override
    public ProjectUsageSummary.JpdProjectUsageSummary map(ProjectFeatureRepository.JpdProjectSummaryRow jpdProjectSummary,
            LicenseType licenseType) {
        // Null comes back only when both inputs are null, and a single null input still yields an
        // object.
        if (jpdProjectSummary == null && licenseType == null) {
            return null;
        }

        ProjectUsageSummary.JpdProjectUsageSummary.JpdProjectUsageSummaryBuilder jpdProjectUsageSummary =
                ProjectUsageSummary.JpdProjectUsageSummary.builder();

        // With no row, for example (null, type), jpdId and name stay null, used and allotted stay
        // 0, and only licenseType is set.
        if (jpdProjectSummary != null) {
            jpdProjectUsageSummary.jpdId(jpdProjectSummary.getJpdId());
            jpdProjectUsageSummary.name(jpdProjectSummary.getName());
            jpdProjectUsageSummary.used(jpdProjectSummary.getUsed());
            jpdProjectUsageSummary.allotted(jpdProjectSummary.getAllotted());
        }
        jpdProjectUsageSummary.licenseType(licenseType);

        return jpdProjectUsageSummary.build();
    }
}
