/*
 * Implements the mapper by filling Lombok builders. The summary method copies the totals, formats
 * the date through the instant mapping, and converts the project list one element at a time
 * through the per-project map. A null summary, project entry or list returns null rather than
 * throwing.
 */
package org.jalrenor.mc.projects.ui.v1;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.projects.ProjectUsageSummary;

public class ProjectSummaryMapperImpl implements ProjectSummaryMapper {

    @Override
    public ProjectSummaryResponse map(ProjectUsageSummary projectUsageSummary) {
        if ( projectUsageSummary == null ) {
            return null;
        }

        ProjectSummaryResponse.ProjectSummaryResponseBuilder projectSummaryResponse = ProjectSummaryResponse.builder();

        projectSummaryResponse.totalAllottedEplus( projectUsageSummary.getTotalAllottedEplus() );
        projectSummaryResponse.totalUsedEplus( projectUsageSummary.getTotalUsedEplus() );
        // Overload resolution picks map(Instant), so a missing calculation date becomes a null
        // string instead of an exception.
        projectSummaryResponse.dateCalculated( map( projectUsageSummary.getDateCalculated() ) );
        // The helper keeps order and size: a null list gives null jpds, and an empty list gives an
        // empty one.
        projectSummaryResponse.jpds( jpdProjectUsageSummaryListToJpdProjectSummaryResponseList( projectUsageSummary.getJpds() ) );

        return projectSummaryResponse.build();
    }

    @Override
    public ProjectSummaryResponse.JpdProjectSummaryResponse map(ProjectUsageSummary.JpdProjectUsageSummary jpd) {
        if ( jpd == null ) {
            return null;
        }

        ProjectSummaryResponse.JpdProjectSummaryResponse.JpdProjectSummaryResponseBuilder jpdProjectSummaryResponse = ProjectSummaryResponse.JpdProjectSummaryResponse.builder();

        // Goes through map(JpdId), which carries out the jpdId-to-id renaming that the interface
        // declares.
        jpdProjectSummaryResponse.id( map( jpd.getJpdId() ) );
        jpdProjectSummaryResponse.name( jpd.getName() );
        jpdProjectSummaryResponse.used( jpd.getUsed() );
        jpdProjectSummaryResponse.allotted( jpd.getAllotted() );
        jpdProjectSummaryResponse.licenseType( jpd.getLicenseType() );

        return jpdProjectSummaryResponse.build();
    }

    protected List<ProjectSummaryResponse.JpdProjectSummaryResponse> jpdProjectUsageSummaryListToJpdProjectSummaryResponseList(List<ProjectUsageSummary.JpdProjectUsageSummary> list) {
        if ( list == null ) {
            return null;
        }

        // Sized to the input because each element adds exactly one response; a null element
        // becomes a null entry.
        List<ProjectSummaryResponse.JpdProjectSummaryResponse> responses = new ArrayList<ProjectSummaryResponse.JpdProjectSummaryResponse>( list.size() );
        for ( ProjectUsageSummary.JpdProjectUsageSummary jpdProjectUsageSummary : list ) {
            responses.add( map( jpdProjectUsageSummary ) );
        }

        return responses;
    }
}
