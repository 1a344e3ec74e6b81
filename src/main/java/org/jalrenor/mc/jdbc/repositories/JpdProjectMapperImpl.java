/*
 * Implements JpdProjectMapper by copying each Jpd value into a JpdProject builder, with the two
 * count fields renamed.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.projects.redistribute.Jpd;

public class JpdProjectMapperImpl implements JpdProjectMapper {

    @Override
    public JpdProject map(Jpd jpd) {
        // A null Jpd yields null, not an exception.
        if (jpd == null) {
            return null;
        }

        JpdProject.JpdProjectBuilder jpdProject = JpdProject.builder();

        jpdProject.used(jpd.getCurrentlyUsedProjects());
        jpdProject.allotted(jpd.getAllottedProjects());

        jpdProject.jpdId(jpd.getJpdId());
        jpdProject.lastUpdated(jpd.getLastUpdated());

        // Throws NullPointerException if the Jpd had no id, since jpdId is @NonNull.
        return jpdProject.build();
    }
}
