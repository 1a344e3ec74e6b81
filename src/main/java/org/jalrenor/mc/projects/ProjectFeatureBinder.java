/*
 * Tells HK2 to inject one shared ProjectFeatureRepository wherever ProjectResourceRepository is
 * requested.
 */
package org.jalrenor.mc.projects;

import jakarta.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.jdbc.repositories.ProjectFeatureRepository;

public class ProjectFeatureBinder extends AbstractBinder {

    @Override
    protected void configure() {
        bind(ProjectFeatureRepository.class)
                .to(ProjectResourceRepository.class)
                .in(Singleton.class);
    }
}
