/*
 * Serves GET ui/v1/license/projects as JSON. It checks that the caller is an admin using the
 * current Spring Security authentication, reads the usage summary from the repository, and
 * converts it through the shared mapper. The version path segment matches only the literal v1.
 */
package org.jalrenor.mc.projects.ui.v1;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.projects.ProjectResourceRepository;
import org.jalrenor.mc.projects.ProjectUsageSummary;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("ui/{version:v1}/license/projects")
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
public class ProjectUiResource {

	private final ProjectResourceRepository projectRepository;
	private final AuthorizationService authorizationService;

	@Inject
	public ProjectUiResource(ProjectResourceRepository projectsRepository, AuthorizationService authorizationService) {
		this.projectRepository = projectsRepository;
		this.authorizationService = authorizationService;
	}

	@GET
	public ProjectSummaryResponse getSummary() {
		// Runs first, so a caller that assertAdmin rejects never causes the summary to be loaded.
		authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
		ProjectUsageSummary projectUsageSummary = projectRepository.getProjectUsageSummary();
		return ProjectSummaryMapper.MAPPER.map(projectUsageSummary);
	}
}
