/*
 * Read access to the project usage summary, implemented through ProjectFeatureBinder's binding.
 */
package org.jalrenor.mc.projects;

public interface ProjectResourceRepository {

    ProjectUsageSummary getProjectUsageSummary();
}
