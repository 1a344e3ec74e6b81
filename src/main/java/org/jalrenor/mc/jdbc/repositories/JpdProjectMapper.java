/*
 * Declares a MapStruct conversion from Jpd to JpdProject, with MAPPER as the shared instance to
 * call.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.projects.redistribute.Jpd;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * The ERROR policy makes MapStruct reject the build if any JpdProject property is left without a
 * source.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface JpdProjectMapper {
    JpdProjectMapper MAPPER = Mappers.getMapper(JpdProjectMapper.class);

    @Mappings({
            @Mapping(source = "currentlyUsedProjects", target = "used"),
            @Mapping(source = "allottedProjects", target = "allotted")
    })
    JpdProject map(Jpd jpd);
}
