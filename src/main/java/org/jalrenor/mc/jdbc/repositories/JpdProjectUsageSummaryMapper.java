/*
 * Declares a MapStruct conversion that merges one ProjectFeatureRepository summary row with a
 * LicenseType into a JpdProjectUsageSummary.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.mc.projects.ProjectUsageSummary;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface JpdProjectUsageSummaryMapper {

    /**
     * Shared instance for callers, so none need to construct the implementation.
     */
    JpdProjectUsageSummaryMapper MAPPER = Mappers.getMapper(JpdProjectUsageSummaryMapper.class);

    /**
     * The row supplies id, name and counts, and licenseType fills the remaining field.
     */
    ProjectUsageSummary.JpdProjectUsageSummary map(ProjectFeatureRepository.JpdProjectSummaryRow jpdProjectSummary,
                               LicenseType licenseType);
}
