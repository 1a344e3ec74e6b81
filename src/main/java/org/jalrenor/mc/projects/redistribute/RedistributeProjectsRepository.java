/*
 * Storage contract for redistribution: loads JPDs, saves or deletes project records, refreshes the
 * timestamp, and reports extra allotted projects.
 */
package org.jalrenor.mc.projects.redistribute;

import java.util.List;

import org.jalrenor.mc.jdbc.repositories.JpdProject;
import org.jalrenor.primitives.JpdId;

public interface RedistributeProjectsRepository {
    List<Jpd> getJpds();

    void updateJpds(List<JpdProject> jpdsToUpdate);

    void deleteJpds(List<JpdId> jpdProjectsToDelete);

    void updateLastUpdatedTimestamp();

    int getExtraAllottedProjectsCount();
}
