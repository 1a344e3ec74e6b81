/*
 * Turns internal project usage summaries into response objects. The top-level summary maps field
 * by field, and each project entry renames jpdId to id. The two default methods convert
 * identifiers and instants to strings wherever those types appear. The ERROR policy makes any
 * response property left without a source an error.
 */
package org.jalrenor.mc.projects.ui.v1;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jalrenor.mc.projects.ProjectUsageSummary;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * Mapstruct mapper for the ProjectUiResource, to convert internal models to UI models.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ProjectSummaryMapper {
    /**
     * A single shared instance, which the UI resource uses for every conversion.
     */
    ProjectSummaryMapper MAPPER = Mappers.getMapper(ProjectSummaryMapper.class);

    ProjectSummaryResponse map(ProjectUsageSummary projectUsageSummary);

    @Mapping(source = "jpdId", target = "id")
    ProjectSummaryResponse.JpdProjectSummaryResponse map(ProjectUsageSummary.JpdProjectUsageSummary jpd);

    /**
     * Unwraps the identifier to its plain string, which becomes the response id.
     */
    default String map(JpdId jpdId) {
        return jpdId.getValue();
    }

    @Nullable
    default String map(@Nullable Instant instant) {
        // A null instant stays null; otherwise it is printed in ISO-8601 form in UTC, ending in Z.
        return Optional.ofNullable(instant)
                .map(DateTimeFormatter.ISO_INSTANT::format)
                .orElse(null);
    }
}
